/*
 * Robolectric tests for JobGuard, ExposureTracker, ExposureRatioPublisher, ForegroundMonitor and
 * ViewSizer. Each test advances the paused main looper by set amounts of virtual time and checks
 * counts or values after each step. shownView builds an activity that holds a 300 by 100 view with
 * window focus, and that view is the target of the exposure tests.
 */
package com.kakao.adfit.browser

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.FrameLayout
import com.kakao.adfit.ad.ExposureConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Advances the main looper's clock by ms and runs whatever falls due; with 0 it only runs work
     * that is already pending.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun shownView(): View {
        val c = Robolectric.buildActivity(Activity::class.java).setup()
        val v = View(c.get())
        c.get().setContentView(v, FrameLayout.LayoutParams(300, 100))
        c.windowFocusChanged(true)
        idle()
        return v
    }

    @Test
    fun jobGuardCancelsOnlyUntilStarted() {
        var ran = 0
        // A job cancelled before its first dispatch never runs, so the 10 is never added.
        assertTrue(JobGuard.launch(Dispatchers.Main) { ran += 10 }!!.tryCancel())
        val a = JobGuard.launch(Dispatchers.Main) { delay(100); ran++ }!!
        idle()
        // The job is only suspended in delay and has not started, so cancelling still succeeds and
        // ran stays 0.
        assertTrue(a.tryCancel())
        idle(200)
        assertEquals(0, ran)
        // Once a job is cancelled, it can no longer be started.
        assertFalse(a.tryStart())
        // This block calls tryStart itself, so after its first dispatch cancelling returns false
        // and the block runs to the end, making ran 1.
        val b = JobGuard.launch(Dispatchers.Main) { tryStart(); delay(100); ran++ }!!
        // Before the looper runs, b has neither started nor been cancelled.
        assertTrue(b.isIdle())
        idle()
        assertFalse(b.tryCancel())
        idle(200)
        assertEquals(1, ran)
    }

    @Test
    fun exposureTrackerFiresOnRiseAndAfterViewableDuration() {
        val v = shownView()
        v.visibility = View.INVISIBLE
        var exposed = 0
        var viewable = 0
        val t = ExposureTracker.Builder("t", v).apply {
            minWidth = 0
            minHeight = 0
            // Going by the counts below, the viewable callback fires only after the view has
            // stayed visible well past the exposed callback.
            ratioConfig = ExposureConfig(1000, 0.5f)
            onExposed = { exposed++ }
            onViewable = { viewable++ }
        }.build()
        t.start()
        // An invisible view gives no exposure.
        idle()
        assertEquals(0, exposed)
        v.visibility = View.VISIBLE
        idle(500)
        assertEquals(1, exposed)
        // A second start while the tracker is already running does not fire exposed again.
        t.start()
        idle(500)
        assertEquals(0, viewable)
        idle(500)
        assertEquals(1 to 1, exposed to viewable)
        // Each callback fires at most once per run, and staying visible adds nothing more.
        idle(3000)
        assertEquals(1 to 1, exposed to viewable)
        t.start()
        idle()
        // Restarting counts a new exposure, but stopping before the viewable duration has passed
        // leaves viewable at 1.
        t.stop()
        idle(3000)
        assertEquals(2 to 1, exposed to viewable)
    }

    @Test
    fun exposureRatioPublisherEmitsWhileRunning() {
        val p = ExposureRatioPublisher("p", shownView())
        val got = mutableListOf<Float>()
        val d = p.subscribe { got += it }
        idle(1000)
        // Nothing is emitted while the publisher is not running, even with a subscriber attached.
        assertEquals(listOf<Float>(), got)
        p.setRunning(true)
        // setRunning(true) emits the current ratio, 1 for the fully shown view, to subscribers at
        // once.
        assertEquals(listOf(1f), got)
        idle(1000)
        // Two more samples arrive in 1000 ms, so by these counts the interval is about 500 ms.
        assertEquals(listOf(1f, 1f, 1f), got)
        p.setRunning(false)
        idle(1000)
        // Stopping emits a single 0 and then nothing further.
        assertEquals(listOf(1f, 1f, 1f, 0f), got)
        p.setRunning(true)
        d.dispose()
        idle(1000)
        // Only the 1 emitted at once by setRunning reaches got before dispose, bringing the total
        // to 5.
        assertEquals(5, got.size)
        val late = mutableListOf<Float>()
        p.subscribe { late += it }
        idle(500)
        // A later subscriber gets only values from its own subscription onward, two within 500 ms.
        assertEquals(listOf(1f, 1f), late)
    }

    @Test
    fun foregroundMonitorFollowsLifecycle() {
        ForegroundMonitor.init(RuntimeEnvironment.getApplication())
        val c = Robolectric.buildActivity(Activity::class.java).create()
        // Reads the activity's own started state and the global any-started and any-resumed flags
        // together.
        fun states() = listOf(ForegroundMonitor.isActivityStarted(c.get()), ForegroundMonitor.isAnyStarted, ForegroundMonitor.isAnyResumed)
        assertEquals(listOf(false, false, false), states())
        c.start()
        assertEquals(listOf(true, true, false), states())
        c.resume()
        assertEquals(listOf(true, true, true), states())
        c.pause()
        assertEquals(listOf(true, true, false), states())
        c.stop()
        assertEquals(listOf(false, false, false), states())
        // Destroying right after a start still leaves every flag false.
        c.start().destroy()
        assertEquals(listOf(false, false, false), states())
    }

    @Test
    fun viewSizerKeepsRatioWithinScreenAndMaxSizes() {
        val c = Robolectric.buildActivity(Activity::class.java).setup()
        val v = View(c.get())
        val s = ViewSizer(v)
        c.get().setContentView(v)
        fun spec(w: Int, h: Int, mode: Int = EXACTLY) = listOf(makeMeasureSpec(w, mode), makeMeasureSpec(h, mode))
        fun measure(w: Int, h: Int): List<Int> {
            s.onMeasure(w, h)
            return listOf(s.getWidthSpec(), s.getHeightSpec())
        }
        val atMost = makeMeasureSpec(1000, AT_MOST)
        // With no ratio set and room to spare, the view measures 320 by 180, a 16:9 shape.
        assertEquals(spec(320, 180), measure(atMost, atMost))
        s.setRatio(0.5f)
        // A ratio of 0.5 gives 157 by 313, about half as wide as it is tall.
        assertEquals(spec(157, 313), measure(atMost, atMost))
        s.setRatio(16f / 9f)
        s.setMaxSize(200, 90)
        // With a maximum of 200 by 90, the height caps at 90 and the width follows 16:9: 90 * 16 /
        // 9 = 160.
        assertEquals(spec(160, 90), measure(atMost, atMost))
        // Specs of 0 (UNSPECIFIED) give the same capped size.
        assertEquals(spec(160, 90), measure(0, 0))
        val exact = spec(123, 456)
        // EXACTLY specs pass through unchanged.
        assertEquals(exact, measure(exact[0], exact[1]))
    }
}
