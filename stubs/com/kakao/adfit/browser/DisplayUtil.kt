// Part of the ad library, written here from its callers.
package com.kakao.adfit.browser

import android.content.Context

object DisplayUtil {
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
