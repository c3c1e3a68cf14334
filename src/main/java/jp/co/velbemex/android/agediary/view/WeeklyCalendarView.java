/*
 * Builds and maintains a one-week diary calendar page. It works out the week's start from the base
 * time and the saved start-of-week day, inflates a per-character layout, and fills seven day tiles
 * from the holiday, colour and diary tables and from per-weekday colour preferences. The
 * constructor runs the whole build, so the header, footer and tiles are ready before
 * createCalendarViews attaches, measures and lays out the root and registers this view for the
 * activity's touches. Each tile root carries its UTC-midnight millis as a Long tag.
 * redrawCalendarView uses that tag to find and refresh one day, and the touch and long-click
 * listeners read it to open the day screen or the date dialog. Tap, swipe and long-press handling
 * share state through AnimationHelper.TouchStatus and through the selector view's tag, which holds
 * its normal background while pressed.
 */
package jp.co.velbemex.android.agediary.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.DailyCalendarActivity;
import jp.co.velbemex.android.agediary.DiaryListActivity;
import jp.co.velbemex.android.agediary.MonthlyCalendarActivity;
import jp.co.velbemex.android.agediary.R;
import jp.co.velbemex.android.agediary.SettingTargetActivity;
import jp.co.velbemex.android.agediary.WeeklyCalendarActivity;
import jp.co.velbemex.android.agediary.container.ColorData;
import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.agediary.database.DatabaseHelper;
import jp.co.velbemex.android.agediary.util.AnimationHelper;
import jp.co.velbemex.android.library.backup.util.LogWriter;

public class WeeklyCalendarView extends CalendarView {
    private static final String ELENOTE_PROVIDER = "jp.co.velbemex.android.elenote.calendar";
    
    /**
     * Inflated layout that every findViewById in this class searches; it becomes a child of this
     * view group only in createCalendarViews.
     */
    LinearLayout root;
    
    /**
     * Two Calendars from createWeeklyCalData: the week's first day at UTC midnight and the same
     * instant one week later. Every table query uses them as a half-open range [start, end).
     */
    private Calendar[] defaultCals;
    /** 曜日を格納している view のInt配列 **/
    private int[] wDateLayouts;
    
    /**
     * Set on ACTION_DOWN and cleared once a swipe is handled; on API 11 and later a horizontal
     * swipe flips pages only while it is set.
     */
    private boolean bTouchDown = false;
    
    /**
     * Local coordinates of the last ACTION_DOWN; the swipe direction compares the up event's X
     * against pre_x.
     */
    private float pre_x;
    private float pre_y;
    
    /**
     * One instance of each listener serves all seven selector frames; they tell tiles apart by
     * walking up to the tile root's tag.
     */
    private final WeeklyOnTouchListener weeklySelectorOnTouchListener = new WeeklyOnTouchListener();
    private final WeeklyOnLongClickListener weeklySelectorLongListener = new WeeklyOnLongClickListener();
    
    /**
     * Calendar.DAY_OF_WEEK value the week starts on, read from "start_week_1"; the default 1 is
     * Calendar.SUNDAY.
     */
    int startWeek; 
    /**
     * Full-size params for root. The constructor assigns them after init(), so nothing reached
     * from init may use them; createCalendarViews does.
     */
    final LayoutParams lp;

