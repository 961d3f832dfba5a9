package view.Ddaycounter.SangGeon.Cauly;

import Class.Ddaycounter.SangGeon.Cauly.Constants;
import Class.Ddaycounter.SangGeon.Cauly.Data;
import Class.Ddaycounter.SangGeon.Cauly.MyDatabase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyCloseAdListener;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity implements View.OnClickListener, CaulyCloseAdListener {

	private static final String APP_CODE = "YOUR_CAULY_APP_CODE"; // TODO : 클로즈업 광고 app code 입력

	private final Handler handler = new Handler(); // 타이머 사용을 위한 핸들러
	private TimerTask second; // 타이머
	private Timer timer;

	private TextView TvTime; // 메인 '남은시간' 텍스트뷰
	private TextView TvDays; // 메인 '남은일수' 텍스트뷰
	private TextView TvText; // 메인 '남은일들...' 텍스트뷰
	private TextView TvFrom; // 메인 'from...' 텍스트뷰
	private int rHour, rDay, rMin, rSec; // 남은 날짜, 시간, 분, 초 표시위껀데... 필요한가?
	private String rText; // '남은일들' 텍스트 (남아습니다, 지났습니다 용도)

	// 저장할 정보들 ↓
	private ArrayList<Data> listValue;	// ArrayList 선언
	private int firstPageIdInData;		// 첫 페이지 관련

	private int currentPageInArray; 	// 이번 페이지 , 이전페이지(PREV) 이후페이지(NEXT)를 정할 때 필요한 변수
	private int firstPageInArray; 		// 마지막 이동 한 페이지 기억 변수

	private String CurrentPageName;		// 현재 페이지의 행사이름			| DB에 저장
	private int CurrentPageYear;		// 현재 페이지의 행사년도			| DB에 저장
	private int CurrentPageMonth;		// 현재 페이지의 행사월				| DB에 저장
	private int CurrnetPageDay;			// 현재 페이지의 행사일				| DB에 저장
	private int CurrentPageID;			

	private Calendar today;

	boolean isShow = false;
	Button btnNext, btnPrev; // 클릭시 보이는 Next, Prev 버튼


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		initAdFit(); // 배너광고 초기화

		CaulyAdInfo adInfo = new CaulyAdInfoBuilder(APP_CODE).build(); // 클로즈업 광고 객체생성
		mCloseAd = new CaulyCloseAd(); // 클로즈업 광고 객체생성
		mCloseAd.setAdInfo(adInfo); // 클로즈업 광고 설정
		mCloseAd.setCloseAdListener(this); // 클로즈업 광고 리스너 설정

		setTextView(); // 텍스트뷰 세팅
		setButtons(); // 버튼들 세팅
		
		// Order matters: the list must be loaded and the first-page id read before
		// getFirstDataFromArray matches them, and setTitle needs CurrentPageName to be set.
		getDataFromDB(); 	// DB에서 정보를 받아와 ArrayList에 저장 
		getFirstPageFromDB();
		getFirstDataFromArray();
		setTitle(); 		// ArrayList에 저장된 값에서 현재페이지 정보를 뽑아와 타이틀 설정
		timerStart(); 		// 타이머 시작
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		if (mCloseAd != null)
			mCloseAd.resume(this);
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
		timer.cancel();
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

	private void setTextView() { // TextView 변수 초기화
		TvTime = findViewById(R.id.TextViewTimeRemain);
		TvDays = findViewById(R.id.TextViewDayRemain);
		TvText = findViewById(R.id.TextViewTextRemain);
		TvFrom = findViewById(R.id.TextViewFromRemain);
	}

	private void setTitle() { // 타이틀 설정
		TextView textViewTitle = findViewById(R.id.TextViewTitle);
		textViewTitle.setText(CurrentPageName);
	}

	/**
	 * Finds the list entry whose id matches the stored first-page id. If none matches, the
	 * current-page fields keep their earlier values, which are zeros on first launch.
	 */
	private void getFirstDataFromArray() { // 처음 행사를 고려해 현재페이지, 저장용 페이지, DB에서 값 받아와 저장
		for (int i = 0; i < listValue.size(); i++) {
			if (firstPageIdInData == listValue.get(i).getId()) {
				CurrentPageName = listValue.get(i).getName();
				CurrentPageYear = listValue.get(i).getYear();
				CurrentPageMonth = listValue.get(i).getMonth();
				CurrnetPageDay = listValue.get(i).getDay();
				CurrentPageID = listValue.get(i).getId();
				currentPageInArray = i;
				firstPageInArray = i;
				break; 
			}
		}
	}

	private void getFirstPageFromDB() { // 첫 페이지로 지정된 행사의 id를 DB에서 읽어옴
		MyDatabase myDatabase = new MyDatabase(this);
		SQLiteDatabase db = myDatabase.getReadableDatabase();
		Cursor c = db.query("firstpage", Constants.FIRSTPAGECOL,
				null, null, null, null, null);
		// If the firstpage table has more than one row, the last row read wins.
		while (c.moveToNext()) {
			firstPageIdInData = c.getInt(0);
		}
		c.close();
		db.close();
	}

	private void getDataFromDB() { // DB로 부터 이벤트 정보들을 가져옴.
		listValue = new ArrayList<Data>(); // 값들을 저장할 리스트. id, name, year, month, day의 pack
		MyDatabase myDatabase = new MyDatabase(this);
		SQLiteDatabase db = myDatabase.getReadableDatabase();
		Cursor c = db.query("myevents", Constants.MYEAEVENTCOL, null, null, null, null, null);
		// Column order follows Constants.MYEAEVENTCOL: index 0 is id, 1 is name, and 2 to 4 are
		// year, month and day.
		while (c.moveToNext()) {
			int[] value = new int[4]; // int 형 ArrayList
			String name; // 이벤트 이름 : 변수 String name

			name = c.getString(1); // String 값 추가
			value[0] = c.getInt(0);
			value[1] = c.getInt(2);
			value[2] = c.getInt(3);
			value[3] = c.getInt(4);
			listValue.add(new Data(value[0], name, value[1], value[2], value[3])); // data class 에 저장
		}
		c.close();
		db.close();
	}

	private void chagetime() {
		String Days = "";
		String hour = "";
		String mi = "";
		String sec = "";

		if (rDay == 1) {
			Days = rDay + " " + getResources().getText(R.string.main_day).toString();
		} else {
			Days = rDay + " " + getResources().getText(R.string.main_days).toString();
		}

		if (rSec < 10) {
			sec = "0" + rSec;
		} else {
			sec = "" + rSec;
		}

		if (rMin < 10) {
			mi = "0" + rMin;
		} else {
			mi = "" + rMin;
		}

		if (rHour < 10) {
			hour = "0" + rHour;
		} else {
			hour = "" + rHour;
		}

		TvDays.setText(Days);
		TvTime.setText(hour + ":" + mi + ":" + sec);	
		TvText.setText(rText);

		String month ="";
		String day	 ="";
		// A leading "0" is added so months and days print with two digits, for example 2024.03.07.
		if(CurrentPageMonth < 10){
			month = "0";
		}
		if(CurrnetPageDay < 10){
			day = "0";
		}		
		
		// Only these four rText values set the 'from' line. rText comes from string resources, so
		// if those text values change, TvFrom silently stops updating.
		if(rText.equals("Remain..."))
			TvFrom.setText("- Until "+CurrentPageYear + "." + month + CurrentPageMonth + "." + day	+ CurrnetPageDay + " -");
		else if(rText.equals("Pass..."))
			TvFrom.setText("- Since "+CurrentPageYear + "." + month + CurrentPageMonth + "." + day	+ CurrnetPageDay + " -");
		else if(rText.equals("남았습니다."))
			TvFrom.setText("- "+CurrentPageYear + "." + month + CurrentPageMonth + "." + day	+ CurrnetPageDay + " 까지 -");
		else if(rText.equals("지났습니다."))
			TvFrom.setText("- "+CurrentPageYear + "." + month + CurrentPageMonth + "." + day	+ CurrnetPageDay + " 부터 -");
	}

	private void timerStart() { // 타이머 for 문
		second = new TimerTask() {
			public void run() {
				Update();
			}
		};

		timer = new Timer();
		// Fires right away, then every 1000 ms. onDestroy cancels the timer.
		timer.schedule(second, 0, 1000);
	}

	/**
	 * The timer runs on its own thread, so the view work is posted to the main-thread handler,
	 * which owns the TextViews.
	 */
	protected void Update() { // 타이머가 해야하는 일 1초마다
		Runnable updater = new Runnable() {
			public void run() {
				// today is refreshed on every tick before getDate reads it. getDate must run
				// before chagetime, because chagetime uses rText.
				today = Calendar.getInstance(); // 현재 시각을 가져오고
				getDate(); // 현재시각을 기준으로 남은시간 재계산
				chagetime(); // 재계산 된 시간정보를 텍스트뷰에 표시
			}
		};
		handler.post(updater);
	}

	private void getDate() {
		Calendar ddday = Calendar.getInstance();
		ddday.set(CurrentPageYear, CurrentPageMonth - 1, CurrnetPageDay, 0, 0, 0); // 행사일 자정 기준
		// Seconds between now and midnight of the event day, in that order, so a future event
		// gives a positive count. The month is stored as 1 to 12 and Calendar counts from 0, hence
		// the minus one.
		long dday = (ddday.getTimeInMillis() - today.getTimeInMillis()) / 1000;
		// A past event gives a negative count. The gap is then taken the other way round, so the
		// fields below are never negative and only rText tells past from future.
		if (dday < 0) {
			dday = (today.getTimeInMillis() - ddday.getTimeInMillis()) / 1000;
			rText = getResources().getText(R.string.main_pass).toString(); // 현재 시간이 이벤트 날짜보다 뒤인 경우 '지났습니다' 표시
		} else {
			rText = getResources().getText(R.string.main_remain).toString(); // 현재 시간이 이벤트 날짜보다 앞인 경우 '남았습니다' 표시
		}
		// Worked example: dday = 90061 gives rDay 1, rHour 1, rMin 1 and rSec 1. Minutes and
		// seconds are taken from the remainder after whole hours, not after whole days.
		rDay = (int) (dday / 60 / 60 / 24);
		rHour = (int) ((dday / 3600) % 24);
		rMin = (int) ((dday - (dday / 3600) * 3600) / 60);
		// rSec uses rMin, which was set on the line above, so these two lines must keep their
		// order.
		rSec = (int) ((dday - (rMin * 60) - (dday / 3600) * 3600));

	}

	private void setButtons() {
		Button btn1 = findViewById(R.id.Button1);	// 첫페이지 변경
		Button btn2 = findViewById(R.id.Button2);	// 행사 추가
		Button btn3 = findViewById(R.id.Button3);	// 행사 수정, 삭제
		Button btn4 = findViewById(R.id.Button4);	// 설정
		btnPrev = findViewById(R.id.ButtonPrev);	// Prev 버튼
		btnNext = findViewById(R.id.ButtonNext);	// Next 버튼
		// The Prev and Next buttons start hidden and are toggled by tapping the layout.
		btnNext.setVisibility(View.GONE);
		btnPrev.setVisibility(View.GONE);
		RelativeLayout layout = findViewById(R.id.RalativeLayoutBtn); // 레이아웃 버튼

		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) { // OnClickListener 를 사용한 버튼동작 내용
		Intent intent = null; // 인텐트 변수 초기화
		switch (v.getId()) { 

		//---------------------------------------- BUTTONS ------------------------------------------------------------------------------------

		case R.id.Button1: // First Page
			intent = new Intent(this, FirstPage.class); // 첫페이지 설정 액티비티
			startActivityForResult(intent, 103); // 액티비티 실행
			break;

		case R.id.Button2: // Crate An Event	
			intent = new Intent(this, CreateAnEvent.class); // 이벤트 생성 액티비티 실행
			startActivityForResult(intent, 100); // 액티비티 실행
			break;

		case R.id.Button3: // My Event 
			intent = new Intent(this, MyEvents.class); // 수정페이지 액티비티 실행
			intent.putExtra("firstpageid", firstPageIdInData); // 첫페이지 데이터값 전송
			startActivityForResult(intent, 101); // 액티비티 실행
			break;

		case R.id.Button4: // Settings
			intent = new Intent(this, Popup_Settings.class); // 설정 액티비티 실행
			startActivity(intent); // 액티비티 실행
			break;

			//------------------------------------------------------------------------------------------------------------------------

		case R.id.RalativeLayoutBtn: // 화면을 클릭했을 때 버튼들이 보이는 내용
			if (isShow) {
				btnNext.setVisibility(View.GONE);
				btnPrev.setVisibility(View.GONE);
				isShow = false;
			} else {
				btnNext.setVisibility(View.VISIBLE);
				btnPrev.setVisibility(View.VISIBLE);
				isShow = true;
			}

			break;

			//---------------------------------------- NEXTPREV ------------------------------------------------------------------------------------
		case R.id.ButtonNext: // Next Button
			// Wraps from the last entry back to index 0. With no events there is nothing to step to.
			if (listValue.isEmpty()) break;
			currentPageInArray++;
			if (currentPageInArray == listValue.size()) {	// NEXT 를 눌렀을 때 마지막까지 넘어간경우 맨 첫페이지로 넘어가도록
				currentPageInArray = 0;
			}

			CurrentPageID = listValue.get(currentPageInArray).getId();
			CurrentPageName = listValue.get(currentPageInArray).getName();
			CurrentPageYear = listValue.get(currentPageInArray).getYear();
			CurrentPageMonth = listValue.get(currentPageInArray).getMonth();
			CurrnetPageDay = listValue.get(currentPageInArray).getDay();
			setTitle();
			break;

		case R.id.ButtonPrev: // Prev Button
			// Wraps from index 0 to the last entry.
			if (listValue.isEmpty()) break;
			currentPageInArray--;
			if (currentPageInArray < 0) {
				currentPageInArray = listValue.size() - 1;
			}

			CurrentPageID = listValue.get(currentPageInArray).getId();
			CurrentPageName = listValue.get(currentPageInArray).getName();
			CurrentPageYear = listValue.get(currentPageInArray).getYear();
			CurrentPageMonth = listValue.get(currentPageInArray).getMonth();
			CurrnetPageDay = listValue.get(currentPageInArray).getDay();
			setTitle();
			break;

		}
				//------------------------------------------------------------------------------------------------------------------------
	}

	@Override		// 이벤트 생성과 이벤트 수정, 첫페이지 설정 후 돌아와서 할 것들
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 액티비티가 끝나고 돌아올 때 실행하는 함수
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code reloads the whole list and resets the current page to the first page,
		// so a page reached with Prev or Next is lost.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) { // CreateAnEvent 가 끝나면
				getDataFromDB(); 	// DB에서 다시 값들을 받아옴
				getFirstPageFromDB();
				getFirstDataFromArray();
				setTitle(); 		// 타이틀을 설정
			} else if (requestCode == 101) { // Myevents가 끝나면
				getDataFromDB();
				getFirstPageFromDB();
				getFirstDataFromArray();
				setTitle();
			} else if (requestCode == 103) { // 첫페이지 들어갔다 오면
				getDataFromDB();
				getFirstPageFromDB();
				getFirstDataFromArray();
				setTitle();
			} else if (requestCode == 104) { // Myevents 의 수정페이지가 끝나면
				getDataFromDB();
				getFirstPageFromDB();
				getFirstDataFromArray();
				setTitle();
			}
		}
	}

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/********************************************************************
	 * 클로즈업 광고 팝업 관련
	 *********************************************************************/
	CaulyCloseAd mCloseAd;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the close-up ad module has loaded, it is shown on back; otherwise a plain
			// confirm dialog is shown. Back is always consumed.
			if (mCloseAd.isModuleLoaded()) // 클로즈업 광고 pool이 도착하지 않았으면 default 종료 팝업 표시
			{	
				mCloseAd.show(this);
			} else {
				showDefaultClosePopup();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showDefaultClosePopup() {
		new AlertDialog.Builder(this).setTitle("").setMessage("종료 하시겠습니까?")
		.setPositiveButton("예", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				exit();
			}
		}).setNegativeButton("아니요", null).show();
	}

	// 클로즈업 광고 callback methods
	@Override
	public void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeable) { }

	@Override
	public void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMsg) { }

	@Override
	public void onLeaveCloseAd(CaulyCloseAd ad) { }

	@Override
	public void onClickCloseAd(CaulyCloseAd ad) { }

	@Override
	public void onReceiveCloseAd(CaulyCloseAd ad, boolean isChargeableAd) { }

	@Override
	public void onLeftClicked(CaulyCloseAd ad) { }

	/**
	 * The right button of the close ad ends the activity.
	 */
	@Override
	public void onRightClicked(CaulyCloseAd ad) {
		finish();
	}


	private void exit() {
		finish();
		// finish alone would leave the process running, so the process is killed as well.
		System.exit(0);
	}
	/********************************************************************/


}
