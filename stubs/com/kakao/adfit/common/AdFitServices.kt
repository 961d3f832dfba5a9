// Part of the ad library, written here from its callers: the shared services of the process.
package com.kakao.adfit.common

import android.content.Context

class AdFitServices private constructor() {
    val imageLoader = ImageLoader()

    companion object {
        private val instance by lazy { AdFitServices() }

        fun getInstance(context: Context): AdFitServices = instance
    }
}
