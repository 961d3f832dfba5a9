/*
 * Lists the saved events from the local SQLite database in a ListView, with a count line and a
 * banner ad, and opens the edit screen for a tapped event. onCreate sets up the click handler,
 * loads every row of the events table into listValue, then builds the adapter; the handler and the
 * adapter both read that shared list. When the edit screen returns OK, the events and the
 * first-page id are reloaded, the adapter is rebuilt, and this screen reports OK to the screen
 * that started it.
 */
package view.Ddaycounter.SangGeon.Cauly;

import Class.Ddaycounter.SangGeon.Cauly.Constants;
import Class.Ddaycounter.SangGeon.Cauly.Data;
import Class.Ddaycounter.SangGeon.Cauly.MyDatabase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import java.util.ArrayList;

public class MyEvents extends Activity {

	private ArrayList<Data> listValue;
	private ListView list;
	private BannerAdView adView = null;
	/**
	 * Starts from the launch extra, or 0 if that extra is absent, and is replaced by the stored
	 * value after an edit returns.
	 */
	private int firstpageid;


	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myevents);
		initAdFit();
		Intent intent = getIntent();
		firstpageid = intent.getIntExtra("firstpageid",0);
		// setList must run before makeList, which puts the adapter on the list found there. The
		// click handler reads listValue only when tapped, so it sees whichever list was loaded
		// last.
		setList();
		getDataFromDB();
		makeList();
	}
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
			// Cleared so the null checks in onResume and onPause skip the destroyed view.
			adView = null;
		}
	}

	private void initAdFit() {
		adView = findViewById(R.id.adview);
		// 배너 광고 수신 이벤트 등록
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// 배너 광고가 성공적으로 수신된 경우
			}
			@Override
			public void onAdFailed(int errorCode) {
				// 배너 광고가 실패적으로 수신된 경우
			}
			@Override
			public void onAdClicked() {
				// 배너 광고 클릭 이벤트 처리
			
			}
		});
		adView.setClientId("ADFIT_CLIENT_ID_PLACEHOLDER"); // AdFit 웹사이트에 등록된 클라이언트 아이디로 교체되어야 합니다.
		adView.setVisibility(View.VISIBLE);
		adView.loadAd();
	}
	


	private void makeList() {
		DataAdapter adapter = new DataAdapter(this,R.layout.myevents_p,listValue);
		list.setAdapter(adapter);
		TextView MyEventstipText = findViewById(R.id.TextViewMyEventsCount);
		// Example: with three events the text is first_total1, then " 3 ", then first_total2.
		MyEventstipText.setText(getResources().getText(R.string.first_total1).toString()+" "+listValue.size()+" "+getResources().getText(R.string.first_total2).toString());
	}


	public class DataAdapter extends ArrayAdapter<Data> {
		private ArrayList<Data> items;
		public DataAdapter(Context context, int layout, ArrayList<Data> data){
			super(context,layout,data);
			items = data;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated only when the ListView offers no recycled view; otherwise the
			// recycled row's texts are overwritten.
			if(v == null){
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.myevents_p,null);
			}
			// items is the same list makeList passed in, so position indexes listValue directly.
			Data p = items.get(position);
			if(p!=null){
				TextView TextViewMyEventP1 = v.findViewById(R.id.TextViewMyEventP1);
				TextView TextViewMyEventP2 = v.findViewById(R.id.TextViewMyEventP2);
				
				TextViewMyEventP1.setText("\u25CF "+p.getName());
				TextViewMyEventP2.setText(getResources().getText(R.string.first_date).toString()+" "+p.getDate());
			}
			return v;
		}
	}

	private void getDataFromDB(){
		listValue = new ArrayList<Data>(); 
		MyDatabase mydb = new MyDatabase(this);
		SQLiteDatabase dbR = mydb.getReadableDatabase();
		// With no selection or ordering, every row is read in the order the database returns it.
		// The column indices below follow the order of the projection array.
		Cursor c = dbR.query("myevents", Constants.MYEAEVENTCOL, null, null, null, null, null);
		while(c.moveToNext()){
			int[] data = new int[4];
			String name;
			
			data[0] = c.getInt(0); 
			name = c.getString(1);
			data[1] = c.getInt(2); 
			data[2] = c.getInt(3);
			data[3] = c.getInt(4);
			listValue.add(new Data(data[0],name,data[1],data[2],data[3]));
		}
		c.close();
		dbR.close();
	}

	// A delete on the edit screen may move the first page to another event.
	private void getFirstPageFromDB(){
		MyDatabase mydb = new MyDatabase(this);
		SQLiteDatabase dbR = mydb.getReadableDatabase();
		Cursor c = dbR.query("firstpage", Constants.FIRSTPAGECOL, null, null, null, null, null);
		// If the table holds several rows the last one wins; if it holds none, firstpageid keeps
		// its previous value.
		while(c.moveToNext()){
			firstpageid = c.getInt(0);
		}
		c.close();
		dbR.close();
	}

	private void setList() {
		list = findViewById(R.id.listviewMyEvents);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent (getApplicationContext(),ModifyEvents.class);
				i.putExtra("mode",102);
				i.putExtra("id",listValue.get(position).getId());
				i.putExtra("name",listValue.get(position).getName());
				i.putExtra("year",listValue.get(position).getYear());
				i.putExtra("month",listValue.get(position).getMonth());
				i.putExtra("day",listValue.get(position).getDay());
				// count is the total number of events, not this event's position.
				i.putExtra("count",listValue.size());
				// Tells the edit screen whether this event is the one shown on the first page,
				// matched by id against the extra received at launch, re-read after each edit.
				if(firstpageid==listValue.get(position).getId()) i.putExtra("firstpage",1);
				else i.putExtra("firstpage",0);
				startActivityForResult(i,102);
			}
		});
		
	}
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 102 matches the request code used in the click handler, so cancelled or other results
		// leave the list unchanged.
		if(resultCode==RESULT_OK && requestCode==102){
			getDataFromDB();
			getFirstPageFromDB();
			makeList();
			// Passes the change on to the screen that launched this one, with no data.
			setResult(RESULT_OK,null);
		}
	}
	
}