    public WeeklyCalendarView(Context context, long time) {
        super(context, time);
        // Must be read before init(), because createWeeklyCalData shifts the start date by it.
        startWeek = PreferenceManager.getDefaultSharedPreferences(context).getInt("start_week_1", 1);
        init();
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
    private void init() {
    	// Runs first: defaultCals bounds every query below, and the call also sets this view's tag
    	// to the week-start Calendar that the monthly button later reads.
    	defaultCals = createWeeklyCalData();
    	int charNum = pref.getInt("CHARACTER_NO", 1);
    	Resources res = mContext.getResources();
    	// Layout chosen per character; for example, CHARACTER_NO 2 resolves "weekly_2_calendar".
    	// It is inflated with no parent and stays detached until createCalendarViews.
    	int layoutid = res.getIdentifier("weekly_"+ charNum + "_calendar", "layout", mContext.getPackageName());
    	root = (LinearLayout)inflater.inflate(layoutid, null);
        wDateLayouts = calendarResources.getwDateLayouts();
        
        /** DBよりに祝日、色データ、ダイアリー情報を取得 **/
        DatabaseHelper dbHelper =	new DatabaseHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Holiday rows inside the week. Both bounds are moved back by the default zone's raw
        // offset (DST not included); with a +9h zone, for example, the range starts nine hours
        // before UTC midnight. Ordering by datetime lets the tile loop walk the rows in sequence.
        Cursor dateCursor = db.query("HolidayTable", null , "date >= " + 
        		(defaultCals[0].getTimeInMillis()-TimeZone.getDefault().getRawOffset()) + " and date <" +
        		(defaultCals[1].getTimeInMillis()-TimeZone.getDefault().getRawOffset())  ,
                null, null, null, "datetime");
        Time[] holidays = null;
        int[] onoff = null;
        // Index of the next unmatched holiday. It stays -1 when the query returns no rows, and -1
        // disables every holiday check in the tile loop.
        int nextIndex = -1;
        if (dateCursor != null) {
        		holidays = new Time[dateCursor.getCount()];
        		onoff = new int[dateCursor.getCount()];
        		int i = 0;
        		while (dateCursor.moveToNext()) {
        			// Parsed as UTC, so its month and monthDay compare directly with tileCal,
        			// which is also in UTC.
        			Time holiday = new Time("UTC");
        			String datetime = dateCursor.getString(dateCursor.getColumnIndex("datetime"));
        			holiday.parse3339(datetime);
        			holidays[i] = holiday;
        			nextIndex = 0;
        			onoff[i]= dateCursor.getInt(dateCursor.getColumnIndex("onoff"));
        			i++;
        		}
        		dateCursor.close();
        }
        
        //月カレンダー用にカレンダーの色データを取得 ×なのでWeeklyでもやる！(・ω・)ｐ
        Cursor colorCursor = db.query("CalendarColors", null , "date >= " + 
        		(defaultCals[0].getTimeInMillis()-TimeZone.getDefault().getRawOffset()) + 
        		" and date <" + (defaultCals[1].getTimeInMillis()-TimeZone.getDefault().getRawOffset()), null, null, null,
        		"date asc");
        // Colour rows use the same shifted bounds, sorted ascending by date, so the tile loop can
        // consume them with one forward-moving index.
        List<ColorData> colorList = new ArrayList<ColorData>();
        if (colorCursor != null) {
        	ColorData data;
        	while (colorCursor.moveToNext()) {
        		data = new ColorData();
        		data.setColor(colorCursor.getInt(colorCursor.getColumnIndex("color")));
        		Time time = new Time();
        		String datetime = colorCursor.getString(colorCursor.getColumnIndex("datetime"));
        		time.parse3339(datetime);
        		data.setDateTime(time);
        		data.setDate(colorCursor.getLong(colorCursor.getColumnIndex("date")));
        		colorList.add(data);
        	}
        	colorCursor.close();
        }
        
        //Setting画面から周毎の色情報を取得(weekColorsに設定あり、なしを突っ込む)
        HashMap<Integer,Integer> weekColors = new HashMap<Integer, Integer>();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Keys week_color_1_0 to week_color_1_6 map to DAY_OF_WEEK 1 to 7 (Sunday to Saturday). A
		// stored -1 means no colour, so that weekday gets no map entry.
		for (int i = 0; i < 7; i++) {
			if (pref.getInt("week_color_1_" + i, -1) != -1) {
				weekColors.put(i+1,pref.getInt("week_color_1_" + i, -1));
			}
		}
        
        // Both need root already inflated. The footer's monthly button reads the view tag that
        // createWeeklyCalData set above.
        createHeaderView();
        createFooterView();
        
        //各レイアウトのオブジェクト取得
        Calendar tileCal = (Calendar)defaultCals[0].clone();
        // Diary rows use the unshifted UTC bounds, ordered by currentTime. With the tiles also in
        // date order this works as a merge: the cursor advances only when a row's currentTime
        // equals a tile's millis exactly.
        Cursor cursor = db.query("DiaryTable", DiaryData.Column.columns , "currentTime>=" + 
        		defaultCals[0].getTimeInMillis() + " and currentTime <"+
        		defaultCals[1].getTimeInMillis(), null, null, null,"currentTime");
        boolean hasDiaryData = false;
        if (cursor != null) {
        	hasDiaryData = cursor.moveToNext();
        }
        // Per-character background for weekend and holiday tiles, such as "ca_2_dayoff".
        int dateBackgroundId = res.getIdentifier("ca_" + charNum + "_dayoff", "drawable", mContext.getPackageName());
        //色データ描画位置カウント用
        int colorIndex = 0;
        //月の変更点取得用
        int startMonth = -1;
        // One pass per day; tileCal moves forward one day at the end of each pass.
        for (int i = 0; i < 7; i++) {
        	ViewGroup rootTile = (ViewGroup)root.findViewById(wDateLayouts[i]);
        	//画面の各部品にハンドラやタグ、データを設定。データ未保持の場合は初期値セット
        	//選択枠クラス
        	rootTile.setTag(tileCal.getTimeInMillis());
        	FrameLayout selectorLayout = (FrameLayout)rootTile.findViewById(R.id.selector);
        	selectorLayout.setOnTouchListener(weeklySelectorOnTouchListener);
        	selectorLayout.setOnLongClickListener(weeklySelectorLongListener);
        	//日付用
        	TextView dateText = (TextView)rootTile.findViewById(R.id.date);
        	dateText.setText(tileCal.get(Calendar.DATE) + "");
        	//月タグ 月変更箇所のみ反映させる
        	if (startMonth != tileCal.get(Calendar.MONTH)) {
	        	// Only the first tile and the first tile of a new month get a month label. For a
	        	// week of Jan 29 to Feb 4, the first tile shows 1 and the Feb 1 tile shows 2.
	        	ImageView monthLabel = (ImageView)rootTile.findViewById(R.id.month_tag);
	        	startMonth = tileCal.get(Calendar.MONTH);
	        	monthLabel.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(startMonth + 1));
        	}
        	//曜日用
        	Integer wColor = weekColors.get(tileCal.get(Calendar.DAY_OF_WEEK));
        	// The weekday colour is applied first, so a date-specific CalendarColors colour set
        	// below overrides it.
        	if (wColor != null) {
        		selectorLayout.setBackgroundColor(wColor);
        	}
        	ImageView weekImage = (ImageView)rootTile.findViewById(R.id.week);
        	// DAY_OF_WEEK minus one gives an image index from 0 (Sunday) to 6 (Saturday).
        	weekImage.setImageDrawable(calendarResources.getWeekImages().getDrawable(tileCal.get(Calendar.DAY_OF_WEEK)-1));
        	//色データが残っていれば日付一致時に背景色を設定し，カウントを一つ進める。
        	if (colorList.size() != 0 && colorList.size() > colorIndex) {
	        	// Only the entry at colorIndex is compared; the index moves on only when that
	        	// entry's year, month and day equal this tile's date.
	        	ColorData colorData = colorList.get(colorIndex);

	        	if (colorData.getDateTime().year == tileCal.get(Calendar.YEAR) && 
	        			colorData.getDateTime().month == tileCal.get(Calendar.MONTH) && 
	        			colorData.getDateTime().monthDay == tileCal.get(Calendar.DATE)) {
	            	//色データ設定
	        		selectorLayout.setBackgroundColor(colorData.getColor());
	            	colorIndex++;
	            }
        	}

        	//本日の場合は背景色つける
        	if (todayCal.get(Calendar.YEAR) == tileCal.get(Calendar.YEAR) &&
        			todayCal.get(Calendar.MONTH) == tileCal.get(Calendar.MONTH) &&
        			todayCal.get(Calendar.DATE) == tileCal.get(Calendar.DATE)) {
        		// todayCal comes from the superclass; only the tile for that date gets the
        		// per-character today background.
        		FrameLayout todayLayout = (FrameLayout)rootTile.findViewById(R.id.today);
        		int todayid = res.getIdentifier("ca_"+ charNum + "_body_today", "drawable", mContext.getPackageName());
        		LogWriter.d("MonthlyCalendarView", "cm_body_today set dummy=" + tileCal.getTime().toLocaleString());
        		todayLayout.setBackgroundResource(todayid);
        	}
			boolean holidayFlg = false;
        	// Saturdays, Sundays and the pending holiday enter here. A holiday is checked only
        	// against holidays[nextIndex], by month and day.
        	if (tileCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
        			tileCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
        			 holidays != null && nextIndex != -1 &&
        			tileCal.get(Calendar.DATE) == holidays[nextIndex].monthDay &&
        			tileCal.get(Calendar.MONTH) == holidays[nextIndex].month) {
        		
        		// Captured before nextIndex advances, so onoff can still be read for the holiday
        		// just matched.
        		int holidayIndex = nextIndex;
       			if (holidays != null && nextIndex != -1 
       					&& tileCal.get(Calendar.DATE) == holidays[nextIndex].monthDay 
       					&& tileCal.get(Calendar.MONTH) == holidays[nextIndex].month) {
       					holidayFlg = true;
    				nextIndex++;
    				// After the last holiday, resetting to -1 turns further holiday checks off.
    				if (holidays.length == nextIndex) {
    					nextIndex = -1;
    				}
    			}
				// A matched holiday whose onoff is not 1 keeps the normal background, even on a
				// weekend. Every other case here gets the day-off background.
				if (holidayFlg && onoff[holidayIndex] != 1) {
					//何もしない
				} else {
					ViewGroup tile = (ViewGroup)rootTile.findViewById(R.id.holiday);
		    		tile.setBackgroundResource(dateBackgroundId);
				}
        	}
        	// Records whether a diary row was drawn on this tile; without one, the comment area is
        	// hidden.
        	boolean isDataDraw = false;
        	//現在のイテレータの日時とDiaryTableの日時が合えば、Cursorのデータからレイアウトに割り当て
        	if (hasDiaryData && cursor.getLong(DiaryData.Column.COLUMN_INDEX_CURRENT_TIME) == tileCal.getTimeInMillis()) {
        		ImageView characterImage = (ImageView)rootTile.findViewById(R.id.level);
        		// Tension 0 clears the image. Tension n shows getCwCharImages()[n - 1], so 3 shows
        		// index 2, and the drawable is then cast to AnimationDrawable.
        		if (cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION) != 0) {
        		characterImage.setImageResource(
        				calendarResources.getCwCharImages()[cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION)-1]);
        		final AnimationDrawable animDrawable =
    	    	(AnimationDrawable)characterImage.getDrawable();
        		// The animation starts from a posted Runnable, so it runs after the current setup
        		// finishes rather than during it.
        		characterImage.post(new Runnable() {
        			@Override
        			public void run() {
        				animDrawable.start();
    				}    		  
    	    	});
        		} else {
        			characterImage.setImageResource(0);
        		}
        		TextView commentText = (TextView)rootTile.findViewById(R.id.comment);
        		String comment = cursor.getString(DiaryData.Column.COLUMN_INDEX_EVENT_TEXT);
        		// Newlines become spaces so the text reads as one line. Single-line mode is forced
        		// unless the "license" preference is true.
        		comment = comment.replace('\n', ' ');
        		if (!pref.getBoolean("license", false)) {
        			commentText.setSingleLine(true);
        		}
        		commentText.setText(comment);
	        	
        		TextView ageCommentText = (TextView)rootTile.findViewById(R.id.comment_good);
        		ageCommentText.setText(cursor.getString(DiaryData.Column.COLUMN_INDEX_AGE_COMMENT));
        		
        		TextView sageCommentText = (TextView)rootTile.findViewById(R.id.comment_bad);
        		sageCommentText.setText(cursor.getString(DiaryData.Column.COLUMN_INDEX_SAGE_COMMENT));
        		
        		// The comment block's parent stays visible if any of the three texts is non-empty;
        		// otherwise it is removed from layout with GONE.
        		if (TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_EVENT_TEXT)) && 
        				TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_AGE_COMMENT)) && 
        				TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_SAGE_COMMENT))) {
        			((View)commentText.getParent()).setVisibility(View.GONE);
        		} else {
        			((View)commentText.getParent()).setVisibility(View.VISIBLE);
        		}
        		// Advances the merge only after a match; once rows run out, hasDiaryData becomes
        		// false.
        		hasDiaryData = cursor.moveToNext();
        		isDataDraw = true;
	        }
        	if (!isDataDraw) {
        		TextView commentText = (TextView)rootTile.findViewById(R.id.comment);
        		((View)commentText.getParent()).setVisibility(View.GONE);
        	}
    		tileCal.add(Calendar.DATE,1);
        }
        // Closed only after all seven tiles, because the loop reads the current row in place.
        if (cursor != null) {
        	cursor.close();
        }
        db.close();
        
    }
    
    /**
     * Starts the header animation, draws the year and month as digit images, wires the page-flip
     * and jump-to-current-week buttons, and then fills the target text.
     */
    private void createHeaderView() {
		/**
		 * ヘッダ部
		 */
    	//アニメーションキャラ
		ImageView headerImage = (ImageView)root.findViewById(R.id.anim_header);
		final AnimationDrawable animDrawable =
			(AnimationDrawable)headerImage.getDrawable();
		if (animDrawable != null) {
			headerImage.post(new Runnable() {
				@Override
				public void run() {
					animDrawable.start();
				}    		  
			});	    	
		}
    	//YYYY
		ImageView year1 = (ImageView)root.findViewById(R.id.year_1);
    	// The year is split into digits by subtraction. For 2024: 2024/1000 gives 2 and leaves 24;
    	// 24/100 gives 0 and leaves 24; 24/10 gives 2 and leaves 4; the last digit is 4.
    	int year = startTime.get(Calendar.YEAR);
    	year1.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(
    			year / 1000));
    	year = year - year / 1000 * 1000;
    	ImageView year2 = (ImageView)root.findViewById(R.id.year_2);
    	year2.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(
    			year / 100));
    	year = year - year / 100 * 100;
    	ImageView year3 = (ImageView)root.findViewById(R.id.year_3);
    	year3.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(
    			year / 10));
    	year = year - year / 10 * 10;
    	ImageView year4 = (ImageView)root.findViewById(R.id.year_4);
    	year4.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(
    			year));

    	//MM
    	ImageView monthNumber = (ImageView)root.findViewById(R.id.month_number);
    	// The month is shown as MONTH + 1, so January uses image index 1.
    	monthNumber.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(
    			startTime.get(Calendar.MONTH)+1));
    	// These listeners cast mContext to WeeklyCalendarActivity, so this view must be hosted by
    	// that activity.
    	ImageButton prevButton = (ImageButton)root.findViewById(R.id.prevPage);
    	prevButton.setOnClickListener(new OnClickListener(){
    		@Override
	    	public void onClick(View arg0) {
	    		((WeeklyCalendarActivity)mContext).prevFlip();
	    	}
    	});
    	ImageButton nextButton = (ImageButton)root.findViewById(R.id.nextPage);
    	nextButton.setOnClickListener(new OnClickListener(){
    		@Override
	    	public void onClick(View arg0) {
	    		((WeeklyCalendarActivity)mContext).nextFlip();
	    	}
    	});
    	ImageView toWeekButton = (ImageView)root.findViewById(R.id.toMonth);
    	// The jump button is hidden when startTime falls in today's week (same YEAR and
    	// WEEK_OF_YEAR); otherwise it calls moveToCurrentWeek.
    	if (!(startTime.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) &&
        		startTime.get(Calendar.WEEK_OF_YEAR) == todayCal.get(Calendar.WEEK_OF_YEAR))) {
	    	toWeekButton.setOnClickListener(new OnClickListener(){
	    		@Override
		    	public void onClick(View v) {
		    		((WeeklyCalendarActivity)mContext).moveToCurrentWeek();
		    	}
	    	});
    	} else {
    		toWeekButton.setVisibility(View.INVISIBLE);
    	}
    	showTomorrowTargetText();
		
    	
    }
    
    /**
     * Fills the header text with the saved target and, when enabled, the message from the diary
     * row of the day before todayCal. When neither is shown, the logo appears instead.
     */
    public void showTomorrowTargetText() {
    	TextView tomorrowTargetText = (TextView)root.findViewById(R.id.txt_target);
    	tomorrowTargetText.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Request code 3; the list, monthly and daily launches in this class use 1.
    			Intent intent = new Intent(mContext, SettingTargetActivity.class);
    			((Activity)mContext).startActivityForResult(intent, 3);
    		}
    	});
    	//一応いつもの目標も設定取得して表示したりなんだり
    	TextView targetText = (TextView)root.findViewById(R.id.txt_target);
    	// Both lookups resolve R.id.txt_target, so targetText and tomorrowTargetText are the same
    	// view. The message below is appended to whatever target text is set here.
    	if (pref.getBoolean("visible_target", true) &&
    			TextUtils.isEmpty(pref.getString("target_text", null)) == false) {
    		targetText.setText(pref.getString("target_text", null));
    		targetMask = targetMask | 0x02 << 3;
    	} else {
    		targetText.setText("");
    		targetMask = targetMask & 0x01;
    	}
    	targetMask = targetMask & 0x02 << 3;
        if (pref.getBoolean("visible_tomorrow_target", true)) {
            DatabaseHelper dbHelper = new DatabaseHelper(mContext);
    		SQLiteDatabase db = dbHelper.getWritableDatabase();
    		long currentMilli = todayCal.getTimeInMillis();
    		// Reads the one-day span ending at todayCal's millis, that is [today - DAY_MILLIS,
    		// today).
    		Cursor cursor = db.query("DiaryTable", DiaryData.Column.columns , "currentTime>=" + 
    				(currentMilli - DAY_MILLIS) + " and currentTime <"+ currentMilli,
                   null, null, null, "currentTime");
    		if (cursor != null) {
        		if (cursor.moveToNext()) {
        		if (!(TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE)))) {
        		String targetStr = targetText.getText().toString();
        		String blank = "";
        		// When a target is already shown, a run of full-width spaces about one screen wide
        		// separates it from the message and also follows the message. The loop runs width
        		// / spacing times rounded up: 1080 px / 40 px gives 27 spaces, and 1000 / 40.5
        		// gives 25.
        		if (targetStr.length() != 0) {
	        		int width = ((Activity)mContext).getWindow().getWindowManager().getDefaultDisplay().getWidth();
	        		float spacing = targetText.getPaint().getFontSpacing();
	        		float count = width / spacing;
	        		for (int i = 0; i < count; i++) {
	        			blank = blank + "　";
	        		}
        		}
            	tomorrowTargetText.setText(targetStr + blank + cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE) + blank);
            	targetMask = targetMask | 0x01;
        		}
        	}
            cursor.close();
    		}
    		db.close();
        }
    	tomorrowTargetText.requestFocus();
    	TextView logo = (TextView)root.findViewById(R.id.logo);
    	// The logo is shown when targetMask is 0 or the text view is GONE, and hidden otherwise.
    	if (targetMask == 0 || tomorrowTargetText.getVisibility()==View.GONE) {
    		logo.setVisibility(View.VISIBLE);
    	} else {
			logo.setVisibility(View.GONE);
		}

    }

	private void createFooterView() {

    	/**
    	 * フッタ部
    	 */
    	Button listButton = (Button)root.findViewById(R.id.btn_diarylist);
    	listButton.setOnClickListener(new OnClickListener(){
	    	public void onClick(View arg0){
	    		Intent intent = new Intent(mContext, DiaryListActivity.class);
	    		((Activity)mContext).startActivityForResult(intent, 1);
	    	}
    	});
    	Button monthlyButton = (Button)root.findViewById(R.id.btn_monthly);
    	monthlyButton.setOnClickListener(new OnClickListener(){
	    	public void onClick(View arg0){
	    		Intent intent = new Intent(mContext, MonthlyCalendarActivity.class);
	    		// getTag() is the week-start Calendar set in createWeeklyCalData, so the monthly
	    		// screen opens on this week's first day. This activity then finishes.
	    		intent.putExtra("selectDate", ((Calendar)getTag()).getTimeInMillis());
	    		((Activity)mContext).startActivityForResult(intent, 1);
	    		((Activity)mContext).finish();
	    	}
    	});
	}

	@Override
	public void createCalendarViews() {
		// The parent check keeps root from being added twice if this is called again. Measuring
		// uses the specs stored by the superclass, and layout places root at the origin at its
		// measured size; afterwards this view becomes the activity's touch listener.
		if (root.getParent() == null) addViewInLayout(root, -1, lp);
		int childWidthSpec = getChildMeasureSpec(mWidthMeasureSpec, 0, lp.width);
		int childHeightSpec = getChildMeasureSpec(mHeightMeasureSpec, 0, lp.height);
		root.measure(childWidthSpec, childHeightSpec);
		root.layout(0, 0, root.getMeasuredWidth()+0, root.getMeasuredHeight()+0);
		//OnTouchを登録
		((WeeklyCalendarActivity)mContext).setOnTouchListener(this);
	}
	
	/**
	 * 最初にCalendarインスタンスから日付を取得し、startWeek該当となるまでCalendarを移動させる
	 * 始まりから一週間分の配列を取得
	 */
	private Calendar[] createWeeklyCalData() {
		// Index 0 holds the week start and index 1 the exclusive end.
		Calendar[] cals = new Calendar[2];
		//初期start取得
		Calendar startTime = (Calendar)this.startTime.clone();
		//preferenceのstartWeek と準拠させる為の判定
		if (startTime.get(Calendar.DAY_OF_WEEK) != startWeek) {
			startTime.setFirstDayOfWeek(Calendar.SUNDAY);
			//月初曜日が週のスタート曜日より後ろの場合は、差分戻す
			if (startTime.get(Calendar.DAY_OF_WEEK) > startWeek)  {
				startTime.add(Calendar.DATE, (startTime.get(Calendar.DAY_OF_WEEK)-startWeek) * -1);
			//以下のパターンは例えば月初曜日を日曜とした場合に起こり得る。
			} else {
				startTime.add(Calendar.DATE, -7 -(startTime.get(Calendar.DAY_OF_WEEK)-startWeek));
			}
		}
        // The weekday is decided in the base time's own zone. Only afterwards is the Calendar
        // switched to UTC and cut to midnight, so every tile millis and query bound is a UTC
        // midnight.
        startTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        //終了日取得
		Calendar endTime = (Calendar)startTime.clone();
		// Adds one week to give the exclusive end bound.
		endTime.add(Calendar.WEEK_OF_MONTH, 1);
		cals[0] = (Calendar)startTime.clone();
		cals[1] = (Calendar)endTime.clone();
		// The view's own tag becomes this UTC start Calendar, which the monthly button sends as
		// selectDate.
		setTag(startTime);
		return cals;
		
	}

	@Override
	public void redrawCalendarView(long currentTime) {
		// A day outside this week (no tile carries its tag) is left alone, as in the month view.
		ViewGroup rootTile = (ViewGroup)root.findViewWithTag(currentTime);
		if (rootTile == null) return;
		/** DBよりダイアリー情報を取得 **/
        DatabaseHelper dbHelper =	new DatabaseHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Equality match, so currentTime must be exactly the UTC-midnight millis stored as the
        // tile's tag.
        Cursor cursor = db.query("DiaryTable", DiaryData.Column.columns , "currentTime=" + currentTime,
               null, null, null, "currentTime");
        if (cursor != null) {
        	ImageView characterImage = (ImageView)rootTile.findViewById(R.id.level);
    		TextView commentText = (TextView)rootTile.findViewById(R.id.comment);
    		TextView ageCommentText = (TextView)rootTile.findViewById(R.id.comment_good);
    		TextView sageCommentText = (TextView)rootTile.findViewById(R.id.comment_bad);
        	if (cursor.moveToNext()) {
        		if (TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_EVENT_TEXT)) && 
        				TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_AGE_COMMENT)) && 
        				TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_SAGE_COMMENT))) {
        			((View)commentText.getParent()).setVisibility(View.GONE);
        		} else {
        			((View)commentText.getParent()).setVisibility(View.VISIBLE);
        		}
        		// Uses the same tension-to-image rule as init: 0 clears the image, and n shows
        		// index n - 1.
        		if (cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION) != 0) {
        		characterImage.setImageResource(
        				calendarResources.getCwCharImages()[cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION)-1]);
        		final AnimationDrawable animDrawable =
    	    	(AnimationDrawable)characterImage.getDrawable();
        		characterImage.post(new Runnable() {
        			@Override
        			public void run() {
        				animDrawable.start();
    				}    		  
    	    	});
        		} else {
        			characterImage.setImageResource(0);
        		}
        		String comment = cursor.getString(DiaryData.Column.COLUMN_INDEX_EVENT_TEXT).replace('\n',' ');
	    		commentText.setText(comment);
	    		if (pref.getBoolean("license", false) == false) {
            		commentText.setSingleLine(true);
            	}

	    		ageCommentText.setText(cursor.getString(DiaryData.Column.COLUMN_INDEX_AGE_COMMENT));
	    		sageCommentText.setText(cursor.getString(DiaryData.Column.COLUMN_INDEX_SAGE_COMMENT));
        	} else {
        		// No row for this day, so the tile is reset to empty: no character, blank texts,
        		// comment block GONE.
        		characterImage.setImageResource(0);
        		commentText.setText("");
        		ageCommentText.setText("");
        		sageCommentText.setText("");
        		((View)commentText.getParent()).setVisibility(View.GONE);
        	}
        	cursor.close();
        }
        db.close();
	}
	
	/**
	 * 日付タイルのタッチ処理（タップで日表示へ、横スワイプで週移動）
	 */
	public class WeeklyOnTouchListener implements OnTouchListener {
	
	    /**
	     * Tap versus swipe is decided on ACTION_UP from the raw-coordinate movement since the
	     * ACTION_DOWN recorded in the shared TouchStatus.
	     */
	    public boolean onTouch(View v, MotionEvent event) {
			
	    	// Cancel resets the shared status and restores the background saved in the view's tag,
	    	// so the pressed image does not persist.
	    	if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				AnimationHelper.TouchStatus.status = 0;
				v.setPressed(false);
				Drawable drawable = (Drawable)v.getTag();
				if (drawable != null) {
					v.setBackgroundDrawable(drawable);
				}
			}
	    	if (event.getAction() == MotionEvent.ACTION_UP) {
	    		Drawable drawable = (Drawable)v.getTag();
	    		if (drawable != null) {
	    			v.setBackgroundDrawable(drawable);
	    		}
	    		if (AnimationHelper.TouchStatus.status == 1) {
	    			// A tap needs both raw deltas under 120 px. Moving 30 px right and 10 px down
	    			// still opens the day screen for the tile's millis.
	    			int x = (int)event.getRawX() - AnimationHelper.TouchStatus.x;
					int y = (int)event.getRawY() - AnimationHelper.TouchStatus.y;
					//120px未満のずれならタップ扱い
					if (Math.abs(x) < 120 && Math.abs(y) < 120) {
						if (v.isPressed()) {
				    		// The selector's grandparent is the tile root whose tag holds the day
				    		// millis.
				    		ViewGroup rootTile = (ViewGroup)v.getParent().getParent();
				    		Calendar tileCal = Calendar.getInstance();
				    		tileCal.setTimeInMillis((Long)rootTile.getTag());
				    		Intent intent = new Intent(mContext, DailyCalendarActivity.class);
			    			intent.putExtra("selectDate", (Long)rootTile.getTag());
			    			((Activity)mContext).startActivityForResult(intent, 1);
				    		AnimationHelper.TouchStatus.status = 0;
						}
					} else {
						// Reached when either delta is 120 px or more. On API 11 and later, local
						// X movement over 100 px flips pages: rightward calls prevFlip and
						// leftward calls nextFlip, while a mostly vertical drag does neither.
						// Older versions re-dispatch the event to this view.
						if (Build.VERSION.SDK_INT >= 11) {
							if (bTouchDown) {
								float fMoveValue = 100.0f;
								if (event.getX() - pre_x > fMoveValue) {
									((WeeklyCalendarActivity)mContext).prevFlip();
								} else if (event.getX() - pre_x < -fMoveValue) {
									((WeeklyCalendarActivity)mContext).nextFlip();
								}
							}							
						} else {
							dispatchTouchEvent(event);
						}
						bTouchDown = false;
						AnimationHelper.TouchStatus.status = 0;
					}
	    		}	    		
				
			}else if(event.getAction() == MotionEvent.ACTION_DOWN) {
				bTouchDown = true;
				pre_x = event.getX();
				pre_y = event.getY();
				// Only a press that finds status 0 saves the background and shows the pressed
				// image. A second down before a reset leaves the saved background untouched.
				if (AnimationHelper.TouchStatus.status == 0) {
				AnimationHelper.TouchStatus.x = (int)event.getRawX();
				AnimationHelper.TouchStatus.y =(int) event.getRawY();
				AnimationHelper.TouchStatus.status = 1;
				// The selector's tag holds its own background until up, cancel or long-click
				// restores it; the day millis live on the tile root, so the two tags never share a
				// view.
				v.setTag(v.getBackground());
				v.setPressed(true);
				int backgroundId = res.getIdentifier(
	                "backimage","drawable",
	                mContext.getPackageName());
				v.setBackgroundResource(backgroundId);
				}
			}
			// Returning false lets the view's own touch handling run, which is what detects the
			// long click.
			return false;
		}
	}
	public class WeeklyOnLongClickListener implements OnLongClickListener{

		@Override
		public boolean onLongClick(View v) {
			// Clearing status to 0 means the following ACTION_UP fails the status == 1 check and
			// is not taken as a tap. The dialog then opens for the tile's day, and the saved
			// background is restored.
			v.setPressed(false);
			v.clearFocus();
			AnimationHelper.TouchStatus.status = 0;
            ViewGroup rootTile = (ViewGroup)v.getParent().getParent();
	        DateUtilDialog dateUtilDialog =
		        new DateUtilDialog(mContext, (Long)rootTile.getTag(),
		        		v, mContext);
	        LogWriter.d("WeeklyCalendarView", "OnLongTouchListener context=" + mContext +" parent="+((Activity)mContext).getParent());
	        dateUtilDialog.show();
			//一応Tag保存したデータ復元〜，ないとおかしくなる
			Drawable drawable = (Drawable)v.getTag();
			if (drawable != null) {
				v.setBackgroundDrawable(drawable);
			}
			// Returning true consumes the long click.
			return true;
		}
		
	}

}
