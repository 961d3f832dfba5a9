/*
 * Shows a native ad image in an ImageView. On construction it first asks the ImagePreloader for a
 * bitmap it already holds. If there is none, it shows imageResId, or clears the view when that id
 * is 0 or -1, and starts a main-thread coroutine that loads the bitmap through getBitmapFlow. A
 * loaded bitmap goes through applyBitmap, which sizes it from the ad's declared width and height
 * when the aspect ratios match; a failed load shows the placeholder. onRelease cancels a pending
 * load, so a released view gets no late bitmap.
 */
package com.kakao.adfit.ads.nativead

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.kakao.adfit.ads.R
import com.kakao.adfit.view.AdViewBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class NativeImageView(
    private val imageView: ImageView,
    imageInfo: NativeAd2.ImageInfo?,
    @DrawableRes imageResId: Int,
    @DrawableRes private val placeholderResId: Int,
    imageContainer: ImagePreloader,
) : AdViewBase() {

    /**
     * Declared size from imageInfo, or 0 when there is no imageInfo; zero makes applyBitmap fall
     * back to setImageBitmap.
     */
    private val imageWidth: Int
    private val imageHeight: Int
    /**
     * Stays null when no load was started (cached bitmap or no imageInfo), in which case onRelease
     * does nothing.
     */
    private var loadJob: Job? = null

    init {
        imageView.contentDescription = imageView.resources.getString(R.string.adfit_ad_info_description)
        if (imageInfo != null) {
            imageWidth = imageInfo.width
            imageHeight = imageInfo.height

            val bitmap = imageContainer.getBitmap(imageInfo.url)
            if (bitmap != null) {
                applyBitmap(bitmap)
            } else {
                // Both 0 and -1 count as no resource, so the view is cleared rather than keeping
                // an older image while loading.
                if (imageResId == 0 || imageResId == -1) {
                    imageView.setImageDrawable(null)
                } else {
                    imageView.setImageResource(imageResId)
                }

                // Main.immediate lets the bitmap be set without a redispatch when already on the
                // main thread; onRelease cancels the load.
                loadJob = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
                    imageContainer.getBitmapFlow(imageInfo.url)
                        .catch { showPlaceholder() }
                        .collect { applyBitmap(it) }
                }
            }
        } else {
            imageWidth = 0
            imageHeight = 0
            if (imageResId == 0 || imageResId == -1) {
                imageView.setImageDrawable(null)
            } else {
                imageView.setImageResource(imageResId)
            }
        }
    }

    override fun onRelease() {
        loadJob?.cancel()
    }

    private fun applyBitmap(bitmap: Bitmap) {
        /**
         * imageInfo 에서 정의한 w, h 비율을 유지합니다.
         */
        if (imageWidth > 0 && imageHeight > 0 && (imageWidth.toFloat() / imageHeight == bitmap.width.toFloat() / bitmap.height)) {
            // Example: a declared 320 x 180 with a 1280 x 720 bitmap gives equal ratios, so at
            // density 2.0 the drawable is 640 x 360 px; a 1280 x 800 bitmap takes the
            // setImageBitmap branch instead.
            with(imageView) {
                val density = context.resources.displayMetrics.density
                val drawableWidth = (imageWidth * density).roundToInt()
                val drawableHeight = (imageHeight * density).roundToInt()
                setImageDrawable(
                    NativeImageDrawable(
                        bitmap = bitmap,
                        width = drawableWidth,
                        height = drawableHeight,
                        resources = resources,
                    )
                )
            }
        } else {
            imageView.setImageBitmap(bitmap)
        }
    }

    private fun showPlaceholder() {
        // A placeholder id of 0 leaves whatever init already set on the view.
        if (placeholderResId != 0) {
            imageView.setImageResource(placeholderResId)
        }
    }
}
