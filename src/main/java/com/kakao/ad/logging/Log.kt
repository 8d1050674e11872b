/*
 * Writes debug, info and error messages to the Android log under one shared tag.
 */
package com.kakao.ad.logging

internal object Log {

    private const val TAG = "KakaoAdTracker"

    fun debug(message: String) = android.util.Log.d(TAG, message)

    fun info(message: String) = android.util.Log.i(TAG, message)

    fun error(message: String) = android.util.Log.e(TAG, message)
}
