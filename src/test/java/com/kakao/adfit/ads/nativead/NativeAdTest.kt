/*
 * Robolectric tests for three things: how NativeAd2.create turns a NativeAd into display fields,
 * how ImagePreloader fetches required and optional images, and how the two image views move
 * between placeholder, loaded bitmap and failure image. Images come either from PNG files in a
 * temp folder or from a loopback HTTP server whose handler blocks on gate, so each test decides
 * when a remote image arrives. Helpers build a fully populated NativeAd, read private fields by
 * reflection and pump the main looper until a condition holds.
 */
package com.kakao.adfit.ads.nativead

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.kakao.adfit.ads.R
import com.kakao.adfit.common.ImageLoader
import com.kakao.adfit.tracking.EventTracker
import com.kakao.adfit.vast.Vast
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A 4 by 2 transparent PNG encoded once; every written or served image uses these bytes, which
     * is why widths of 4 are expected below.
     */
    private val pngBytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
    /**
     * Volatile because the server thread reads gate while the test thread may swap in a fresh
     * latch.
     */
    @Volatile
    private var gate = CountDownLatch(1)
    /**
     * A file URI in the temp folder that is never written, so loading it always fails.
     */
    private val missing get() = File(tmp.root, "missing.png").toURI().toString()
    private val ph = android.R.drawable.ic_delete
    private val fail = android.R.drawable.ic_input_add

    private fun png(name: String) = File(tmp.root, "$name.png").apply { writeBytes(pngBytes) }.toURI().toString()

    /**
     * Each image gets a link whose URL is the image URL plus "#c", so a test can tell which image
     * a tracker came from.
     */
    private fun img(url: String) = NativeAd.Image(url, 4, 2, NativeAd.Link("$url#c", listOf("ct")))

    private fun ad(media: NativeAd.Media?, icon: NativeAd.Image? = null, bg: NativeAd.Image? = null, items: NativeAd.ItemList? = null) =
        NativeAd(
            "slot", null, "T", NativeAd.Link("http://t", listOf("tt")), JSONObject("""{"text":"x","n":{"a":1}}"""), icon, "sub", null,
            media, items, "badge", null, null, null, bg, "info", false, false, null, "sp", "d", "go", "land", true, "dsp", null,
            EventTracker(listOf("r")),
        )

    private fun create(ad: NativeAd) = NativeAd2.create(ctx, "unit", "id", 2, ad, null, false)

    /**
     * Reads a private field by name through reflection, for values the model does not expose.
     */
    private fun Any.f(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * Polls up to 500 times, draining the main looper on each pass and sleeping 10 ms, so it gives
     * up after roughly five seconds plus looper work.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun <T> serve(test: (String) -> T): T {
        // Port 0 asks the system for a free port; binding to loopback keeps the server local to
        // the machine.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") {
            // Each request waits up to 3 seconds for gate to be counted down, letting a test
            // inspect state before the image arrives.
            gate.await(3, TimeUnit.SECONDS)
            // A path ending in "missing" gets a 404 with no body (length -1); any other path gets
            // a 200 with the PNG.
            val ok = !it.requestURI.path.endsWith("missing")
            it.sendResponseHeaders(if (ok) 200 else 404, if (ok) pngBytes.size.toLong() else -1)
            it.responseBody.use { out -> if (ok) out.write(pngBytes) }
        }
        server.start()
        try {
            return test("http://127.0.0.1:${server.address.port}/")
        } finally {
            // Stopping in finally with no delay frees the port even when the test body throws.
            server.stop(0)
        }
    }

    /**
     * Robolectric records the resource id a drawable was created from, so asserts can compare it
     * with ph or fail.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    @Test
    fun nativeAd2DisplayModel() {
        val item = NativeAd.ItemList.Item("i", "L", "C", "D", "B", img("http://i"), "http://land", EventTracker())
        val video = NativeAd.Video(Vast("00:01:02.5"), img("http://c"))
        val n = create(ad(video, img("http://p"), img("http://b"), NativeAd.ItemList(listOf(item))))
        assertEquals("NativeAd(unit/id/2)", n.description)
        // Expected mapping: the title stays "T", the headline comes from the slot string,
        // extraData from "sub" and extraInfo from "badge".
        assertEquals(listOf("T", "slot", "sub", "badge"), listOf(n.title, n.headline!!.text, n.extraData!!.text, n.extraInfo!!.text))
        assertEquals(mapOf("text" to "x", "n" to mapOf("a" to 1)), n.mainImage!!.ext)
        assertEquals("http://t", n.mainImage!!.f("tracker")!!.f("url"))
        // The profile image comes from the icon argument and the icon comes from bg, as the
        // expected URLs show.
        assertEquals(listOf("http://p", "http://b"), listOf(n.profileImage!!.url, n.icon!!.url))
        val media = n.mediaContent as NativeAd2.VideoInfo
        // The Vast duration "00:01:02.5" is 1 minute 2.5 seconds, which is 62500 ms.
        assertEquals(62500, media.duration)
        assertEquals(listOf("http://c#c", listOf("ct")), media.image!!.f("trackers")!!.let { listOf(it.f("url"), it.f("trackers")) })
        val items = n.f("adItems") as List<*>
        assertEquals(listOf("i", "L", "C", "D", "B"), listOf("id", "title", "subtitle", "body", "cta").map { items[0]!!.f(it) })
        assertTrue((items[0] as NativeAd2.AdItemList.AdItem).event.clickEvent.isPrepared)
        assertEquals(listOf("r"), n.eventTracker.renderEvent.urls)
        assertEquals("T", n.eventTracker.config!!.title)
    }

    @Test
    fun nativeAd2Branches() {
        fun item(label: String?, caption: String?) =
            NativeAd2.createItem(NativeAd.ItemList.Item(null, label, caption, "D", null, img("u"), "l", EventTracker()))
                .let { i -> listOf("title", "subtitle", "body").map { i.f(it) } }
        // With no caption, the label fills the title and the body is dropped; with no label, the
        // caption becomes the title and body "D" is kept.
        assertEquals(listOf("L", null, null), item("L", null))
        assertEquals(listOf("C", null, "D"), item(null, "C"))
        assertNull(NativeAd2.createTrackers(null))
        assertNull(NativeAd2.createExtra(null, null, null))
        assertEquals(emptyMap<String, Any?>(), NativeAd2.createExtra(null, NativeAd.Link("u", listOf()), null)!!.ext)
        val video = NativeAd2.createVideo(NativeAd.Video(Vast("bad"), null))
        // An unparsable duration is expected to give 0 rather than throw.
        assertEquals(0, video.duration)
        assertNull(video.image)
        assertNull(create(ad(null)).mediaContent)
    }

    @Test
    fun imagePreloaderLoadsRequiredThenOptional() = runBlocking {
        val (a, b, c) = listOf("a", "b", "c").map { png(it) }
        val p = ImagePreloader(ImageLoader())
        // The flow emits once, and by then the required image a is loaded; b and c are expected to
        // be cached once the flow completes.
        assertEquals(listOf(true), p.fetchNativeAdImages(create(ad(img(a), img(b), img(c)))).map { p.getBitmap(a) != null }.toList())
        assertEquals(listOf(4, 4), listOf(b, c).map { p.getBitmap(it)!!.width })
        val bitmap = p.getBitmap(a)
        // After the file is deleted, a second fetch of a still reports true and returns the same
        // Bitmap instance, so it is served from the cache.
        File(tmp.root, "a.png").delete()
        assertEquals(listOf(true), p.fetch(listOf(a)).toList())
        assertSame(bitmap, p.getBitmap(a))
        val d = png("d")
        // A required image that fails still yields true here, with the optional d loaded.
        assertEquals(listOf(true), p.fetch(listOf(missing), listOf(d)).toList())
        assertNull(p.getBitmap(missing))
        assertNotNull(p.getBitmap(d))
    }

    @Test
    fun imagePreloaderEmitsWithoutWaitingPastRequired() = serve { slow ->
        runBlocking {
            val p = ImagePreloader(ImageLoader())
            fun inNow(url: String) = (p.getBitmap(url) != null).also { gate.countDown() }
            // With a 100 ms timeout, the flow emits while the server is still holding the required
            // image, so the check inside map sees no bitmap. That check then counts down gate, and
            // the later getBitmap finds the image.
            assertEquals(listOf(false), p.fetch(listOf(slow + "r"), timeoutMs = 100).map { inNow(slow + "r") }.toList())
            assertNotNull(p.getBitmap(slow + "r"))
            gate = CountDownLatch(1)
            val a = png("a")
            p.fetch(listOf(a)).toList()
            // Because a is already cached, the flow emits at once instead of waiting for the held
            // optional image, even with a 10 s timeout.
            assertEquals(listOf(false), p.fetch(listOf(a), listOf(slow + "o"), 10_000).map { inNow(slow + "o") }.toList())
        }
    }

    @Test
    fun getBitmapTimesOutWhileTheAnswerIsHeld() = serve { url ->
        runBlocking {
            val p = ImagePreloader(ImageLoader())
            // While the server holds the response, getBitmap with a 200 ms timeout returns null,
            // and the one-argument form returns null as well.
            assertNull(p.getBitmap(url, 200))
            assertNull(p.getBitmap(url))
            gate.countDown()
        }
    }

    @Test
    fun nativeImageViewShowsBitmapOrPlaceholder() = serve { url ->
        val loader = ImageLoader()
        val p = ImagePreloader(loader)
        val loaded = ImageView(ctx)
        NativeImageView(loaded, NativeAd2.ImageInfo(url, 40, 20, null), ph, fail, p)
        val failed = ImageView(ctx)
        // A placeholder of 0 leaves the view empty until the load fails and fail is shown.
        NativeImageView(failed, NativeAd2.ImageInfo(url + "missing", 4, 2, null), 0, fail, p)
        val released = ImageView(ctx)
        // Calling onRelease right after construction keeps the placeholder in place even though
        // the loader still finishes the download.
        NativeImageView(released, NativeAd2.ImageInfo(url + "r", 4, 2, null), ph, fail, p).onRelease()
        assertEquals(ph, loaded.resId())
        assertNull(failed.drawable)
        assertEquals(ctx.getString(R.string.adfit_ad_info_description), loaded.contentDescription)
        gate.countDown()
        // Waits for all three loads to settle; the sleep and extra idle that follow give any late
        // callback for the released view a chance to run.
        await { loaded.drawable is NativeImageDrawable && failed.drawable != null && loader.getBitmap(url + "r") != null }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ph, released.resId())
        // The drawable reports the ImageInfo width of 40, not the PNG's own 4.
        assertEquals(40, loaded.drawable.intrinsicWidth)
        assertEquals(fail, failed.resId())
        val cached = ImageView(ctx)
        NativeImageView(cached, NativeAd2.ImageInfo(url, 30, 20, null), ph, fail, p)
        // A URL already in the cache is shown at once as a plain BitmapDrawable wrapping the same
        // bitmap.
        assertSame(p.getBitmap(url), (cached.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun plainImageViewShowsBitmapOrPlaceholder() = serve { url ->
        val loader = ImageLoader()
        val p = ImagePreloader(loader)
        val loaded = ImageView(ctx)
        PlainImageView(loaded, NativeAd2.ImageInfo(url, 4, 2, null), ph, fail, p)
        val failed = ImageView(ctx)
        // A placeholder of -1 also leaves the view with no drawable until the failure image is
        // set.
        PlainImageView(failed, NativeAd2.ImageInfo(url + "missing", 4, 2, null), -1, fail, p)
        val released = ImageView(ctx)
        PlainImageView(released, NativeAd2.ImageInfo(url + "r", 4, 2, null), ph, fail, p).onRelease()
        assertEquals(ph, loaded.resId())
        assertNull(failed.drawable)
        gate.countDown()
        await { (loaded.drawable as BitmapDrawable).bitmap === p.getBitmap(url) && failed.drawable != null && loader.getBitmap(url + "r") != null }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ph, released.resId())
        // Unlike NativeImageView, this view is expected to show a plain bitmap drawable, not a
        // NativeImageDrawable.
        assertFalse(loaded.drawable is NativeImageDrawable)
        assertEquals(fail, failed.resId())
    }
}
