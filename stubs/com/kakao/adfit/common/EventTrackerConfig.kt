// Stand-in for the ad service's tracking settings: holds what it is given.
package com.kakao.adfit.common

import android.content.Context

class EventTrackerConfig(
    val context: Context,
    val id: String,
    val adUnitId: String,
    val title: String?,
)
