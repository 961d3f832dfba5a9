/*
 * Test helper that reads and writes the app's tables through MyDatabase on the Robolectric
 * application, opening and closing the database on each call. insert returns the new myevents row
 * id. firstPage and setFirstPage touch only firstpage row 1, the row MyDatabase.onCreate seeds.
 */
package view.Ddaycounter.SangGeon.Cauly

import Class.Ddaycounter.SangGeon.Cauly.MyDatabase
import android.content.ContentValues
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

// Test data through the app's own database.
object Db {
    private fun helper() = MyDatabase(RuntimeEnvironment.getApplication())

    /**
     * Returns the row id from insert, narrowed to Int; -1 means the insert failed.
     */
    fun insert(name: String, y: Int, m: Int, d: Int): Int = helper().writableDatabase.use {
        it.insert("myevents", null, ContentValues().apply {
            put("eventname", name); put("eventyear", y); put("eventmonth", m); put("eventday", d)
        }).toInt()
    }

    // An event `days` from today (negative: in the past).
    fun insertIn(name: String, days: Int): Int {
        // Calendar rolls the month and year, so -1 on the 1st lands on the last day of the
        // previous month; MONTH is 0-based, hence the + 1.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        return insert(name, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    fun deleteAll() = helper().writableDatabase.use { it.delete("myevents", null, null) }

    fun setFirstPage(id: Int) = helper().writableDatabase.use {
        // Changes only realid, so the name and date copied into that row stay as they were.
        it.update("firstpage", ContentValues().apply { put("realid", id) }, "id = 1", null)
    }

    /**
     * moveToFirst is not checked, so getInt throws if row 1 is missing.
     */
    fun firstPage(): Int = helper().readableDatabase.use { db ->
        db.rawQuery("SELECT realid FROM firstpage WHERE id = 1", null).use { it.moveToFirst(); it.getInt(0) }
    }

    fun names(): List<String> = helper().readableDatabase.use { db ->
        db.rawQuery("SELECT eventname FROM myevents ORDER BY id", null).use {
            // Reads rows in id order until moveToNext returns false.
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }
    }
}
