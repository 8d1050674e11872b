/*
 * Sends one tracker payload per call as a blocking HTTP request on whatever thread calls dispatch,
 * reading the endpoint afresh each time.
 */
package com.kakao.ad.tracker

import android.content.pm.PackageManager
import com.google.gson.Gson
import com.kakao.ad.common.json.Tracker
import com.kakao.ad.core.AdApp
import com.kakao.ad.logging.Log
import com.kakao.ad.report.ErrorReporter
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal class Dispatcher {

    private val gson = Gson()

    // POSTs the tracker to the endpoint that the app's manifest gives as meta-data. Failures are
    // reported, not thrown.
    fun dispatch(tracker: Tracker) {
        try {
            val context = AdApp.context()
            // If the meta-data or the key is missing, the null throws here or at URL below and
            // lands in the catch.
            val endpoint = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData.getString(KEY_ENDPOINT)
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            // Only HTTPS connections get TlsSocketFactory; a plain http endpoint, like the test
            // server's, skips it.
            if (connection is HttpsURLConnection)
                connection.sslSocketFactory = TlsSocketFactory
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // use closes the stream before responseCode is read, and reading responseCode below
            // waits for the server's reply.
            connection.outputStream.use { it.write(gson.toJson(tracker).toByteArray()) }
            Log.debug("${tracker.event_code} is sent. responseCode = ${connection.responseCode}")
            connection.disconnect()
        } catch (e: Exception) {
            // Wrapping keeps the event code in the logged stack trace next to the original cause.
            ErrorReporter.instance().report(RuntimeException("Failed to send ${tracker.event_code}.", e))
        }
    }

    companion object {
        private const val KEY_ENDPOINT = "kakao-ad-tracker-endpoint"
    }
}
