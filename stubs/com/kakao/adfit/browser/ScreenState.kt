// Part of the ad library, written here from its callers: whether the screen is on and locked.
package com.kakao.adfit.browser

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

object ScreenState {
    fun isInteractive(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    fun isLocked(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
}
