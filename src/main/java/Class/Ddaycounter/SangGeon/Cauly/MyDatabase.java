package Class.Ddaycounter.SangGeon.Cauly;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * The events (myevents) and the event Main opens on (firstpage, row id 1).
 */
public class MyDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "ddaycounter.db";
	/**
	 * onCreate runs only when the file does not exist. Raising this calls onUpgrade on existing
	 * installs instead.
	 */
	private static final int DB_VERSION = 1;

	public MyDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE myevents (id INTEGER PRIMARY KEY AUTOINCREMENT, eventname TEXT, "
				+ "eventyear INTEGER, eventmonth INTEGER, eventday INTEGER)");
		db.execSQL("CREATE TABLE firstpage (id INTEGER PRIMARY KEY AUTOINCREMENT, eventname TEXT, "
				+ "eventyear INTEGER, eventmonth INTEGER, eventday INTEGER, realid INTEGER)");

		// The screens need one event and firstpage row 1 pointing at it: ModifyEvents updates
		// "id = 1" and refuses to delete the last event.
		ContentValues values = new ContentValues();
		values.put("eventname", "New Year");
		// The seeded event is January 1 of next year, so it always lies in the future.
		values.put("eventyear", Calendar.getInstance().get(Calendar.YEAR) + 1);
		values.put("eventmonth", 1);
		values.put("eventday", 1);
		long id = db.insert("myevents", null, values);
		// Reuses the same values plus realid, so firstpage row 1 copies the event and points at
		// its myevents id.
		values.put("realid", id);
		// This is the first row of an empty AUTOINCREMENT table, so it gets id 1.
		db.insert("firstpage", null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
