// Part of the ad library, written here from its callers: the outcome of one image load.
package com.kakao.adfit.common

import android.graphics.Bitmap

sealed class ImageResult {
    class Success(val value: Bitmap) : ImageResult()

    class Failure(val throwable: Throwable) : ImageResult()
}
