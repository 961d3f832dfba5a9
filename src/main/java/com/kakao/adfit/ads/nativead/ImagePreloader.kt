package com.kakao.adfit.ads.nativead

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.kakao.adfit.common.AdFitServices
import com.kakao.adfit.common.ImageLoader
import com.kakao.adfit.common.ImageResult
import com.kakao.adfit.util.AdLogger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 네이티브 광고의 이미지 로딩 할 때 사용하는 유틸입니다.
 */
class ImagePreloader(private val imageLoader: ImageLoader) {

    constructor(context: Context) : this(AdFitServices.getInstance(context).imageLoader)

    private val bitmapCache: HashMap<String, Bitmap> = HashMap()

    /**
     * [NativeAd2]용 이미지를 [fetch] 요청합니다.
     *
     * @param nativeAd 광고 데이터 객체
     *
     * @see fetch
     */
    fun fetchNativeAdImages(nativeAd: NativeAd2): Flow<Boolean> {

        val mediaImageUrl: String? = when (val mediaContent = nativeAd.mediaContent) {
            is NativeAd2.ImageInfo -> mediaContent.url
            is NativeAd2.VideoInfo -> mediaContent.image?.url
            else -> null
        }

        val requiredImages = listOfNotNull(mediaImageUrl)
        val optionalImages = buildList {
            nativeAd.profileImage?.also { add(it.url) }
            nativeAd.icon?.also { add(it.url) }
        }

        // Only the media image gates emission; profile and icon images load in the background and
        // never delay the first value.
        return fetch(requiredImages, optionalImages)
    }

    /**
     * 이미지를 [fetch] 요청합니다.
     *
     * 해당 메서드는 [Flow]를 반환하며, [Flow.collect]을 실행하기 전까지는 이미지 로딩이 시작되지 않습니다.
     *
     * Requirements 목록의 이미지들이 모두 로딩 완료되면, [Flow]는 Optionals 이미지의 로딩 완료를 기다리지 않고
     * [collect][Flow.collect] 할 수 있습니다.
     *
     * @param requiredImages [Flow.collect]를 허용하기 위해 로딩이 필요한 이미지 [URL][String] 목록
     * @param optionalImages 로딩이 필요하지만 필수적이지 않은 이미지 [URL][String] 목록
     * @param timeoutMs Requirements 목록 로딩의 타임아웃 시간, 타임아웃 시간이 경과될 경우, Optional 이미지 로딩 우선순위를 낮추고
     *                  [collect][Flow.collect]를 시작할 수 있도록 합니다.
     *
     * @return Requirements 로딩이 완료되면 [Flow.collect]를 실행하며, 모든 요청이 성공/에러와 관계없이 끝이 났고
     *         Optionalsd 까지 로딩이 완료되면 [Flow]가 종료됩니다.
     */
    fun fetch(
        requiredImages: List<String>,
        optionalImages: List<String> = emptyList(),
        timeoutMs: Long = 3000,
    ): Flow<Boolean> {

        val startTimestamp = if (AdLogger.a()) {
            AdLogger.d("Image preparing started. [${requiredImages.size} / ${optionalImages.size}]")
            SystemClock.elapsedRealtime()
        } else {
            0L
        }

        // 1. Enqueue images
        val images = ArrayList<Flow<Boolean>>(
            requiredImages.size + optionalImages.size
        )

        // Required images must be added first, because the flow awaits the first
        // requiredCount tasks as the required set.
        enqueueImages(images, requiredImages, true)
        val requiredCount = images.size
        enqueueImages(images, optionalImages, false)

        // Empty when every URL is already cached, or both lists are empty; the caller gets true at
        // once with no loading.
        if (images.isEmpty()) {
            if (AdLogger.a()) {
                AdLogger.d("Image preparing is already finished.")
            }
            return flowOf(true)
        }

        // 2. Wait until all requests are settled.
        return flow {
            coroutineScope {
                val tasks = images.map { image -> async { image.collect() } }

                // Required images are queued first, so they are waited for (up to the timeout) before emitting.
                withTimeoutOrNull(timeoutMs) {
                    tasks.take(requiredCount).awaitAll()
                }
                // Emits true even if a required image failed or timed out, so the value only means
                // "ready to show", not success.
                emit(true)

                // Flow completes only after every load, optional ones included, has finished or
                // failed.
                tasks.awaitAll()
            }

            if (AdLogger.a()) {
                AdLogger.d("Image preparing finished. [${SystemClock.elapsedRealtime() - startTimestamp}ms]")
            }
        }
    }

    private fun enqueueImages(collection: MutableCollection<Flow<Boolean>>, images: List<String>, required: Boolean) {
        for (image in images) {

            // Images already in this cache or the loader's cache are skipped, so that list may be
            // shorter than requiredImages; fetch then awaits only the required ones enqueued.
            if (getBitmap(image) != null) {
                continue
            }

            val flow = imageLoader.loadFlow(image)
            collection.add(
                flow.map { result ->
                    if (result is ImageResult.Success) {
                        bitmapCache[image] = result.value
                    } else if (result is ImageResult.Failure && AdLogger.a()) {
                        AdLogger.d("Failed to load image. [url: $image, required: $required]")
                    }
                    // Failures are mapped to false rather than thrown, so one bad URL cannot
                    // cancel its siblings in the coroutineScope.
                    result is ImageResult.Success
                }
            )
        }
    }

    /**
     * 캐시된 이미지가 없으면 널을 반환합니다.
     */
    fun getBitmap(imageUrl: String): Bitmap? = bitmapCache[imageUrl] ?: imageLoader.getBitmap(imageUrl)
        ?.also {
            bitmapCache[imageUrl] = it
        }

    /**
     * [Flow] 형태로 이미지를 요청합니다.
     *
     * @param imageUrl 비트맵 요청 URL
     *
     * @return [Flow.collect]를 실행할 때까지 로딩을 지연합니다.
     */
    fun getBitmapFlow(imageUrl: String, timeoutMs: Long = 3000): Flow<Bitmap> {
        val source = imageLoader.loadFlow(imageUrl)
        return flow {
            // A timeout throws TimeoutCancellationException from the collector instead of emitting
            // nothing.
            withTimeout(timeoutMs) {
                val result = source.single()
                if (result is ImageResult.Success) {
                    val bitmap = result.value
                    bitmapCache[imageUrl] = bitmap
                    emit(bitmap)
                } else if (result is ImageResult.Failure) {
                    // Failures surface as exceptions so callers can use catch; the suspend
                    // getBitmap turns them into null.
                    throw result.throwable
                }
            }
        }
    }

    suspend fun getBitmap(imageUrl: String, timeoutMs: Long = 3000): Bitmap? {
        return try {
            getBitmapFlow(imageUrl, timeoutMs).single()
        } catch (ignore: Exception) {
            null
        }
    }

    companion object
}
