/*
 * Builds and sends tracking records for app events. The constructor reads the app identifier and
 * version once. It then registers a lifecycle observer that, on each move to the foreground, may
 * report install and launch and may fetch the install referrer. sendEvent first fetches the
 * advertising ID and limit flag asynchronously. It then assembles a Tracker from site, SDK,
 * device, event and optional referrer data and passes it to the Dispatcher. Purchase results are
 * verified and fed back into sendEvent, and the Store companion keeps the install and referrer
 * state in Preferences.
 */
package com.kakao.ad.tracker

import android.content.Intent
import android.net.ConnectivityManager
import com.kakao.ad.billing.PurchaseVerifier
import com.kakao.ad.core.AdApp
import com.kakao.ad.core.Network
import com.kakao.ad.core.Preferences
import com.kakao.ad.common.json.AppInstall
import com.kakao.ad.common.json.AppLaunch
import com.kakao.ad.common.json.Device
import com.kakao.ad.common.json.Event
import com.kakao.ad.common.json.Page
import com.kakao.ad.common.json.Sdk
import com.kakao.ad.common.json.Site
import com.kakao.ad.common.json.Tracker

internal class AdTracker(private val trackId: String) {

    private val identifier: String = AdApp.identifier()
    private val appVersion: String
    private val dispatcher: Dispatcher

    init {
        val version = AdApp.appVersion()
        // A null or blank version is stored as "UNKNOWN", so site.app_version is never empty.
        appVersion = when {
            version.isNullOrBlank() -> "UNKNOWN"
            else -> version
        }
        dispatcher = Dispatcher()

        // On entering the foreground: report install once, report launch, and fetch the install referrer until checked.
        AdApp.addLifecycleObserver { observer, foreground ->
            if (foreground) {
                observer.initialize()

                // The flag is set before the event is sent, so the install event goes out at most
                // once per stored state, whether or not delivery succeeds.
                if (!Store.isInstalled()) {
                    Store.setInstalled(true)
                    sendEvent(AppInstall())
                }

                sendEvent(AppLaunch())

                // The checked flag is set only inside the callback. If the service is unavailable
                // or the lookup throws, the next foreground entry tries again. On
                // FEATURE_NOT_SUPPORTED the callback receives null, so the flag is set and retries
                // stop.
                if (!Store.isInstallReferrerChecked())
                    InstallReferrer.fetch { referrer ->
                        Store.setInstallReferrer(referrer)
                        Store.setInstallReferrerChecked(true)
                    }
            }
        }
    }

    private fun getContext() = AdApp.context()

    fun onPurchaseResult(resultData: Intent) {
        PurchaseVerifier.verify(getContext(), resultData) { event ->
            sendEvent(event)
        }
    }

    fun sendEvent(event: Event) {
        // The whole record is built inside the callback, so carrier, network and stored referrer
        // are read when the ad ID arrives, not when sendEvent is called.
        AdIdProvider.fetch(getContext()) { adId, limitAd ->
            val tracker = Tracker()

            tracker.track_id = trackId

            val site = Site()
            site.identifier = identifier
            site.app_version = appVersion
            tracker.site = site

            val sdk = Sdk()
            sdk.type = "AA"
            sdk.version = "0.3.9"
            tracker.sdk = sdk

            val device = Device()
            // With ad tracking limited, no ad ID is sent and dnt is "Y". Otherwise a null ad ID is
            // replaced by a fixed placeholder string.
            if (limitAd) {
                tracker.ad_id = null
                device.dnt = "Y"
            } else {
                tracker.ad_id = adId ?: "00000000-0000-0000-0000-000000000000"
                device.dnt = "N"
            }
            val carrier = Network.carrier()
            device.carrier = when {
                carrier.isNullOrBlank() -> "UNKNOWN"
                else -> carrier
            }
            // TYPE_MOBILE is always reported as "3G", whatever the actual generation. A null type
            // means no active network, and any other type becomes "UNKNOWN".
            device.network = when (Network.networkType()) {
                null -> "OFFLINE"
                ConnectivityManager.TYPE_WIFI -> "WIFI"
                ConnectivityManager.TYPE_MOBILE -> "3G"
                else -> "UNKNOWN"
            }
            tracker.device = device

            // The event code is the runtime class name, so AppLaunch() sends "AppLaunch", and
            // renaming an event class changes the code on the wire.
            tracker.event_code = event.javaClass.simpleName
            tracker.params = event

            val referrer = Store.getInstallReferrer()
            // A page section is attached only when a non-blank referrer has been stored.
            if (!referrer.isNullOrBlank()) {
                val page = Page()
                page.ref_url = referrer
                tracker.page = page
            }

            dispatcher.dispatch(tracker)
        }
    }

    fun onPurchaseUrl(resultData: String) {
        PurchaseVerifier.verify(getContext(), resultData) { event ->
            sendEvent(event)
        }
    }

    /**
     * Flags are stored as "Y" when true and removed (null) when false. A missing or any other
     * stored value reads as false, because String?.equals on null returns false.
     */
    companion object Store {

        private const val KEY_INSTALL_REFERRER = "kakao-ad-tracker-install-referrer"
        private const val KEY_INSTALL_REFERRER_CHECKED = "kakao-ad-tracker-install-referrer-checked"
        private const val KEY_INSTALLED = "kakao-ad-tracker-installed"

        fun getInstallReferrer(): String? =
                Preferences.get(KEY_INSTALL_REFERRER, null)

        fun setInstallReferrer(value: String?) =
                Preferences.put(KEY_INSTALL_REFERRER, value)

        fun isInstallReferrerChecked(): Boolean =
                Preferences.get(KEY_INSTALL_REFERRER_CHECKED, null).equals("Y")

        fun setInstallReferrerChecked(checked: Boolean) =
                Preferences.put(KEY_INSTALL_REFERRER_CHECKED, if (checked) "Y" else null)

        fun isInstalled(): Boolean =
                Preferences.get(KEY_INSTALLED, null).equals("Y")

        fun setInstalled(installed: Boolean) =
                Preferences.put(KEY_INSTALLED, if (installed) "Y" else null)

    }
}
