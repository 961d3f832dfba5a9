// Stand-in for the ad service's event trackers: holds the tracker urls, sends nothing (no ad
// server exists here).
package com.kakao.adfit.common

import android.content.Context
import com.kakao.adfit.tracking.EventTracker
import com.kakao.adfit.tracking.TrackableAd

class EventTrackers(tracker: EventTracker, val config: EventTrackerConfig? = null) {
    val renderEvent = Event(tracker.render)
    val viewableEvent = Event(tracker.viewable)
    val clickEvent = Event(tracker.click)

    constructor(context: Context, ad: TrackableAd, config: EventTrackerConfig) : this(ad.eventTracker(), config)

    class Event(val urls: List<String>) {
        var isPrepared = false
            internal set
    }

    companion object {
        fun Event.prepare(context: Context) {
            isPrepared = true
        }
    }
}
