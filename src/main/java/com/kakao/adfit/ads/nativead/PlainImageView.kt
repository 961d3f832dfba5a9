/*
 * Shows a native ad image in an ImageView at the bitmap's own size. A bitmap the ImagePreloader
 * already holds is set at once. Otherwise imageResId is shown, or the view is cleared, while a
 * main-thread coroutine loads the image and either sets the bitmap or shows the placeholder on
 * failure. onRelease cancels that load.
 */
package com.kakao.adfit.ads.nativead

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.kakao.adfit.view.AdViewBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class PlainImageView(
    private val imageView: ImageView,
    imageInfo: NativeAd2.ImageInfo?,
    @DrawableRes imageResId: Int,
    @DrawableRes private val placeholderResId: Int,
    imageContainer: ImagePreloader,
) : AdViewBase() {

    /**
     * Set only when the bitmap was not already held, so onRelease has nothing to cancel in the
     * other cases.
     */
    private var loadJob: Job? = null

    init {
        if (imageInfo != null) {
            val bitmap = imageContainer.getBitmap(imageInfo.url)
            if (bitmap != null) {
                applyBitmap(bitmap)
            } else {
                // Both 0 and -1 are treated as no resource and clear the view.
                if (imageResId == 0 || imageResId == -1) {
                    imageView.setImageDrawable(null)
                } else {
                    imageView.setImageResource(imageResId)
                }

                // Launched on the main thread; the bitmap is set when it arrives, unless onRelease
                // cancelled the load first.
                loadJob = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
                    imageContainer.getBitmapFlow(imageInfo.url)
                        .catch { showPlaceholder() }
                        .collect { applyBitmap(it) }
                }
            }
        } else {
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
        // Unlike NativeImageView, no declared size is kept, so the bitmap is set unscaled.
        imageView.setImageBitmap(bitmap)
    }

    private fun showPlaceholder() {
        // With an id of 0, the image from init stays in place after a failed load.
        if (placeholderResId != 0) {
            imageView.setImageResource(placeholderResId)
        }
    }
}
