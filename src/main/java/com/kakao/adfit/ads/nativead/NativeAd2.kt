/*
 * Turns a parsed NativeAd response into a set of ready-made pieces: text with optional click
 * trackers, images, VAST-backed video and a list of item entries. The companion Factory functions
 * do each conversion. They are called from property initializers, which Kotlin runs top to bottom
 * while the object is built. Every item in an item list has its render, viewable and click
 * trackers prepared with the context during construction, so this is done before any caller gets
 * the object. Most factory functions return null when their input is null rather than building an
 * empty object.
 */
package com.kakao.adfit.ads.nativead

import android.content.Context
import android.graphics.Rect
import com.kakao.adfit.common.CallbackSource
import com.kakao.adfit.common.Callbacks
import com.kakao.adfit.common.EventTrackerConfig
import com.kakao.adfit.common.EventTrackers
import com.kakao.adfit.common.EventTrackers.Companion.prepare
import com.kakao.adfit.util.JsonUtils
import com.kakao.adfit.vast.DurationParser
import com.kakao.adfit.vast.Vast
import org.json.JSONObject

class NativeAd2(
    context: Context,
    adUnitId: String,
    id: String,
    private val slotIndex: Int,
    nativeAd: NativeAd,
    callbackSource: CallbackSource?,
    private val isTestMode: Boolean
) {

    /**
     * Built only by createTrackers, and only when the link has a non-null url.
     */
    class TrackerList(
        private val url: String,
        private val trackers: List<String>
    )

    interface MediaContent

    class ImageInfo(
        val url: String,
        val width: Int,
        val height: Int,
        private val trackers: TrackerList?
    ) : MediaContent

    class VideoInfo(
        val vast: Vast,
        val image: ImageInfo?
    ) : MediaContent {

        /**
         * The VAST duration string is parsed once at construction and narrowed to Int with toInt;
         * isReady and playPosition are mutable playback state starting at true and 0.
         */
        var duration: Int = DurationParser.parse(vast.duration).toInt()

        var isReady: Boolean = true

        var playPosition: Int = 0
    }

    class ExtraData(
        val text: String?,
        private val tracker: TrackerList?,
        val ext: Map<String, Any?>
    )

    /**
     * Every List operation is delegated to items, so the object can be iterated and indexed like
     * that list while also carrying the id.
     */
    class AdItemList(
        private val id: String,
        private val items: List<AdItemList.AdItem>
    ) : List<AdItemList.AdItem> by items {

        class AdItem(
            private val id: String?,
            private val title: String?,
            private val subtitle: String?,
            private val body: String?,
            private val cta: String?,
            private val image: ImageInfo,
            private val landingUrl: String,
            val event: EventTrackers
        )
    }

    companion object Factory {
        fun create(
            context: Context,
            adUnitId: String,
            id: String,
            slotIndex: Int,
            nativeAd: NativeAd,
            callbackSource: CallbackSource?,
            isTestMode: Boolean
        ): NativeAd2 {
            return NativeAd2(
                context,
                adUnitId,
                id,
                slotIndex,
                nativeAd,
                callbackSource,
                isTestMode
            )
        }

        fun toImage(image: NativeAd.Image?): ImageInfo? {
            return image?.let {
                createImage(it)
            }
        }

        fun toVideo(video: NativeAd.Video?): VideoInfo? {
            return video?.let {
                createVideo(it)
            }
        }

        fun createExtra(
            text: String?,
            link: NativeAd.Link?,
            json: JSONObject?
        ): ExtraData? {
            // A single non-null input is enough: text "A" with null link and null json still
            // yields ExtraData with a null tracker and an empty ext map.
            if (text == null && link == null && json == null) {
                // 텍스트, JSON 데이터, 링크 모두 없으면 데이터를 생성하지 않는다.
                return null
            }
            // A missing JSON object becomes an empty map so ext is never null; textValue later
            // reads the "text" key from it.
            return ExtraData(text, createTrackers(link), json?.let { JsonUtils.toMap(it) } ?: emptyMap())
        }

        fun createImage(image: NativeAd.Image): ImageInfo {
            return ImageInfo(image.url, image.width, image.height, createTrackers(image.clickLink))
        }

        fun createVideo(video: NativeAd.Video): VideoInfo {
            return VideoInfo(video.vast, video.companion?.let { createImage(it) })
        }

        fun createMedia(media: NativeAd.Media?): MediaContent? {
            return when (media) {
                is NativeAd.Video -> createVideo(media)
                is NativeAd.Image -> createImage(media)
                else -> null
            }
        }

        fun createItem(item: NativeAd.ItemList.Item): AdItemList.AdItem {
            return item.run {
                // Example: label null, caption "C", description "D" gives title "C", subtitle
                // null, body "D"; label "L", caption null, description "D" gives title "L" with
                // subtitle and body both null.
                val label: String?
                val caption: String?
                val body: String?
                if (item.label != null) {
                    label = item.label
                    if (item.description != null && item.caption == null) {
                        // 라벨이 있고 캡션 없이 설명만 있으면 설명은 버린다.
                        caption = item.caption
                        body = null
                    } else {
                        caption = item.caption
                        body = item.description
                    }
                } else {
                    // 라벨이 없으면 캡션을 라벨 자리로 올린다.
                    label = item.caption
                    body = item.description
                    caption = null
                }
                // Arguments are positional, so label goes to title, caption to subtitle and the
                // chosen body to body; they must stay in the AdItem constructor order.
                AdItemList.AdItem(
                    item.itemId,
                    label, caption, body, item.buttonText,
                    createImage(item.image), item.landingUrl,
                    EventTrackers(item.eventTracker)
                )
            }
        }

        /**
         * A link whose url is null also yields null, and its trackers are dropped with it.
         */
        fun createTrackers(link: NativeAd.Link?): TrackerList? {
            link?.url?.let { url ->
                return TrackerList(url, link.trackers)
            }
            // 랜딩 URL이 없으면 트래커 정보를 생성하지 않는다.
            return null
        }

        fun createItemList(id: String, itemList: NativeAd.ItemList?): AdItemList? {
            if (itemList != null) {
                // Presized to the item count, and filled in source order, so item positions match
                // the response.
                val replica = ArrayList<AdItemList.AdItem>(itemList.size)
                for (item in itemList) {
                    replica.add(createItem(item))
                }
                return AdItemList(
                    id,
                    replica
                )
            }
            return null
        }
    }

    /**
     * Example: adUnitId "U", id "I" and slotIndex 2 give "NativeAd(U/I/2)".
     */
    val description = "NativeAd($adUnitId/$id/$slotIndex)"

    val adUnitId = adUnitId
    val title = nativeAd.title

    val hasVideo = nativeAd.muted

    private val adType = nativeAd.adType

    val headline = createExtra(nativeAd.slotId, nativeAd.viewLink, null)
    val mainImage = createExtra(nativeAd.title, nativeAd.titleLink, nativeAd.rawJson)
    val profileImage = toImage(nativeAd.icon)
    val extraData = createExtra(nativeAd.subtitle, nativeAd.actionLink, null)
    val mediaContent = createMedia(nativeAd.media)

    /**
     * The context constructor parameter is not stored, so the trackers must be prepared here while
     * it is still in scope.
     */
    private val adItems = createItemList(id, nativeAd.items)?.also { adItemList ->
        for (item in adItemList) {
            item.event.renderEvent.prepare(context)
            item.event.viewableEvent.prepare(context)
            item.event.clickEvent.prepare(context)
        }
    }
    val privacyUrl = nativeAd.sponsorName

    val callbacks = Callbacks.from(callbackSource)

    private val mediaRect = nativeAd.padding?.let {
        Rect(it.top, it.right, it.top + it.left, it.right + it.bottom)
    }
    val extraInfo = createExtra(nativeAd.badge, null, null)

    /**
     * Reads title, so this must stay below the title property; initializers run in declaration
     * order and would see null if it were moved above.
     */
    val eventTracker =
        EventTrackers(context, nativeAd, EventTrackerConfig(context, id, adUnitId, title))

    val callToAction = nativeAd.landingUrl
    val icon = toImage(nativeAd.backgroundImage)
    val landingUrl = nativeAd.adInfoUrl
    private val isClickable = nativeAd.skippable
    private val isExpandable = nativeAd.autoPlay
    /**
     * Depends on mainImage already being initialized above; a missing key or a non-String value
     * yields null through the safe cast.
     */
    private val textValue = mainImage?.ext?.get("text") as? String
    private val sponsor = nativeAd.campaignId
    private val category = nativeAd.buttonLabel

    private val appInfo = nativeAd.description
}
