/*
 * Counts started activities to tell the callback when the app enters or leaves the foreground, and
 * passes itself along so the receiver can call initialize, which opens the SDK's shared
 * preferences for Preferences.
 */
package com.kakao.ad.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

internal class LifecycleObserver(private val callback: (LifecycleObserver, Boolean) -> Unit) :
        Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    fun initialize() {
        Preferences.preferences = AdApp.context().getSharedPreferences("kakao-ad-tracker", Context.MODE_PRIVATE)
    }

    // The app is in the foreground from the first started activity until the last one stops.
    override fun onActivityStarted(activity: Activity) {
        // Post-increment means only the step from 0 to 1 reports true; for example, a second
        // activity starting while one runs moves 1 to 2 silently.
        if (startedActivities++ == 0) callback(this, true)
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement means false is reported only when the count lands on 0.
        if (--startedActivities == 0) callback(this, false)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
