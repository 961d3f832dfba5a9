/*
 * Edits or deletes one stored event, which the calling screen passes in through intent extras.
 * loadData fills the name field and the date picker from those extras. The save button writes the
 * edited name and date back to the "myevents" row with that id. The delete button removes the row,
 * and if the event was the first page, points the "firstpage" row at another event. Both actions
 * end with RESULT_OK only when they succeed, so the caller knows to reload its data.
 */
package view.Ddaycounter.SangGeon.Cauly;

import Class.Ddaycounter.SangGeon.Cauly.Constants;
import Class.Ddaycounter.SangGeon.Cauly.MyDatabase;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

public class ModifyEvents extends Activity implements View.OnClickListener {

	/**
	 * id selects the "myevents" row to update or delete. count is the event total as passed by the
	 * caller, and deleteData checks it.
	 */
	int id, count;
	String name;
	/**
	 * True only when the "firstpage" extra equals 1; it decides whether deleting must also repoint
	 * the first page.
	 */
	boolean isFirstpage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifyevents);

		// 광고 붙일 부분 ↓
		initAdFit();

		setButtons();
		loadData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	private BannerAdView adView = null;
	private void initAdFit() {
		adView = findViewById(R.id.adview);
		adView.setAdListener(new AdListener() {
			@Override public void onAdLoaded() {}
			@Override public void onAdFailed(int errorCode) {}
			@Override public void onAdClicked() {}
		});

		adView.setClientId("YOUR_ADFIT_CLIENT_ID");
		adView.setVisibility(View.VISIBLE);
		adView.loadAd();
	}
	private void setButtons() {
		Button btn1 = findViewById(R.id.ButtonModify1);
		Button btn2 = findViewById(R.id.ButtonModify2);
		Button btn3 = findViewById(R.id.ButtonModify3);

		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
	}

	private void loadData() {
		EditText editTextName = findViewById(R.id.EditTextModifyName);

		Intent intent = getIntent();
		DatePicker datePicker = findViewById(R.id.DatePickerModify);
		// Each missing int extra falls back to 0.
		id = intent.getIntExtra("id", 0);
		int year = intent.getIntExtra("year", 0);
		int month = intent.getIntExtra("month", 0);
		int day = intent.getIntExtra("day", 0);
		name = intent.getStringExtra("name");
		count = intent.getIntExtra("count", 0);
		int in = intent.getIntExtra("firstpage", 0);

		if (in == 1) {
			isFirstpage = true;
		} else {
			isFirstpage = false;
		}

		editTextName.setText(name);
		// Months are stored 1-based but DatePicker months are 0-based, so a stored 3 (March)
		// becomes 2 here.
		datePicker.init(year, month - 1, day, null);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonModify1: // 수정 완료 버튼
			// On a failed check the activity stays open with no result set, so the user can
			// correct the input.
			if (saveData()) {
				setResult(RESULT_OK, null);
				finish();
			}
			break;
		case R.id.ButtonModify2: // 삭제 버튼
			if (deleteData()) {
				// The delete runs before chageFirstPage, so the row query there no longer sees the
				// removed event and cannot pick it.
				if (isFirstpage) {
					chageFirstPage();
				}
				setResult(RESULT_OK, null);
				finish();
			}
			break;
		case R.id.ButtonModify3:
			finish();
			break;
		}
	}

	/**
	 * Takes only the first row the "myevents" query returns (the loop breaks at once) and copies
	 * its name, date and id into the "firstpage" row with id 1. If the query returns no row, an
	 * empty name and zeros are written.
	 */
	private void chageFirstPage() {
		int[] value = new int[4];
		String name = "";
		MyDatabase myDatabase = new MyDatabase(this);
		SQLiteDatabase db = myDatabase.getReadableDatabase();
		Cursor c = db.query("myevents", Constants.MYEAEVENTCOL,
				null, null, null, null, null);
		while (c.moveToNext()) {
			name = c.getString(1);
			value[0] = c.getInt(0);
			value[1] = c.getInt(2);
			value[2] = c.getInt(3);
			value[3] = c.getInt(4);
			break;
		}
		c.close();
		db.close();

		myDatabase = new MyDatabase(this);
		db = myDatabase.getWritableDatabase();
		ContentValues values;
		values = new ContentValues();
		values.put("eventname", name); // 유저가 정한 이벤트 이름
		values.put("eventyear", value[1]); // 유저가 정한 년도
		values.put("eventmonth", value[2]); // 유저가 정한 달
		values.put("eventday", value[3]); // 유저가 정한 일
		values.put("realid", value[0]); // 이벤트 id
		db.update("firstpage", values, "id = 1", null);
		db.close();

	}

	private boolean deleteData() {
		// A count of 1 or less refuses the delete, shows a toast and returns false, so at least
		// one event remains.
		if (count <= 1) {
			Toast.makeText(this,
					getResources().getText(R.string.modifyevent_sorry).toString(),
					Toast.LENGTH_LONG).show();
			return false;
		}

		MyDatabase myDatabase = new MyDatabase(this);
		SQLiteDatabase db = myDatabase.getWritableDatabase();
		db.delete("myevents", "id = " + id, null);
		db.close();
		Toast.makeText(
				this,
				"'" + name + "' "
						+ getResources().getText(R.string.modifyevent_delete2).toString(),
				Toast.LENGTH_LONG).show();
		return true;
	}

	private boolean saveData() {
		EditText editTextName = findViewById(R.id.EditTextModifyName);
		String name = editTextName.getText().toString();

		// Names that are empty or longer than 18 characters are rejected with a toast; for
		// example, a 19-character name returns false before any database write.
		if(name.equals("")){
			Toast.makeText(this, getResources().getText(R.string.create_toast1).toString(), Toast.LENGTH_LONG).show();
			return false;
		}
		if(name.length() > 18){
			Toast.makeText(this, getResources().getText(R.string.create_toast2).toString(), Toast.LENGTH_LONG).show();
			return false;
		}
		
		
		DatePicker datePicker = findViewById(R.id.DatePickerModify);
		int year = datePicker.getYear();
		// Adds 1 to turn the picker's 0-based month back into the stored 1-based month.
		int month = datePicker.getMonth() + 1;
		int day = datePicker.getDayOfMonth();

		MyDatabase myDatabase = new MyDatabase(this);
		SQLiteDatabase db = myDatabase.getWritableDatabase();
		ContentValues values;
		values = new ContentValues();
		values.put("eventname", name); // 유저가 정한 이벤트 이름
		values.put("eventyear", year); // 유저가 정한 년도
		values.put("eventmonth", month); // 유저가 정한 달
		values.put("eventday", day); // 유저가 정한 일
		// Only the name and date columns change; the row keeps its id, so a firstpage entry that
		// refers to it still matches.
		db.update("myevents", values, "id = " + id, null);
		db.close();
		
		Toast.makeText(
				this,
				"'" + name + "' "
						+ getResources().getText(R.string.modifyevent_save2).toString(),
				Toast.LENGTH_LONG).show();
		return true;
	}

}
