/*
 * Queries the install referrer service once and hands the result to a callback. fetch creates a
 * fresh instance and client on the application context for every call, then starts an asynchronous
 * connection. Once setup finishes, the callback gets the referrer on OK when the client is ready,
 * or null when the feature is unsupported. It is not called for other codes, an unready client or
 * exceptions. The connection is then ended in every case.
 */
package com.kakao.ad.tracker

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.kakao.ad.core.AdApp
import com.kakao.ad.logging.Log
import com.kakao.ad.report.ErrorReporter

internal class InstallReferrer private constructor(context: Context) {

    companion object {
        fun fetch(callback: (String?) -> Unit) {
            InstallReferrer(AdApp.context()).fetchReferrer(callback)
        }
    }

    private val client = InstallReferrerClient.newBuilder(context.applicationContext).build()

    private fun fetchReferrer(callback: (String?) -> Unit) {
        Log.debug("Connect install referrer service.")
        client.startConnection(object : InstallReferrerStateListener {
            // A disconnect is only logged; there is no reconnect and the callback is not invoked.
            override fun onInstallReferrerServiceDisconnected() {
                Log.error("Install referrer service is disconnected.")
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Log.debug("Install referrer service connection setup is finished. responseCode = $responseCode")
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        Log.info("Install referrer service is connected.")

                        try {
                            // If the client is not ready despite OK, nothing is passed on and the
                            // callback stays uncalled.
                            if (client.isReady) {
                                val referrerDetails = client.installReferrer
                                val referrer = referrerDetails.installReferrer
                                Log.info("Install referrer = $referrer")

                                callback(referrer)
                            }
                        } catch (e: Exception) {
                            // The callback is not called here, so callers waiting on it see no
                            // result for this attempt.
                            ErrorReporter.instance().report(RuntimeException("Failed to get install referrer.", e))
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> Log.error("Install referrer service is unavailable.")
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Log.error("Install referrer API is not supported.")
                        // Passing null tells the caller a definite answer exists, unlike the
                        // unavailable and error branches, which leave retrying possible.
                        callback(null)
                    }
                    else -> Log.error("Failed to connect install referrer service.")
                }

                // The connection is always closed once setup has finished, whatever the result.
                Log.debug("Disconnect install referrer service.")
                // Failures while closing are swallowed so they cannot escape the setup callback.
                try {
                    client.endConnection()
                } catch (ignored: Exception) {
                }
            }
        })
    }

}
