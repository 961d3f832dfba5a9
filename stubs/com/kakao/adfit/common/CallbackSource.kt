// Stand-in for the ad service's callback source.
package com.kakao.adfit.common

interface CallbackSource
