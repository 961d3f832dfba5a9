/*
 * Robolectric tests that start the app's activities and read their screens, with the main
 * countdown screen as the focus. Each test that needs events adds them through Db before calling
 * start(), because Main reads them when it is set up. The tests check the title and countdown
 * lines, that the time line changes about once a second and stops after destroy, paging with
 * wrap-around, the Back dialog, and the banner view of three activities. Each timing check sleeps
 * just over a second and then drains the main looper so that queued updates are applied.
 */
package view.Ddaycounter.SangGeon.Cauly

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.kakao.adfit.ads.ba.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * setup() runs create, start and resume; idle() then runs the work that startup left on the
     * main looper.
     */
    private fun start(): Main = Robolectric.buildActivity(Main::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * The ids are in on-screen order (title, days, time, status, date line), so destructuring and
     * index reads depend on this order.
     */
    private fun Main.screen() = listOf(R.id.TextViewTitle, R.id.TextViewDayRemain, R.id.TextViewTimeRemain,
        R.id.TextViewTextRemain, R.id.TextViewFromRemain).map { text(it) }

    private fun Main.click(id: Int) = requireViewById<View>(id).performClick()

    @Test
    fun mainShowsTheFirstPageEventAndTicks() {
        val main = start()
        // With no added events, the first page shows "New Year", counting to January 1 of next
        // year.
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        val (title, days, time, line, since) = main.screen()
        assertEquals("New Year", title)
        // The pattern accepts the singular form, for example "1 day", as well as "12 days".
        assertTrue(days, days.matches(Regex("\\d+ days?")))
        assertTrue(time, time.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertEquals("Remain...", line)
        assertEquals("- Until $year.01.01 -", since)
        Thread.sleep(1100)
        idle()
        assertTrue(main.text(R.id.TextViewTimeRemain) != time)
    }

    @Test
    fun destroyedMainStopsTicking() {
        // The activity is run through its whole lifecycle before any reading, so an unchanged time
        // line shows that destroy stopped the ticks.
        val main = Robolectric.buildActivity(Main::class.java).setup().pause().stop().destroy().get()
        idle()
        val time = main.text(R.id.TextViewTimeRemain)
        Thread.sleep(1100)
        idle()
        assertEquals(time, main.text(R.id.TextViewTimeRemain))
    }

    @Test
    fun countdownLines() {
        // An event one day ahead shows "0 days" with "Remain...", and one a day past shows "1 day"
        // with "Pass...", so whole days are counted and the unit is singular only for 1.
        Db.setFirstPage(Db.insertIn("Tomorrow", 1))
        var main = start()
        assertEquals(listOf("0 days", "Remain..."), main.screen().let { listOf(it[1], it[3]) })
        assertTrue(main.text(R.id.TextViewFromRemain).startsWith("- Until "))

        Db.setFirstPage(Db.insertIn("Yesterday", -1))
        main = start()
        assertEquals(listOf("1 day", "Pass..."), main.screen().let { listOf(it[1], it[3]) })

        Db.setFirstPage(Db.insert("Long ago", 2020, 3, 7))
        main = start()
        // A date in 2020 is over a thousand days back, so the count has four digits and the date
        // line reads "Since".
        assertTrue(main.text(R.id.TextViewDayRemain).matches(Regex("\\d{4} days")))
        assertEquals("- Since 2020.03.07 -", main.text(R.id.TextViewFromRemain))
    }

    @Test
    fun tapShowsPrevNextWhichStepAndWrap() {
        Db.insert("Second", 2030, 5, 5)
        Db.insert("Third", 2031, 6, 6)
        val main = start()
        val next = main.requireViewById<View>(R.id.ButtonNext)
        assertEquals(View.GONE, next.visibility)
        main.click(R.id.RalativeLayoutBtn)
        assertEquals(View.VISIBLE, next.visibility)
        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.ButtonPrev).visibility)

        // The events are New Year, Second and Third: Prev from New Year wraps to Third, Next from
        // Third wraps to New Year, and two more Nexts reach Third.
        main.click(R.id.ButtonPrev)
        assertEquals("Third", main.text(R.id.TextViewTitle))
        main.click(R.id.ButtonNext)
        assertEquals("New Year", main.text(R.id.TextViewTitle))
        main.click(R.id.ButtonNext)
        main.click(R.id.ButtonNext)
        assertEquals("Third", main.text(R.id.TextViewTitle))
        Thread.sleep(1100)
        idle()
        // A tick keeps the event that was paged to rather than going back to the first page.
        assertEquals("- Until 2031.06.06 -", main.text(R.id.TextViewFromRemain))

        main.click(R.id.RalativeLayoutBtn)
        assertEquals(View.GONE, next.visibility)

        // With no events, Prev and Next must not fail, and the title stays empty.
        Db.deleteAll()
        val empty = start()
        empty.click(R.id.ButtonNext)
        empty.click(R.id.ButtonPrev)
        assertEquals("", empty.text(R.id.TextViewTitle))
    }

    @Test
    fun backAsksBeforeClosing() {
        val main = start()
        // The Back press is handled (true) and shows the exit dialog.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("종료 하시겠습니까?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("예", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The negative button only closes the dialog; the activity does not finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun adBannersRunThroughEachScreensLifecycle() {
        for (screen in listOf(Main::class.java, MyEvents::class.java, ModifyEvents::class.java)) {
            val controller = Robolectric.buildActivity(screen).setup()
            assertEquals(View.VISIBLE, controller.get().requireViewById<BannerAdView>(R.id.adview).visibility)
            controller.pause().stop().destroy()
        }
    }
}
