/*
 * Reads the typed name and the picker date when the create button is tapped, checks the name, and
 * inserts a new myevents row through MyDatabase. On success it reports RESULT_OK and finishes, and
 * the caller treats that as its cue to reload. If the name is refused, a toast is shown and the
 * form stays open with the user's input.
 */
package view.Ddaycounter.SangGeon.Cauly;

import Class.Ddaycounter.SangGeon.Cauly.MyDatabase;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Takes a name and a date and stores them as a new event, with the name checks ModifyEvents uses.
 */
public class CreateAnEvent extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createanevent);
		Button btn = findViewById(R.id.ButtonCreate);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only a true return closes the screen, so a refused name leaves the user on the form.
		if (saveData()) {
			setResult(RESULT_OK, null);
			finish();
		}
	}

	private boolean saveData() {
		EditText editTextName = findViewById(R.id.EditTextCreateName);
		String name = editTextName.getText().toString();

		// An empty name and a name over 18 characters are both refused before the database is
		// opened, so nothing is written for them; exactly 18 characters passes.
		if (name.equals("")) {
			Toast.makeText(this, getResources().getText(R.string.create_toast1).toString(), Toast.LENGTH_LONG).show();
			return false;
		}
		if (name.length() > 18) {
			Toast.makeText(this, getResources().getText(R.string.create_toast2).toString(), Toast.LENGTH_LONG).show();
			return false;
		}

		DatePicker datePicker = findViewById(R.id.DatePickerCreate);
		MyDatabase myDatabase = new MyDatabase(this);
		SQLiteDatabase db = myDatabase.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("eventname", name);
		values.put("eventyear", datePicker.getYear());
		// DatePicker months run 0 to 11, but rows store 1 to 12, so picking February (1) stores 2.
		values.put("eventmonth", datePicker.getMonth() + 1);
		values.put("eventday", datePicker.getDayOfMonth());
		db.insert("myevents", null, values);
		db.close();
		return true;
	}
}
