/*
 * Reports a throwable by logging its full stack trace as an error.
 */
package com.kakao.ad.report

import com.kakao.ad.logging.Log

internal object ErrorReporter {

    fun instance() = this

    fun report(e: Throwable) = Log.error(android.util.Log.getStackTraceString(e))
}
