// Part of the ad library, written here from its callers: the share of a view's area on screen.
package com.kakao.adfit.browser

import android.graphics.Rect
import android.view.View

object ExposureCalculator {
    /**
     * The visible share of the view, or 0 when the view is narrower than minWidth, lower than
     * minHeight, or the share is below minRatio.
     */
    fun calculateExposedRatio(view: View, minWidth: Int, minHeight: Int, minRatio: Float): Float {
        if (view.width < minWidth || view.height < minHeight) return 0f
        return calculateVisibleRatio(view, minRatio)
    }

    /**
     * The visible share of the view's area (0 to 1), or 0 when it is not shown or below minRatio.
     */
    fun calculateVisibleRatio(view: View, minRatio: Float): Float {
        val area = view.width.toLong() * view.height
        if (!view.isShown || area <= 0L) return 0f
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return 0f
        val ratio = (rect.width().toLong() * rect.height()).toFloat() / area
        return if (ratio < minRatio) 0f else ratio.coerceAtMost(1f)
    }
}
