/*
 * Loads every myevents row into Data objects and lists each name with a leading marker. When a row
 * is tapped, it copies that event's name, date and id into firstpage row 1 and returns RESULT_OK.
 * The tapped position indexes listValue directly, so the adapter's names must stay in the same
 * order as listValue.
 */
package view.Ddaycounter.SangGeon.Cauly;

import Class.Ddaycounter.SangGeon.Cauly.Constants;
import Class.Ddaycounter.SangGeon.Cauly.Data;
import Class.Ddaycounter.SangGeon.Cauly.MyDatabase;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the events; the tapped one becomes the event Main opens on (firstpage row id 1).
 */
public class FirstPage extends Activity {

	/**
	 * Holds the events in cursor order, and list positions map one to one onto it.
	 */
	private ArrayList<Data> listValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstpage);
		// Must run before the loop below, which reads listValue.
		getDataFromDB();

		ArrayList<String> names = new ArrayList<String>();
		for (Data d : listValue) {
			names.add("\u25CF " + d.getName());
		}
		ListView list = findViewById(R.id.listviewFirstPage);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				saveFirstPage(listValue.get(position));
				setResult(RESULT_OK, null);
				finish();
			}
		});
	}

	private void getDataFromDB() {
		listValue = new ArrayList<Data>();
		MyDatabase myDatabase = new MyDatabase(this);
		SQLiteDatabase db = myDatabase.getReadableDatabase();
		Cursor c = db.query("myevents", Constants.MYEAEVENTCOL, null, null, null, null, null);
		while (c.moveToNext()) {
			// Column positions follow Constants.MYEAEVENTCOL: 0 is id, 1 name, 2 year, 3 month and
			// 4 day.
			listValue.add(new Data(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4)));
		}
		c.close();
		db.close();
	}

	// The same columns ModifyEvents.chageFirstPage writes.
	private void saveFirstPage(Data data) {
		MyDatabase myDatabase = new MyDatabase(this);
		SQLiteDatabase db = myDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("eventname", data.getName());
		values.put("eventyear", data.getYear());
		values.put("eventmonth", data.getMonth());
		values.put("eventday", data.getDay());
		values.put("realid", data.getId());
		// Only row 1 is updated; MyDatabase.onCreate seeds that row, and if it were missing this
		// call would change nothing. realid keeps the myevents id, so later screens can find the
		// underlying event.
		db.update("firstpage", values, "id = 1", null);
		db.close();
	}
}
