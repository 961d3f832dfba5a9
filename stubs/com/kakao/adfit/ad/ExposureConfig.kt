// Stand-in for the ad service's exposure settings: holds what it is given.
package com.kakao.adfit.ad

class ExposureConfig(
    private val viewableDuration: Int,
    private val viewableRatio: Float,
) {
    fun viewableDuration(): Int = viewableDuration

    fun viewableRatio(): Float = viewableRatio
}
