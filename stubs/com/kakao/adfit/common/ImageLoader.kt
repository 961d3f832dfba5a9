// Part of the ad library, written here from its callers: loads an image url, decodes the bitmap
// and keeps it in memory.
package com.kakao.adfit.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ImageLoader {
    private val cache = ConcurrentHashMap<String, Bitmap>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // One result a collection: the cached bitmap, or the url loaded again. The blocking read runs in
    // the loader's own scope and is awaited, so a cancelled collector stops waiting at once.
    fun loadFlow(url: String): Flow<ImageResult> =
        flow { emit(getBitmap(url)?.let { ImageResult.Success(it) } ?: scope.async { load(url) }.await()) }

    fun getBitmap(url: String): Bitmap? = cache[url]

    private fun load(url: String): ImageResult =
        try {
            val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Not an image: $url")
            cache[url] = bitmap
            ImageResult.Success(bitmap)
        } catch (e: Exception) {
            ImageResult.Failure(e)
        }
}
