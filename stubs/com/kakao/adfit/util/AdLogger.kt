// Stand-in for the ad library's logger: writes to android.util.Log under one tag.
package com.kakao.adfit.util

import android.util.Log

object AdLogger {
    private const val TAG = "AdFit"

    // Whether debug messages are logged.
    @JvmStatic
    fun a(): Boolean = true

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }
}
