/*
 * Runs the SDK under Robolectric against a local HTTP server that queues each POSTed body, and
 * checks the JSON of each event for install and launch reporting, network type, install referrer,
 * TLS protocol limits and purchase verification. setUp points the manifest endpoint at that server
 * before init. Each test then reads bodies in arrival order through next, whose wait for a body
 * that never arrives ends after ten seconds.
 */
package com.kakao.ad.tracker

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import com.google.gson.JsonParser
import com.kakao.ad.common.json.AppLaunch
import com.kakao.ad.stubs.PlayStore
import com.kakao.ad.stubs.TrackServer
import java.net.ServerSocket
import javax.net.ssl.SSLSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AdTrackingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = TrackServer()

    @Before
    fun setUp() {
        // The endpoint meta-data must be in place before any event is sent, because Dispatcher
        // reads it on every dispatch.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
                Bundle().apply { putString("kakao-ad-tracker-endpoint", server.url) }
        // Each test calls init again, replacing the AdTracker that AdTracking holds.
        AdTracking.init(app, "track-1")
    }

    @After
    fun tearDown() = server.stop()

    private fun next() = JsonParser.parseString(server.next()).asJsonObject

    private fun nextCode() = next()["event_code"].asString

    private fun startActivity() = Robolectric.buildActivity(Activity::class.java).setup()

    // Starts the first activity and skips its AppInstall and AppLaunch.
    private fun foreground() {
        startActivity()
        // Runs tasks queued on the main looper before waiting for the two bodies.
        shadowOf(Looper.getMainLooper()).idle()
        next(); next()
    }

    @Test
    fun reportsInstallOnceAndEachLaunch() {
        val activity = startActivity()
        // Compared as parsed JSON, so key order does not matter but any extra or missing key fails
        // the test.
        assertEquals(JsonParser.parseString("""{"track_id":"track-1","ad_id":"00000000-0000-0000-0000-000000000000",
            "event_code":"AppInstall","site":{"identifier":"${app.packageName}","app_version":"UNKNOWN"},
            "sdk":{"type":"AA","version":"0.3.9"},"device":{"dnt":"N","carrier":"UNKNOWN","network":"3G"},"params":{}}"""),
                next())
        assertEquals("AppLaunch", nextCode())
        // Stopping the only activity takes the started count back to 0, so the next start is a new
        // launch, and the body after it must be AppLaunch rather than another AppInstall.
        activity.pause().stop()
        startActivity()
        assertEquals("AppLaunch", nextCode())
    }

    @Test
    fun reportsNetworkType() {
        foreground()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network, networkType is null, which the payload must report as OFFLINE.
        connectivity.setActiveNetworkInfo(null)
        AdTracking.sendEvent(AppLaunch())
        assertEquals("OFFLINE", next()["device"].asJsonObject["network"].asString)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        AdTracking.sendEvent(AppLaunch())
        assertEquals("WIFI", next()["device"].asJsonObject["network"].asString)
    }

    @Test
    fun restrictsSocketsToTls11And12() = ServerSocket(0).use {
        // Checks both the unconnected and the connecting createSocket overloads; the ServerSocket
        // on port 0 gives the second one a free local port to reach.
        for (socket in listOf(TlsSocketFactory.createSocket(), TlsSocketFactory.createSocket("127.0.0.1", it.localPort))) {
            val protocols = (socket as SSLSocket).enabledProtocols.toSet()
            // Requires a non-empty subset, so every enabled protocol is TLSv1.1 or TLSv1.2; for
            // example, TLSv1.3 enabled alongside them would fail.
            assertTrue(protocols.isNotEmpty() && setOf("TLSv1.1", "TLSv1.2").containsAll(protocols))
        }
    }

    @Test
    fun attachesInstallReferrerFromPlayStore() {
        // Registers the referrer service before the first activity starts, so the check that
        // foreground triggers can reach it.
        PlayStore.install(app, "utm_source=test")
        foreground()
        assertEquals("utm_source=test", AdTracker.getInstallReferrer())
        assertTrue(AdTracker.isInstallReferrerChecked())
        AdTracking.sendEvent(AppLaunch())
        assertEquals("utm_source=test", next()["page"].asJsonObject["ref_url"].asString)
    }

    @Test
    fun checksInstallReferrerWithoutPlayStore() {
        foreground()
        assertTrue(AdTracker.isInstallReferrerChecked())
        assertNull(AdTracker.getInstallReferrer())
        AdTracking.sendEvent(AppLaunch())
        // With no referrer the page object is left out entirely, since null fields are not
        // written.
        assertFalse(next().has("page"))
    }

    /**
     * Builds a billing result Intent in the shape PurchaseVerifier reads; purchaseState is a JSON
     * number, which optString turns into the string that PurchaseVerifier compares with "0".
     */
    private fun purchaseResult(responseCode: Int, packageName: String, purchaseState: Int) = Intent()
            .putExtra("RESPONSE_CODE", responseCode)
            .putExtra("INAPP_PURCHASE_DATA", """{"orderId":"order-1","packageName":"$packageName",
                "productId":"product-1","purchaseState":$purchaseState}""")

    @Test
    fun sendsOnlyVerifiedPurchaseResults() {
        foreground()
        AdTracking.onPurchaseResult(purchaseResult(0, app.packageName, 0))
        val purchase = next()
        assertEquals("Purchase", purchase["event_code"].asString)
        assertEquals(JsonParser.parseString("""{"order_id":"order-1","product_id":"product-1"}"""), purchase["params"])
        // Each of these three fails exactly one check, so none sends; the AppLaunch after them
        // must be the very next body, showing nothing came between.
        AdTracking.onPurchaseResult(purchaseResult(1, app.packageName, 0))
        AdTracking.onPurchaseResult(purchaseResult(0, "other.app", 0))
        AdTracking.onPurchaseResult(purchaseResult(0, app.packageName, 1))
        AdTracking.sendEvent(AppLaunch())
        assertEquals("AppLaunch", nextCode())
    }

    @Test
    fun sendsOnlyVerifiedPurchaseUrls() {
        foreground()
        val url = "https://shop.test/result?orderId=order-1&packageName=${app.packageName}&purchaseState=0"
        AdTracking.onPurchaseUrl("$url&productId=product-1")
        assertEquals("Purchase", nextCode())
        // Without productId the URL fails verification and sends nothing.
        AdTracking.onPurchaseUrl(url)
        AdTracking.sendEvent(AppLaunch())
        assertEquals("AppLaunch", nextCode())
    }
}
