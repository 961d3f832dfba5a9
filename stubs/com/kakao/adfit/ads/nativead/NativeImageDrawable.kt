// Part of the ad library, written here from its callers: a bitmap drawn at a given size.
package com.kakao.adfit.ads.nativead

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

class NativeImageDrawable(
    bitmap: Bitmap,
    private val width: Int,
    private val height: Int,
    resources: Resources,
) : BitmapDrawable(resources, bitmap) {
    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height
}
