/*
 * Holds the application context once init stores it, and answers the package name, version name
 * and lifecycle registration from it; since the field is lateinit, any other call before init
 * throws.
 */
package com.kakao.ad.core

import android.app.Application
import android.content.Context

internal object AdApp {

    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun context(): Context = context

    fun identifier(): String = context.packageName

    fun appVersion(): String? = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun addLifecycleObserver(callback: (LifecycleObserver, Boolean) -> Unit) {
        (context as Application).registerActivityLifecycleCallbacks(LifecycleObserver(callback))
    }
}
