package com.kakao.ad.tracker

import android.content.Context
import android.content.Intent
import com.kakao.ad.common.json.Event
import com.kakao.ad.core.AdApp

// The public start: an app calls init from Application.onCreate, before any activity starts.
object AdTracking {

    /**
     * sendEvent and the purchase calls throw until init has run.
     */
    private lateinit var tracker: AdTracker

    fun init(context: Context, trackId: String) {
        // First, so AdApp.context() works while AdTracker is constructed.
        AdApp.init(context)
        tracker = AdTracker(trackId)
    }

    fun sendEvent(event: Event) = tracker.sendEvent(event)

    fun onPurchaseResult(data: Intent) = tracker.onPurchaseResult(data)

    fun onPurchaseUrl(url: String) = tracker.onPurchaseUrl(url)
}
