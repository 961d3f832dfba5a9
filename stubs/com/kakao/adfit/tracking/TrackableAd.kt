// Stand-in for the ad service's trackable ad.
package com.kakao.adfit.tracking

interface TrackableAd {
    fun eventTracker(): EventTracker
}
