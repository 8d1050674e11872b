/*
 * Reads the carrier name and the active connection type from system services through AdApp's
 * context, so AdApp.init must run first.
 */
package com.kakao.ad.core

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

internal object Network {

    fun carrier(): String? =
            (AdApp.context().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName

    // Null when there is no active network.
    fun networkType(): Int? =
            (AdApp.context().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type
}
