/*
 * Fetches the advertising id and the limit-ad-tracking flag on one background thread and hands
 * both to the callback on that same thread.
 */
package com.kakao.ad.tracker

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.kakao.ad.logging.Log
import java.util.concurrent.Executors

internal object AdIdProvider {

    // Off the main thread, which the ad id client refuses; one thread keeps events in order.
    private val executor = Executors.newSingleThreadExecutor()

    fun fetch(context: Context, callback: (String?, Boolean) -> Unit) {
        executor.execute {
            var adId: String? = null
            var limitAd = false
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId = info.id
                limitAd = info.isLimitAdTrackingEnabled
            } catch (e: Exception) {
                Log.error("Failed to get ad id. $e")
            }
            callback(adId, limitAd)
        }
    }
}
