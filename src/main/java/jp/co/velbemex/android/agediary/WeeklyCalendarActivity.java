/*
 * Shows one week per page inside a ViewFlipper and slides between weeks, building
 * WeeklyCalendarView pages on demand. onCreate sends the user to FirstChkActivity until the
 * first-run flag is set. Otherwise it picks an ad or ad-free layout and opens on a saved,
 * requested or current week. The activity registers itself as AnimationHelper's flip listener.
 * onNextFlip and onPreviewFlip reuse cached neighbour pages or add new ones, keeping at most five,
 * and point currentView at the target page. Each page's tag is read as a Calendar for its week,
 * and settings results, a changed character number or request code 1 either rebuild the flipper or
 * redraw days in currentView.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.util.AnimationHelper;
import jp.co.velbemex.android.agediary.util.LayoutParams;
import jp.co.velbemex.android.library.backup.util.LogWriter;
import jp.co.velbemex.android.agediary.util.OnFlipListener;
import jp.co.velbemex.android.agediary.util.ResultValueManager;
import jp.co.velbemex.android.agediary.util.SnapShot;
import jp.co.velbemex.android.agediary.util.ViewFlipper;
import jp.co.velbemex.android.agediary.view.WeeklyCalendarView;

public class WeeklyCalendarActivity extends AgeDiaryBaseActivity  implements OnFlipListener {

	/**
	 * Millisecond-precision pattern used as the screenshot file name, so repeated shares produce
	 * distinct files.
	 */
	private static final String  DATEFORMAT = "yyyyMMddHHmmssSSS";

	private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

	/**
	 * Built once when the class loads, from the storage path SnapShot reports at that moment.
	 */
	private static final String FOLDERPATH = SnapShot.getSdCardPath()+"/VELBEMEX/AGEDIARY/";

	private ResultValueManager retValueManager = new ResultValueManager();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// プログレス
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Records this view as the last calendar shown; onActivityResult writes the same value
		// again unless the result asks to finish.
		mainPrefs.edit().putString("last_calendar", "Weekly").commit();
		
		// Snapshot of the character number; onActivityResult compares the stored value against it
		// to detect a change.
		charNum = mainPrefs.getInt("CHARACTER_NO", 1);

		// 初期設定済フラグチェック
		if(!mainPrefs.getBoolean("isFirstChkFinished", false)){
			Intent intent = new Intent(WeeklyCalendarActivity.this, FirstChkActivity.class);
			startActivity(intent);
			// Finishing here skips all setup below, so the flipper and helper fields stay null for
			// this instance.
			finish();
		} else {

			context = this;
			inflater = LayoutInflater.from(context);

			View view = null;
			// A true license flag selects the layout without an ad; otherwise the ad view, if
			// present, is loaded.
			if (mainPrefs.getBoolean("license", false)) {
				view = inflater.inflate(R.layout.monthly_mainlayout, null);
			} else {
				view = inflater.inflate(R.layout.ad_mainlayout, null);
				
				AdView adView = (AdView)view.findViewById(R.id.ad);
				if (adView != null) {
					AdRequest adRequest = new AdRequest.Builder().build();
				    adView.loadAd(adRequest);					
				}
			}
			
			setContentView(view);

			weekChangeFlipper = (ViewFlipper)view.findViewById(R.id.monthChangeFlipper);


			// Start time priority: a nonzero saved current_time, then the selectDate extra, then
			// now. A value of 0 means unset at each step.
			long targetTime = getIntent().getLongExtra("selectDate", 0);
			if (savedInstanceState != null) {
				if (savedInstanceState.getLong("current_time") != 0) {
					targetTime = savedInstanceState.getLong("current_time");
				}
			}

			// 現在の日付表示
			Calendar calendar = Calendar.getInstance();
			// Shifts the current time by the zone's raw offset plus any DST offset, then reads it
			// in UTC. For example, at UTC+9 with no DST, 15:00 UTC becomes a UTC calendar reading
			// 00:00 on the next day.
			calendar.setTimeInMillis(calendar.getTimeInMillis() +
					calendar.getTimeZone().getRawOffset() + calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(UTC_TIMEZONE);
			// A requested time replaces the shifted clock value entirely, so the offset adjustment
			// above applies only to the default week.
			if (targetTime != 0) {
				calendar.setTimeInMillis(targetTime);
			}
			currentView = new WeeklyCalendarView(WeeklyCalendarActivity.this, 
					calendar.getTimeInMillis());

			weekChangeFlipper.addView(currentView);

			weekChangeAnimHelper = new AnimationHelper(weekChangeFlipper, 1);
			weekChangeAnimHelper.setFlipListener(this);

		}
	}

	public final void setOnTouchListener(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Every touch goes to the animation helper, whose return value tells Android
				// whether the event was consumed.
				boolean ret = weekChangeAnimHelper.flipWithAnimation(weekChangeFlipper.getCurrentView(), event, context);

				return ret;
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the displayed page's time so a recreated activity reopens on the same week through
		// the check in onCreate.
		outState.putLong("current_time", ((Calendar)weekChangeFlipper.getCurrentView().getTag()).getTimeInMillis());
	}

	private int charNum;

	private Context context;
	private LayoutInflater inflater;
	private ViewFlipper weekChangeFlipper;
	private WeeklyCalendarView currentView;
	private AnimationHelper weekChangeAnimHelper;

	public boolean onNextFlip() {
		Calendar calendar = (Calendar)weekChangeFlipper.getCurrentView().getTag();
		Calendar calendarTo = Calendar.getInstance();
		calendarTo.setTimeZone(UTC_TIMEZONE);
		calendarTo.setTimeInMillis(calendar.getTimeInMillis());
		// Adding one WEEK_OF_MONTH moves the date seven days forward in UTC.
		calendarTo.add(Calendar.WEEK_OF_MONTH, 1);
		// 最後のビューを表示中の場合
		if(weekChangeFlipper.getCurrentView().equals(
				weekChangeFlipper.getChildAt(weekChangeFlipper.getChildCount() -1))){
			currentView = new WeeklyCalendarView(WeeklyCalendarActivity.this, 
					calendarTo.getTimeInMillis());
			// With five pages already cached, the oldest on the left is dropped before appending,
			// keeping the count at five.
			if (weekChangeFlipper.getChildCount() > 4) {
				weekChangeFlipper.removeViewAt(0);
			}

			weekChangeFlipper.addView(currentView, weekChangeFlipper.getChildCount(), LayoutParams.F_F_PARAMS);

		}

		// currentView becomes the week to the right of the shown one, just built or cached.
		currentView = (WeeklyCalendarView)weekChangeFlipper.
				getChildAt(weekChangeFlipper.getDisplayedChild() + 1);

		return true; 
	}


	public final void moveToCurrentWeek() {

		// 現在の日付表示
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Truncates today's UTC date to midnight; Calendar.getInstance keeps the same instant, so
		// the fields are re-read in UTC after setTimeZone.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		moveWeek(calendar);

	}

	public final void moveWeek(Calendar calendar) {

		Calendar calendarNow = (Calendar)weekChangeFlipper.getCurrentView().getTag();

		// Compares the year and week-of-year fields of the shown page with the target. When both
		// match, the cached pages are left as they are.
		if(!((calendarNow.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
				&& (calendarNow.get(Calendar.WEEK_OF_YEAR) == calendar.get(Calendar.WEEK_OF_YEAR)) )){
			currentView = new WeeklyCalendarView(WeeklyCalendarActivity.this, 
					calendar.getTimeInMillis());

			// Animations are cleared so the jump replaces the page without sliding; nextFlip and
			// prevFlip set them again.
			weekChangeFlipper.setInAnimation(null);
			weekChangeFlipper.setOutAnimation(null);

			// Dropping all pages discards the neighbour cache, leaving only the target week.
			weekChangeFlipper.removeAllViews();
			weekChangeFlipper.addView(currentView, weekChangeFlipper.getChildCount(), LayoutParams.F_F_PARAMS);

			weekChangeFlipper.setDisplayedChild(0);

		}

		currentView = (WeeklyCalendarView)weekChangeFlipper.
				getChildAt(weekChangeFlipper.getChildCount() -1);
	}

	public boolean onPreviewFlip() {
		Calendar calendar = (Calendar)weekChangeFlipper.getCurrentView().getTag();
		Calendar calendarTo = Calendar.getInstance();
		calendarTo.setTimeZone(UTC_TIMEZONE);
		calendarTo.setTimeInMillis(calendar.getTimeInMillis());
		// Moves seven days back in UTC.
		calendarTo.add(Calendar.WEEK_OF_MONTH, -1);
		// Only when the first cached child is showing is a new page prepended at index 0. With
		// five pages already cached, the rightmost is removed first.
		if(weekChangeFlipper.getCurrentView().equals(weekChangeFlipper.getChildAt(0))){
			currentView = new WeeklyCalendarView(WeeklyCalendarActivity.this, 
					calendarTo.getTimeInMillis());

			if (weekChangeFlipper.getChildCount() > 4) {
				weekChangeFlipper.removeViewAt(weekChangeFlipper.getChildCount() - 1);
			}

			weekChangeFlipper.addView(currentView, 0, LayoutParams.F_F_PARAMS);
		}
		currentView = (WeeklyCalendarView)weekChangeFlipper.getChildAt(weekChangeFlipper.getDisplayedChild() - 1);

		return true;
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

		LogWriter.d("WeeklyCalendarActivity","onActivityResult AgeDiary requestCode->" + requestCode + " resultCode=" + resultCode + " data=" + data);

		super.onActivityResult(requestCode, resultCode, data);

		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		int newcharNum = mainPrefs.getInt("CHARACTER_NO",1);
		// A character change rebuilds the current week as a single page, whatever the result code,
		// and takes precedence over the branches below.
		if(newcharNum != charNum){
			charNum = newcharNum;
			Calendar calendarNow = (Calendar)weekChangeFlipper.getCurrentView().getTag();
			Calendar calendarTo = Calendar.getInstance();
			calendarTo.setTimeZone(UTC_TIMEZONE);
			calendarTo.setTimeInMillis(calendarNow.getTimeInMillis());
			currentView = new WeeklyCalendarView(context, 
					calendarTo.getTimeInMillis());

			weekChangeFlipper.removeAllViews();
			weekChangeFlipper.addView(currentView, 0, LayoutParams.F_F_PARAMS);
			weekChangeFlipper.setDisplayedChild(0);
		}else if(resultCode == RESULT_OK){	// 結果ＯＫ
			// Request code 3 is the view-settings screen started from the options menu, so the
			// week is rebuilt to pick up new settings.
			if (requestCode == 3) {
				Calendar calendarNow = (Calendar)weekChangeFlipper.getCurrentView().getTag();
				Calendar calendarTo = Calendar.getInstance();
				calendarTo.setTimeZone(UTC_TIMEZONE);
				calendarTo.setTimeInMillis(calendarNow.getTimeInMillis());
				currentView = new WeeklyCalendarView(context, 
						calendarTo.getTimeInMillis());

				weekChangeFlipper.removeAllViews();
				weekChangeFlipper.addView(currentView, 0, LayoutParams.F_F_PARAMS);
				weekChangeFlipper.setDisplayedChild(0);
			}
			else if(requestCode == 1){
				// A result for request 1 may carry the millis of changed days, and each is redrawn
				// in the current page.
				if(data != null && data.getLongArrayExtra("millis") != null){

					long[] millis = data.getLongArrayExtra("millis");

					if (millis != null) {
						for (int i = 0; i < millis.length; i++) {
							currentView.redrawCalendarView(millis[i]);
						}		
					}
					currentView.showTomorrowTargetText();
				}
				currentView.showTomorrowTargetText();
			}

		}

		// A true "finish" extra closes the calendar as well; otherwise the weekly view is recorded
		// again as last shown.
		if(data != null && data.getBooleanExtra("finish", false)){
			finish();
		}else{
			mainPrefs.edit().putString("last_calendar", "Weekly").commit();			
		}

	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		LogWriter.d("MonthlyCalendarActivity","onCreateOptionsMenu ageage");
		return true;    
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare. The icons are set by index, so they must follow
		// the order of the add calls above.
		menu.clear();
		menu.add(Menu.NONE,R.id.option_menu_viewsetting,0,getResources().getString(R.string.option_menu_viewsetting));
		menu.add(Menu.NONE, R.id.option_menu_version, Menu.NONE, getResources().getString(R.string.option_menu_version));
		menu.add(Menu.NONE, R.id.option_menu_share, Menu.NONE, getResources().getString(R.string.option_menu_share));
		menu.add(Menu.NONE, R.id.option_menu_finish, Menu.NONE, getResources().getString(R.string.option_menu_finish));
		menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.menu_button_refilset));
		menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.menu_button_version));
		menu.getItem(2).setIcon(getResources().getDrawable(R.drawable.menu_button_share));
		menu.getItem(3).setIcon(getResources().getDrawable(R.drawable.menu_button_quit));

		return true;    
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		Intent intent;
		switch(item.getItemId()){
		case R.id.option_menu_finish:
			ret = true;
			// 終了
			finish();
			break;
		case R.id.option_menu_share:
			ret = true;
			{
				// スクリーンショット
				SnapShot snapShot = new SnapShot();
				// Captures the window's decor view as image bytes for sharing.
				byte[] b = snapShot.Launch((Activity) context, getWindow().getDecorView());

				// 日時付のファイル名で写真データを保存
				Date date = new Date();
				DateFormat df = new SimpleDateFormat(DATEFORMAT);
				String filename = df.format(date);
				File file = new File(FOLDERPATH);
				if(!file.exists()){
					file.mkdirs();
				}
				filename = FOLDERPATH+filename+".jpg";
				try {
					// ファイル作成
					snapShot.writeDataFile(filename, b);
				} catch(Exception e) {
					e.printStackTrace();
					// If writing fails, the share is abandoned, but the item still counts as
					// handled.
					return true;
				}

				// The saved path is turned into a file URI and attached to an ACTION_SEND intent
				// for any app that accepts images.
				filename = "file://"+filename;
				// 保存したファイルを添付で送信する
				Intent intent2 = new Intent(Intent.ACTION_SEND);
				intent2.setType("image/jpg");
				intent2.putExtra(Intent.EXTRA_STREAM, Uri.parse(filename));
				startActivity(intent2);

			}
			break;
		case R.id.option_menu_version:
			ret = true;

			//バージョン画面表示
			intent = new Intent(this, VersionActivity.class);
			startActivity(intent);
			break;

		case R.id.option_menu_viewsetting:
			ret = true;

			intent = new Intent(this, FullPreferenceActivity.class);
			// Passes view_type 1 to the settings screen; its result returns under request code 3
			// and rebuilds the page.
			intent.putExtra("view_type", 1);
			startActivityForResult(intent, 3);
			break;

		default:
			break;
		}
		return ret;
	}


	/**
	 * Sets right-to-left slide animations, makes sure a next page exists, then advances the
	 * flipper to it.
	 */
	public void nextFlip() {
		weekChangeFlipper.setInAnimation(weekChangeAnimHelper.inFromRight);
		weekChangeFlipper.setOutAnimation(weekChangeAnimHelper.outToLeft);
		onNextFlip();
		weekChangeFlipper.showNext();
	}


	/**
	 * Mirrors nextFlip: left-to-right slides, prepares the previous page, then steps back to it.
	 */
	public void prevFlip() {
		weekChangeFlipper.setInAnimation(weekChangeAnimHelper.inFromLeft);
		weekChangeFlipper.setOutAnimation(weekChangeAnimHelper.outToRight);
		onPreviewFlip();
		weekChangeFlipper.showPrevious();
	}


}
