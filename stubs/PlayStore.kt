// Stand-in for the Play Store's install referrer service, made with Robolectric's shadows: it
// answers the install referrer client with the referrer given to install.
package com.kakao.ad.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayStore {

    fun install(application: Application, referrer: String) {
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service)
        val packageManager = shadowOf(application.packageManager)
        // The client needs Play Store version 8.3.73 or later.
        packageManager.installPackage(PackageInfo().apply { packageName = service.packageName; longVersionCode = 80837300 })
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(service, IntentFilter(intent.action))
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, service,
                object : IGetInstallReferrerService.Stub() {
                    override fun c(bundle: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
                })
    }
}
