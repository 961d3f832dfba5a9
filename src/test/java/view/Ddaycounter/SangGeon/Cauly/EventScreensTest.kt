/*
 * Robolectric tests that walk the event screens end to end. Main starts each screen for a result;
 * the test builds that screen from the recorded intent, acts on it, then feeds RESULT_OK back to
 * check the reload. Each test expects the freshly seeded database, with one "New Year" event shown
 * on Main, and reads results back through Db. Toast texts and the request codes 100, 101 and 103
 * are checked as exact values.
 */
package view.Ddaycounter.SangGeon.Cauly

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EventScreensTest {
    private fun main(): Main = Robolectric.buildActivity(Main::class.java).setup().get()

    /**
     * Clicks the button, checks that the recorded intent targets screen with the expected request
     * code, and builds the screen from that same intent so its extras carry over.
     */
    private fun <T : Activity> open(from: Activity, button: Int, screen: Class<T>, request: Int): T {
        from.requireViewById<View>(button).performClick()
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(screen.name, started.intent.component!!.className)
        assertEquals(request, started.requestCode)
        return Robolectric.buildActivity(screen, started.intent).setup().get()
    }

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick()

    /**
     * FirstPage and MyEvents use different list ids; populateItems makes Robolectric create the
     * rows so that performItemClick can reach a position.
     */
    private fun Activity.row(position: Int) = requireViewById<ListView>(
        if (this is FirstPage) R.id.listviewFirstPage else R.id.listviewMyEvents
    ).let { list -> shadowOf(list).populateItems(); list.performItemClick(null, position, 0) }

    /**
     * A screen that saved must be finishing with RESULT_OK.
     */
    private fun ok(screen: Activity) {
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun createAnEventStoresItAndMainReloads() {
        val main = main()
        val create = open(main, R.id.Button2, CreateAnEvent::class.java, 100)
        create.requireViewById<EditText>(R.id.EditTextCreateName).setText("Trip")
        // DatePicker months are 0-based, so this picks 9 February 2030, which is stored as month
        // 2.
        create.requireViewById<DatePicker>(R.id.DatePickerCreate).updateDate(2030, 1, 9)
        create.click(R.id.ButtonCreate)
        ok(create)
        assertEquals(listOf("New Year", "Trip"), Db.names())

        // Hands Main the create result; ButtonNext is then expected to step to the new event.
        shadowOf(main).receiveResult(Intent(main, CreateAnEvent::class.java), Activity.RESULT_OK, null)
        main.click(R.id.ButtonNext)
        assertEquals("Trip", main.text(R.id.TextViewTitle))
    }

    @Test
    fun namesMustHaveOneTo18Characters() {
        val create = Robolectric.buildActivity(CreateAnEvent::class.java).setup().get()
        val modify = Robolectric.buildActivity(ModifyEvents::class.java,
            Intent().putExtra("id", 1).putExtra("name", "New Year").putExtra("count", 1)).setup().get()
        // Runs the same three cases on both screens: an empty name, 19 characters, then 18
        // characters.
        for ((screen, name, save) in listOf(Triple(create, R.id.EditTextCreateName, R.id.ButtonCreate),
            Triple(modify, R.id.EditTextModifyName, R.id.ButtonModify1))) {
            screen.requireViewById<EditText>(name).setText("")
            screen.click(save)
            assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast())
            screen.requireViewById<EditText>(name).setText("x".repeat(19))
            screen.click(save)
            assertEquals("A name can have at most 18 characters.", ShadowToast.getTextOfLatestToast())
            // After both refusals the screen is still open.
            assertTrue(!screen.isFinishing)
            screen.requireViewById<EditText>(name).setText("x".repeat(18))
            screen.click(save)
            ok(screen)
        }
        // ModifyEvents renamed row 1 from "New Year" to 18 x's, and CreateAnEvent added another
        // row with the same name.
        assertEquals(listOf("x".repeat(18), "x".repeat(18)), Db.names())
    }

    @Test
    fun myEventsListsTheEventsAndTheirTotal() {
        Db.insert("Exam", 2029, 11, 3)
        val events = open(main(), R.id.Button3, MyEvents::class.java, 101)
        // The seeded "New Year" plus "Exam" make two.
        assertEquals("Total 2 events", events.text(R.id.TextViewMyEventsCount))
        val list = events.requireViewById<ListView>(R.id.listviewMyEvents)
        shadowOf(list).populateItems()
        // Row 1 is "Exam", added after the seeded event; its date is shown zero-padded.
        val row = list.getChildAt(1)
        assertEquals("\u25CF Exam", row.requireViewById<TextView>(R.id.TextViewMyEventP1).text.toString())
        assertEquals("Date: 2029.11.03", row.requireViewById<TextView>(R.id.TextViewMyEventP2).text.toString())
    }

    @Test
    fun modifyEventSavesAndTheListsReload() {
        val main = main()
        val events = open(main, R.id.Button3, MyEvents::class.java, 101)
        events.row(0)
        val started = shadowOf(events).nextStartedActivityForResult
        // Row 0 is the event Main opens on, and MyEvents passes 1 in the firstpage extra for it.
        assertEquals(1, started.intent.getIntExtra("firstpage", -1))
        val modify = Robolectric.buildActivity(ModifyEvents::class.java, started.intent).setup().get()
        assertEquals("New Year", modify.text(R.id.EditTextModifyName))
        modify.requireViewById<EditText>(R.id.EditTextModifyName).setText("Party")
        modify.click(R.id.ButtonModify1)
        ok(modify)
        assertEquals("'Party' is saved.", ShadowToast.getTextOfLatestToast())

        // MyEvents is expected to pass the OK result on to its own caller, after which Main shows
        // the new name.
        shadowOf(events).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(events).resultCode)
        shadowOf(main).receiveResult(Intent(main, MyEvents::class.java), Activity.RESULT_OK, null)
        assertEquals("Party", main.text(R.id.TextViewTitle))
    }

    @Test
    fun deleteKeepsOneEventAndMovesTheFirstPage() {
        fun modify(count: Int, firstpage: Int) = Robolectric.buildActivity(ModifyEvents::class.java,
            Intent().putExtra("id", 1).putExtra("name", "New Year").putExtra("year", 2027)
                .putExtra("month", 1).putExtra("day", 1).putExtra("count", count)
                .putExtra("firstpage", firstpage)).setup().get()

        // With count 1, delete is refused and the row stays.
        val last = modify(1, 1)
        last.click(R.id.ButtonModify2)
        assertEquals("At least one event must remain.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("New Year"), Db.names())

        val other = Db.insert("Other", 2028, 2, 2)
        // Deleting the event flagged firstpage 1 moves firstpage to the event that remains,
        // "Other".
        val first = modify(2, 1)
        first.click(R.id.ButtonModify2)
        ok(first)
        assertEquals("'New Year' is deleted.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Other"), Db.names())
        assertEquals(other, Db.firstPage())
        assertEquals("Other", main().text(R.id.TextViewTitle))

        // ButtonModify3 finishes the screen with RESULT_CANCELED.
        val cancel = modify(1, 0)
        cancel.click(R.id.ButtonModify3)
        assertTrue(cancel.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).resultCode)
    }

    @Test
    fun myEventsDeletesTheFirstPageTwice() {
        val (a, b) = listOf(Db.insert("A", 2028, 2, 2), Db.insert("B", 2029, 3, 3))
        val events = open(main(), R.id.Button3, MyEvents::class.java, 101)
        // Each round deletes row 0, which is the current first-page event: deleting "New Year"
        // moves firstpage to A, then deleting A moves it to B, so only B remains.
        for (next in listOf(a, b)) {
            events.row(0)
            val started = shadowOf(events).nextStartedActivityForResult
            assertEquals(1, started.intent.getIntExtra("firstpage", -1))
            Robolectric.buildActivity(ModifyEvents::class.java, started.intent).setup().get().click(R.id.ButtonModify2)
            assertEquals(next, Db.firstPage())
            shadowOf(events).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        assertEquals(listOf("B"), Db.names())
    }

    @Test
    fun firstPagePicksTheEventMainOpensOn() {
        val exam = Db.insert("Exam", 2029, 11, 3)
        val main = main()
        val first = open(main, R.id.Button1, FirstPage::class.java, 103)
        // Row 1 is "Exam", since rows follow insert order after "New Year".
        first.row(1)
        ok(first)
        assertEquals(exam, Db.firstPage())
        shadowOf(main).receiveResult(Intent(main, FirstPage::class.java), Activity.RESULT_OK, null)
        assertEquals("Exam", main.text(R.id.TextViewTitle))
    }

    @Test
    fun settingsPopupOpensAndCloses() {
        val main = main()
        main.click(R.id.Button4)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Popup_Settings::class.java.name, intent.component!!.className)
        // The popup is started once, with a plain startActivity rather than for a result.
        assertNull(shadowOf(main).nextStartedActivity)
        val popup = Robolectric.buildActivity(Popup_Settings::class.java, intent).setup().get()
        popup.click(R.id.ButtonSettingsClose)
        assertTrue(popup.isFinishing)
    }
}
