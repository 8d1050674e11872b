package com.kakao.ad.billing

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.kakao.ad.common.json.Event
import com.kakao.ad.common.json.Purchase
import com.kakao.ad.logging.Log
import org.json.JSONObject

internal object PurchaseVerifier {

    // From the billing result Intent that Google Play hands to onActivityResult.
    fun verify(context: Context, resultData: Intent, callback: (Event) -> Unit) {
        // A missing extra parses as an empty object, so optString gives "" for every field and the
        // purchaseState check rejects it.
        val purchaseData = JSONObject(resultData.getStringExtra("INAPP_PURCHASE_DATA") ?: "{}")
        // A missing RESPONSE_CODE reads as -1, which fails the response code check.
        verify(context, resultData.getIntExtra("RESPONSE_CODE", -1), purchaseData::optString, callback)
    }

    // From a purchase result URL whose query parameters carry the same fields.
    fun verify(context: Context, resultData: String, callback: (Event) -> Unit) =
            verify(context, 0, Uri.parse(resultData)::getQueryParameter, callback)

    /**
     * A purchase is verified when its response code and purchaseState are 0, its packageName is
     * this app's and it has an orderId and a productId.
     */
    private fun verify(context: Context, responseCode: Int, field: (String) -> String?, callback: (Event) -> Unit) {
        val orderId = field("orderId")
        val productId = field("productId")
        when {
            responseCode != 0 -> Log.error("Purchase failed. responseCode = $responseCode")
            // Compared as text: a JSON number 0 reads as "0" through optString, and an absent URL
            // parameter gives null, which fails.
            field("purchaseState") != "0" -> Log.error("Purchase is not purchased.")
            field("packageName") != context.packageName -> Log.error("Purchase is for another app.")
            // Covers both "" from optString and null from getQueryParameter; only the first
            // failing check is logged.
            orderId.isNullOrEmpty() || productId.isNullOrEmpty() -> Log.error("Purchase has no orderId or productId.")
            else -> callback(Purchase(orderId, productId))
        }
    }
}
