// Stand-in for the ad service's tracker: the urls of an ad's render, viewable and click events.
package com.kakao.adfit.tracking

class EventTracker(
    val render: List<String> = emptyList(),
    val viewable: List<String> = emptyList(),
    val click: List<String> = emptyList(),
)
