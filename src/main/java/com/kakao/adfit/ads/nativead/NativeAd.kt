/*
 * Holds one parsed native ad as read-only values and hands its EventTracker to callers through
 * TrackableAd. Nested classes model links with tracker URLs, images, VAST-backed video, item
 * lists, carousels and padding. Image and Video both implement Media, and adType reports which of
 * the two the media field holds. Each instance also takes a distinct nativeId from one counter
 * shared by the whole class.
 */
package com.kakao.adfit.ads.nativead

import com.kakao.adfit.tracking.EventTracker
import com.kakao.adfit.tracking.TrackableAd
import com.kakao.adfit.vast.Vast
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

public class NativeAd(
    public val slotId: String?,
    public val viewLink: Link?,
    public val title: String?,
    public val titleLink: Link?,
    public val rawJson: JSONObject?,
    public val icon: Image?,
    public val subtitle: String?,
    public val actionLink: Link?,
    public val media: Media?,
    public val items: ItemList?,
    public val badge: String?,
    private val template: VideoLayout?,
    private val imageSet: ImageSet?,
    private val trackedAd: TrackedAd?,
    public val backgroundImage: Image?,
    public val adInfoUrl: String,
    public val skippable: Boolean,
    public val autoPlay: Boolean,
    public val padding: Padding?,
    public val sponsorName: String?,
    public val description: String?,
    public val buttonLabel: String?,
    public val landingUrl: String,
    public val muted: Boolean,
    public val dspId: String,
    public val campaignId: String?,
    private val tracker: EventTracker,
) : TrackableAd {

    /**
     * getAndIncrement is atomic, so ads built on different threads never share a number; since the
     * counter starts at 1, the first ad is "NativeAd-1" and the next "NativeAd-2".
     */
    private val nativeId = "NativeAd-${idCounter.getAndIncrement()}"

    /**
     * Returns the tracker passed to the constructor, unchanged, so every TrackableAd caller
     * reports events through that one object.
     */
    public override fun eventTracker(): EventTracker = tracker

    // 2 for video media, 1 for image media, 0 otherwise
    public val adType: Int
        get() = when (media) {
            is Video -> 2
            is Image -> 1
            else -> 0
        }

    /**
     * Pairs a target URL with the tracker URLs kept beside it.
     */
    public class Link(
        public val url: String,
        public val trackers: List<String>,
    )

    /**
     * Constructor order is top, right, left, bottom, so positional callers must pass values in
     * exactly that order.
     */
    public class Padding(
        public val top: Int,
        public val right: Int,
        public val left: Int,
        public val bottom: Int,
    )

    /**
     * Delegates the List interface to the wrapped list, so an ItemList can be indexed and iterated
     * directly; each Item carries its own landing URL and tracker.
     */
    public class ItemList(
        private val items: List<ItemList.Item>,
    ) : List<ItemList.Item> by items {

        public class Item(
            public val itemId: String?,
            public val label: String?,
            public val caption: String?,
            public val description: String?,
            public val buttonText: String?,
            public val image: Image,
            public val landingUrl: String,
            public val eventTracker: EventTracker,
        )
    }

    public class ImageSet(
        private val backgroundImage: Image,
        private val textImage: Image,
        private val logoImage: Image?,
    )

    public class Caption(
        private val text: String,
        private val link: Link?,
        private val json: JSONObject?,
    )

    /**
     * Passes trackers up to TrackedAd while each CarouselItem keeps a separate tracker of its own.
     */
    public class Carousel(
        private val items: List<Carousel.CarouselItem>,
        trackers: EventTracker,
    ) : TrackedAd(trackers) {

        public class CarouselItem(
            private val image: Image,
            private val title: String?,
            private val subtitle: String?,
            private val label: String?,
            private val caption: Caption?,
            private val landingUrl: String,
            private val trackers: EventTracker,
        )
    }

    /**
     * Because Video implements Media, a media field holding one makes adType 2.
     */
    public class Video(
        public val vast: Vast,
        public val companion: Image?,
    ) : Media

    public class VideoLayout(
        private val video: Video,
        private val backgroundImage: Image,
        private val textImage: Image,
        private val objectImages: List<Image>,
        private val duration: Long,
        private val title: String?,
    )

    public class VideoAd(
        private val video: Video,
        private val caption: Caption?,
        trackers: EventTracker,
    ) : TrackedAd(trackers)

    public class Image(
        public val url: String,
        public val width: Int,
        public val height: Int,
        public val clickLink: Link?,
    ) : Media

    public class ImageAd(
        private val image: Image,
        private val textBlock: Caption?,
        trackers: EventTracker,
    ) : TrackedAd(trackers)

    public interface Media

    /**
     * Common base that stores the EventTracker for Carousel, VideoAd and ImageAd.
     */
    public abstract class TrackedAd(
        private val trackers: EventTracker,
    )

    companion object {
        /**
         * Lives in the companion object, so one counter serves all NativeAd instances in the
         * process.
         */
        private val idCounter = AtomicInteger(1)
    }
}
