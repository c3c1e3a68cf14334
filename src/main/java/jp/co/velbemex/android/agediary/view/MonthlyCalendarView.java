/*
 * Builds a month page as a six-row, seven-column grid of day tiles, inflated from a layout picked
 * by the stored character number. The constructor reads the week start, creates the tile listeners
 * and then calls init, which computes the 42-day range and reads holiday, colour and diary rows
 * for that range. init then walks the tiles once, moving forward through each sorted result in
 * step with the tile date. The header, footer and target text are built against the same root
 * view. Tile taps, long presses and swipes share press state through
 * AnimationHelper.TouchStatus.status.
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

public class MonthlyCalendarView extends CalendarView {

	/**
	 * True between a DOWN and the next UP on a tile selector; a swipe is only judged while it is
	 * set.
	 */
	private boolean bTouchDown = false;
	/**
	 * X position of the last DOWN, compared with the UP position to detect a horizontal swipe.
	 */
	private float pre_x;
	private float pre_y;

	LinearLayout root;
	/**
	 * Layout ids of the tiles, indexed [week row 0..5][column 0..6].
	 */
	private int [][]mDateLayouts;
	/**
	 * [0] is the first tile's local midnight and [1] is 42 days later, an exclusive bound used by
	 * every range query in init.
	 */
	private Calendar[] defaultCals;

	public MonthlyCalendarView(final Context context, long currentTime) {
		super(context, currentTime);
		// startWeek must be set before init, because createMonthlyCalData uses it to find the
		// first tile. The default 1 matches Calendar.SUNDAY.
		startWeek = PreferenceManager.getDefaultSharedPreferences(context).getInt("start_week_0", 1);
		// The listeners are created before init so that each tile can be given them while the grid
		// is filled.
		monthlySelectorTouchListener = new MonthlyOnTouchListener();
		monthlySelectorLongListener = new MonthlyOnLongClickListener();
		init();
		lp = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	private void init() {

		// This also resets startTime and endTime to this month's first day and next month's first
		// day, which the header and footer read later.
		defaultCals = createMonthlyCalData();

		int charNum = pref.getInt("CHARACTER_NO", 1);

		// レイアウトを取得
		Resources res = mContext.getResources();
		LogWriter.d("MonthlyCalendarView", "charanum=" + charNum);
		// The layout name depends on the character number, so each character needs its own monthly
		// layout resource.
		int layoutid = res.getIdentifier("monthly_" + charNum + "_calendar", "layout", mContext.getPackageName());

		root = (LinearLayout) inflater.inflate(layoutid, null);
		mDateLayouts = calendarResources.getmDateLayouts();
		// OnTouch イベントに登録
		((MonthlyCalendarActivity)mContext).setOnTouchListener(root);

		SQLiteDatabase db = new DatabaseHelper( mContext).getWritableDatabase();

		// 休日テーブル
		Cursor dateCursor = db.query( "HolidayTable"//テーブル名
				, null //カラム名。nullの場合は全てのカラム
				, "date >= " + (defaultCals[0].getTimeInMillis() - TimeZone.getDefault().getRawOffset()) + " and date <" + (defaultCals[1].getTimeInMillis() - TimeZone.getDefault().getRawOffset()) //行の条件式
				, null //行の条件式の?をカラム名に置き換え最後のnullと同じ順で指定
				, null //グルーピング条件式
				, null //グルーピングした行の条件式
				, "datetime"	//ソート準拠。
		);

		Time[] _holidays = null;
		int[] _onoff = null;
		// This index stays -1 when no holiday row is read, which turns off every holiday check
		// below. Otherwise it points at the next unmatched holiday.
		int _holiday_index= -1;
		if (dateCursor != null) {
			_holidays = new Time[dateCursor.getCount()];
			_onoff = new int[dateCursor.getCount()];
			int i = 0;
			while (dateCursor.moveToNext()) {
				Time holiday = new Time("UTC");
				String datetime = dateCursor.getString(dateCursor.getColumnIndex("datetime"));
				// parse3339 fills monthDay and a zero-based month, which are compared directly
				// with Calendar.DAY_OF_MONTH and Calendar.MONTH.
				holiday.parse3339(datetime);
				_holidays[i] = holiday;
				_holiday_index = 0;
				_onoff[i] = dateCursor.getInt(dateCursor.getColumnIndex("onoff"));
				i++;
			}
			dateCursor.close();
		}

		final Time[] HOLIDAYS = _holidays;
		final int[]	ONOFF = _onoff;

		// 色テーブル
		Cursor colorCursor = db.query( "CalendarColors"//テーブル名
				, null //カラム名。nullの場合は全てのカラム
				, "date >= " + (defaultCals[0].getTimeInMillis() - TimeZone.getDefault().getRawOffset()) + " and date <"  + (defaultCals[1].getTimeInMillis() - TimeZone.getDefault().getRawOffset()) //行の条件式
				, null //行の条件式の?をカラム名に置き換え最後のnullと同じ順で指定
				, null //グルーピング条件式
				, null //グルーピングした行の条件式
				, "date asc"	//ソート準拠。
		);
		// Pointer into colorList, which is sorted by date. It only moves forward when a tile's
		// year, month and day match the current entry.
		int _selected_color_index = 0;
		List<ColorData> colorList = new ArrayList<ColorData>();
		if(colorCursor != null){
			while(colorCursor.moveToNext()){
				ColorData data = new ColorData();
				data.setColor(colorCursor.getInt(colorCursor.getColumnIndex("color")));

				android.text.format.Time time = new android.text.format.Time();
				String datetime = colorCursor.getString(colorCursor.getColumnIndex("datetime"));
				time.parse3339(datetime);
				data.setDateTime(time);

				data.setDate(colorCursor.getLong(colorCursor.getColumnIndex("date")));
				colorList.add(data);
			}
			colorCursor.close();
		}

		// 曜日色データを読み込み
		HashMap<Integer,Integer> weekColors = new HashMap<Integer,Integer>();
		SharedPreferences pref     = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The preference index i (0..6) is stored under Calendar.DAY_OF_WEEK i+1, so index 0
		// colours Sundays. A stored -1 is read as no colour.
		for(int i = 0; i < 7; i++){
			if(pref.getInt("week_color_0_" + i, -1) != -1){
				weekColors.put(i + 1, pref.getInt("week_color_0_" + i, -1));
			}
		}
		// ヘッダ作成
		createHeaderView();
		// フッタ作成
		createFooterView();

		// 表示開始日
		Calendar tileCal = (Calendar) defaultCals[0].clone();

		// 日記データ読み込み
		Cursor c = db.query( "DiaryTable"//テーブル名
				, DiaryData.Column.columns //カラム名。nullの場合は全てのカラム
				, "currentTime>=" + defaultCals[0].getTimeInMillis() + " and currentTime <" + defaultCals[1].getTimeInMillis() //行の条件式
				, null //行の条件式の?をカラム名に置き換え最後のnullと同じ順で指定
				, null //グルーピング条件式
				, null //グルーピングした行の条件式
				, "currentTime"	//ソート準拠。
		);
		// Tracks whether cursor c is on a row. Rows are sorted by currentTime, so each one is used
		// once when its tile is reached.
		boolean isData = false;
		if ( c != null ) {
			isData = c.moveToNext();
		}

		int holiday_image_id = res.getIdentifier("ca_" + charNum + "_dayoff", "drawable", mContext.getPackageName());

		// 曜日ヘッダ作成
		int headerWeekday = startWeek;
		for(int week = 0; week < 7; week++){
			int weekId = res.getIdentifier("week" + week, "id", mContext.getPackageName());
			ImageView weekImage = (ImageView)this.root.findViewById(weekId);
			weekImage.setImageDrawable(calendarResources.getHeaderWeekImages().getDrawable(headerWeekday - 1));
			headerWeekday++;
			if(headerWeekday > 7){
				headerWeekday = 1;
			}
		}

		for(int mWeek = 0; mWeek < 6; mWeek++){
			for(int mDayOfWeek = 0; mDayOfWeek < 7; mDayOfWeek++){
				ViewGroup rootTile = (ViewGroup)this.root.findViewById(mDateLayouts[mWeek][mDayOfWeek]);
				// The tile's local-midnight millis is stored as a Long tag. The touch, long-click
				// and redraw paths find or read tiles by it.
				rootTile.setTag(tileCal.getTimeInMillis());

				FrameLayout selectorLayout = (FrameLayout)rootTile.findViewById(R.id.selector);
				selectorLayout.setOnTouchListener(monthlySelectorTouchListener);
				selectorLayout.setOnLongClickListener(monthlySelectorLongListener);

				ImageView dateImageView = (ImageView)rootTile.findViewById(R.id.dateImage);
				// Days of the displayed month use the full date images, and days of the months
				// before and after use the half images. Both are indexed by DATE-1.
				if(tileCal.get(Calendar.MONTH) == currentTime.get(Calendar.MONTH)){
					dateImageView.setImageDrawable(calendarResources.getDateImages().getDrawable(tileCal.get(Calendar.DATE) - 1));
				}
				else {
					dateImageView.setImageDrawable(calendarResources.getDateHalfImages().getDrawable(tileCal.get(Calendar.DATE) - 1));
				}

				// 曜日で色を変えるため
				Integer wColor = weekColors.get(tileCal.get(Calendar.DAY_OF_WEEK));
				if(wColor != null){
					selectorLayout.setBackgroundColor(wColor);
				}

				// 配列が存在かつ、選択日数の範囲内
				if(colorList.size() !=0 && colorList.size() > _selected_color_index){
					ColorData colorData = colorList.get(_selected_color_index);
					if(colorData.getDateTime().year == tileCal.get(Calendar.YEAR)
					&&colorData.getDateTime().month == tileCal.get(Calendar.MONTH)
					&&colorData.getDateTime().monthDay == tileCal.get(Calendar.DAY_OF_MONTH)){
						selectorLayout.setBackgroundColor(colorData.getColor());
						_selected_color_index++;
					}
				}

				// 本日 セレクターレイアウト
				if(todayCal.get(Calendar.YEAR) == tileCal.get(Calendar.YEAR)
						&& todayCal.get(Calendar.MONTH) == tileCal.get(Calendar.MONTH)
						&& todayCal.get(Calendar.DATE) == tileCal.get(Calendar.DATE)){

					FrameLayout todayLayout = (FrameLayout)rootTile.findViewById(R.id.today);

					int todayid = res.getIdentifier("ca_" + charNum + "_body_today", "drawable", mContext.getPackageName());
					LogWriter.d("MonthlyCalendarView", "cm_body_today set dummy=" + tileCal.getTime().toLocaleString());
					todayLayout.setBackgroundResource(todayid);
				}

				// 土曜、日曜、祝日処理
				if(tileCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || tileCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
				|| ( HOLIDAYS != null && _holiday_index != -1 && tileCal.get(Calendar.DAY_OF_MONTH)== HOLIDAYS[_holiday_index].monthDay &&  tileCal.get(Calendar.MONTH)== HOLIDAYS[_holiday_index].month))
				{
					// ヒットしたホリデーレコードを保持
					int sel_s_holiday_index = -1;
					// フラグ
					boolean sel_flg = false;
					// 該当時は休日処理
					if(HOLIDAYS != null && _holiday_index != -1 && tileCal.get(Calendar.DAY_OF_MONTH)== HOLIDAYS[_holiday_index].monthDay &&  tileCal.get(Calendar.MONTH)== HOLIDAYS[_holiday_index].month){
						sel_s_holiday_index = _holiday_index;	// 選択した現在のカレント休日をセット
						sel_flg = true;	// 休日フラグセット
						_holiday_index++;
						// len 一致で最大数判定
						if(HOLIDAYS.length == _holiday_index){
							_holiday_index= -1;
						}
					}
					// Weekend tiles with no holiday row always get the day-off image. A matched
					// holiday row shows it only when onoff is 1, so a weekend day whose row has
					// onoff 0 shows no image.
					if(!sel_flg
					||(ONOFF[sel_s_holiday_index] == 1)){
						ViewGroup tile = (ViewGroup)rootTile.findViewById(R.id.holiday);
						tile.setBackgroundResource(holiday_image_id);
					}
				}

				// キャラIDがある場合のみ、セット
				// 日記データ
				if(isData && c.getLong(DiaryData.Column.COLUMN_INDEX_CURRENT_TIME) == tileCal.getTimeInMillis()){
					ImageView characterImage = (ImageView)rootTile.findViewById(R.id.character);
					if(c.getInt(DiaryData.Column.COLUMN_INDEX_TENSION) != 0){
						// Tension n selects character image n-1. The cast below requires that
						// resource to be an animation.
						characterImage.setImageResource(calendarResources.getCmCharImages()[c.getInt(DiaryData.Column.COLUMN_INDEX_TENSION) - 1]);
						//AnimationDrawableの準備
						final AnimationDrawable animDrawable = (AnimationDrawable) characterImage.getDrawable();
						// The animation is started from a posted Runnable, so it runs after the
						// current message is handled and not during this setup.
						characterImage.post(new Runnable() {
							public void run() {
								animDrawable.start();
							}
						});
					}
					else{
						characterImage.setImageResource(0);
					}
					isData = c.moveToNext();

				}
				tileCal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}//for
		// クローズ
		if ( c != null ) c.close();
		db.close();
	}//init

	public class MonthlyOnTouchListener implements OnTouchListener{

		/**
		 * Always returns false so that the view's own click and long-click handling still sees the
		 * events.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_CANCEL){

				// The selector's tag may hold a Drawable to put back as its background when a
				// press ends. Without one, the background is left as is.
				Drawable drawable = (Drawable)v.getTag();
				if(drawable != null){
					v.setBackgroundDrawable(drawable);
				}
			}

			if(event.getAction() == MotionEvent.ACTION_UP){

				Drawable drawable = (Drawable)v.getTag();
				if(drawable != null){
					v.setBackgroundDrawable(drawable);
				}

				// Status is shared through AnimationHelper: DOWN sets it to 1, and a long click
				// resets it to 0 so the following UP does not also open the daily view; every
				// UP ends the press.
				if(AnimationHelper.TouchStatus.status == 1){

					if(v.isPressed() ){
						// The selector sits two levels below the tile root, whose tag is the day's
						// millis.
						ViewGroup rootTile = (ViewGroup)v.getParent().getParent();
						Calendar tileCal = Calendar.getInstance();
						tileCal.setTimeInMillis((Long) rootTile.getTag());
						Intent intent = new Intent(MonthlyCalendarView.this.mContext, DailyCalendarActivity.class);
						intent.putExtra("selectDate", (Long) rootTile.getTag());
						((Activity)MonthlyCalendarView.this.mContext).startActivityForResult(intent, 1);
						AnimationHelper.TouchStatus.status = 0;
						// The status is cleared before returning, because this early return skips
						// the reset at the end of the UP branch.
						return false;
					}	if(Build.VERSION.SDK_INT >= 11 ){
						if(bTouchDown){
							float fMoveValue = 100.0f;
							if ( event.getX() - pre_x > fMoveValue ) {

								// 右方向にFlip(前へ)
								((MonthlyCalendarActivity)MonthlyCalendarView.this.mContext).prevFlip();
							}
							else if ( event.getX() - pre_x < -fMoveValue ) {

								// 左方向にFlip(次へ)
								((MonthlyCalendarActivity)MonthlyCalendarView.this.mContext).nextFlip();
							}
						}
					}
					else{
						MonthlyCalendarView.this.root.dispatchTouchEvent(event);
					}
				}
				bTouchDown = false;
				AnimationHelper.TouchStatus.status = 0;

			}
			else if(event.getAction() == MotionEvent.ACTION_DOWN){

				bTouchDown = true;

				pre_x = event.getX();
				pre_y = event.getY();

				// A press is only started when no other press is active. This sets status 1, which
				// the UP branch needs before it opens the daily view.
				if ( AnimationHelper.TouchStatus.status == 0 )
				{
					AnimationHelper.TouchStatus.x = (int)event.getRawX();
					AnimationHelper.TouchStatus.y = (int)event.getRawY();
					AnimationHelper.TouchStatus.status = 1;
					v.setPressed(true);
				}
			}

			return false;
		}
	}

	public class MonthlyOnLongClickListener implements OnLongClickListener{

		/**
		 * Clears the press and the shared status so that the following UP opens nothing. It then
		 * shows the date dialog for the tile's day and returns true to consume the long click.
		 */
		public boolean onLongClick(View selector) {

			selector.setPressed(false);
			selector.clearFocus();
			AnimationHelper.TouchStatus.status = 0;

			ViewGroup rootTile = (ViewGroup)selector.getParent().getParent();
			DateUtilDialog dateUtilDialog = new DateUtilDialog(mContext, (Long)rootTile.getTag(), selector, mContext);
			dateUtilDialog.show();

			Drawable drawable = (Drawable)selector.getTag();
			if(drawable != null){
				selector.setBackgroundDrawable(drawable);
			}

			return true;
		}
	}

	/**
	 * Fills the parent. It is assigned after init and is used only when the root is attached in
	 * createCalendarViews.
	 */
	final ViewGroup.LayoutParams lp;
	int startWeek;
	private final MonthlyOnTouchListener   monthlySelectorTouchListener;
	private final MonthlyOnLongClickListener monthlySelectorLongListener;

	/**
	 * ヘッダ
	 */
	private void createHeaderView() {

		/* 動画
		 */
		ImageView headerImage = (ImageView)this.root.findViewById(R.id.anim_header);
		LogWriter.d("MonthlyCalendarView", "createHeaderView root=" + this.root + " headerImage=" + headerImage);
		//AnimationDrawableの準備
		final AnimationDrawable animDrawable = (AnimationDrawable) headerImage.getDrawable();
		headerImage.post(new Runnable() {
			public void run() {
				animDrawable.start();
			}
		});

		ImageView year1Image = (ImageView)this.root.findViewById(R.id.year_1);
		// The year is split into four digit images by integer division. For example, 1234 gives
		// digits 1, 2, 3 and 4, one per step.
		int calyear = startTime.get(Calendar.YEAR);
		//千の桁
		year1Image.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(calyear /1000));
		calyear -= calyear / 1000 * 1000;

		ImageView year2Image = (ImageView)this.root.findViewById(R.id.year_2);
		//百の桁
		year2Image.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(calyear /100));
		calyear -= calyear / 100 * 100;

		ImageView year3Image = (ImageView)this.root.findViewById(R.id.year_3);
		//十の桁
		year3Image.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(calyear /10));
		calyear -= calyear / 10 * 10;

		ImageView year4Image = (ImageView)this.root.findViewById(R.id.year_4);
		//一の桁
		year4Image.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(calyear));

		ImageView monthNumber = (ImageView)this.root.findViewById(R.id.month_number);
		// Calendar.MONTH is zero-based, so the digit image index is the month number 1 to 12.
		monthNumber.setImageDrawable(calendarResources.getHeaderDigitImages().getDrawable(startTime.get(Calendar.MONTH) + 1));


		final ImageButton prev = (ImageButton)this.root.findViewById(R.id.prevPage);
		prev.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				((MonthlyCalendarActivity)MonthlyCalendarView.this.mContext).prevFlip();
			}
		});

		final ImageButton next = (ImageButton)this.root.findViewById(R.id.nextPage);
		next.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				((MonthlyCalendarActivity)MonthlyCalendarView.this.mContext).nextFlip();
			}
		});

		// today（今月へ）ボタンは開始日と現在日付の年月が同一の場合表示しません
		ImageView toMonth = (ImageView)this.root.findViewById(R.id.toMonth);
		// The button that jumps to the current month is hidden when the displayed month is already
		// the current month.
		if(startTime.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) && startTime.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)){
			toMonth.setVisibility(View.INVISIBLE);
		}
		else{
			toMonth.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					((MonthlyCalendarActivity)MonthlyCalendarView.this.mContext).moveToCurrentMonth();
				}
			});
		}

		showTomorrowTargetText();
	}

	public void showTomorrowTargetText() {

		TextView targetTxt = (TextView) root.findViewById(R.id.txt_target);
		targetTxt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent( mContext, SettingTargetActivity.class );
				( (Activity)mContext ).startActivityForResult( intent, 3 );
			}
		});
		TextView todoTxt = (TextView) root.findViewById(R.id.txt_target);
		// 目標テキスト
		if ( pref.getBoolean("visible_target", true) && !TextUtils.isEmpty(pref.getString("target_text", null)) ) {
			String text = pref.getString("target_text", null);
			text = text.replace('\n', ' ');
			todoTxt.setText(text);
			
			// Bit 0x10 records that target text is shown and bit 1 records that yesterday's
			// message is shown. Any nonzero mask hides the logo.
			targetMask |= 0x10;
		}
		else {
			todoTxt.setText("");
			targetMask &= 0x1;
		}
		// After this line the mask is 0x10 when target text was set above and 0 otherwise. Any bit
		// 1 from an earlier call is dropped before yesterday's message is checked again.
		targetMask &= 0x10;

		if (pref.getBoolean("visible_tomorrow_target", true)) {
			DatabaseHelper dbHelp = new DatabaseHelper(mContext);
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			// カレント日付の前日処理(-24時間)
			long currentMilli  = todayCal.getTimeInMillis();

			// Reads diary rows in the day-long window that ends at todayCal's millis. Only the
			// first row, in currentTime order, is used.
			Cursor cursor = db.query("DiaryTable" // テーブル名
					, DiaryData.Column.columns // カラム名。nullの場合は全てのカラム
					, "currentTime>=" + (currentMilli - DAY_MILLIS) // 行の条件式
					           + " and currentTime <"  + currentMilli 
					, null // 行の条件式の?をカラム名に置き換え最後のnullと同じ順で指定
					, null // グルーピング条件式
					, null // グルーピングした行の条件式
					, "currentTime"	// ソート準拠。
			);

			if ( cursor != null ) {
				if ( cursor.moveToNext() ) {
					if(!TextUtils.isEmpty(cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE))){
						String text = todoTxt.getText().toString();
						String blank = "";
						if(text.length() != 0){
							int width = ((Activity) mContext).getWindow().getWindowManager().getDefaultDisplay().getWidth();
							float spac = todoTxt.getPaint().getFontSpacing();
							// The number of spaces is about one screen width of full-width
							// characters. For example, a width of 720 and a spacing of 36 gives
							// count 20, so the loop adds 20 spaces. A fractional count such as
							// 20.5 adds 21.
							float count = width / spac;
							LogWriter.d("MonthlyCalendarView", "width=" + width + " blank=" + blank + " spacing=" + spac);

							// 画面幅分の全角空白で区切る
							for(int i = 0; i < count; i++){
								blank += "　";
							}
						}
						// The message is padded with spaces before and after only when target text
						// is already there. Without target text, the message is shown on its own.
						text += blank + cursor.getString(DiaryData.Column.COLUMN_INDEX_MESSAGE) + blank;
						todoTxt.setText(text);
						targetMask |= 1;
					}
				}
				cursor.close();
			}
			db.close();
		}
		// Focus is requested for the text view after its final text is set.
		todoTxt.requestFocus();

		// ロゴ
		TextView logo = (TextView)this.root.findViewById(R.id.logo);
		// The logo takes the text's place only when neither text is set or the text view is GONE.
		if ( targetMask != 0 && todoTxt.getVisibility() != View.GONE  ) {
			logo.setVisibility( View.GONE );
		}
		else {
			logo.setVisibility( View.VISIBLE );
		}
	}

	private void createFooterView() {

		Button buttonDiaryList = (Button)this.root.findViewById(R.id.btn_diarylist);
		buttonDiaryList.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(MonthlyCalendarView.this.mContext, DiaryListActivity.class);
				((Activity)MonthlyCalendarView.this.mContext).startActivityForResult(intent, 1);
			}
		});


		//週間カレンダーのボタンが押された処理
		Button buttonWeekly = (Button)this.root.findViewById(R.id.btn_weekly);
		buttonWeekly.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				Intent intent = new Intent(MonthlyCalendarView.this.mContext, WeeklyCalendarActivity.class);
				// When today lies between the first day of this month and the first day of the
				// next (inclusive), the weekly view opens on today. Otherwise it opens on the
				// first of the displayed month, read from the view tag that createMonthlyCalData
				// sets.
				if(startTime.getTimeInMillis() <= todayCal.getTimeInMillis() && todayCal.getTimeInMillis() <= endTime.getTimeInMillis()){
					// 周開始日を当日日付に
					intent.putExtra("selectDate",  todayCal.getTimeInMillis());
				}else{
					// 周開始日を月始日に
					intent.putExtra("selectDate",  ((Calendar)getTag()).getTimeInMillis());
				}

				((Activity)MonthlyCalendarView.this.mContext).startActivityForResult(intent, 1);
				((Activity)MonthlyCalendarView.this.mContext).finish();
			}
		});
	}

	@Override
	public void createCalendarViews() {
		// The root is added only if it has no parent yet. A view that already has a parent cannot
		// be added again, so repeated calls reuse it.
		if (root.getParent() == null) addViewInLayout(root, -1, lp);

		// The parent's saved measure specs are used with FILL_PARENT, so the root is measured to
		// the full space and laid out at the origin.
		int widthMeasureSpecForChild = ViewGroup.getChildMeasureSpec(super.mWidthMeasureSpec, 0, lp.width);
		int heightMeasureSpecForChild = ViewGroup.getChildMeasureSpec(super.mHeightMeasureSpec, 0, lp.height);
		root.measure(widthMeasureSpecForChild, heightMeasureSpecForChild);
		root.layout(0, 0, root.getMeasuredWidth()+0,root.getMeasuredHeight()+0);

	}

	/**
	 * 月単位のカレンダー表示のための画面開始日と終了日を取得。
	 * @return 抽出[0]:開始日、[1]:終了日以降の日付
	 */
	private Calendar[] createMonthlyCalData() {

		Calendar[] cals = new Calendar[2];

		// 開始月の１日を取得
		startTime.set(Calendar.DATE, 1);
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE,0);
		startTime.set(Calendar.SECOND,0);
		startTime.set(Calendar.MILLISECOND,0);

		// 翌月１日
		endTime.setTimeInMillis(startTime.getTimeInMillis());
		endTime.add(Calendar.MONTH, 1);
		endTime.set(Calendar.DATE, 1);

		cals[0] = (Calendar) this.startTime.clone();
		cals[1] = (Calendar) this.endTime.clone();

		// 開始日の曜日
		int startDayofWeek = cals[0].get(Calendar.DAY_OF_WEEK);
		// 開始週バッファの曜日数
		int diffWeek = startDayofWeek - startWeek;
		// 開始日バッファを除く
		cals[0].add(Calendar.DAY_OF_MONTH, diffWeek*-1);
		// A negative difference moves forward past the first of the month, so one more week is
		// taken off. For example, with startWeek 2 and a first day on Sunday (1), the grid goes +1
		// day and then -7 days to the previous Monday.
		if(cals[0].getTimeInMillis() > this.startTime.getTimeInMillis()){
			// さらに１周分、時間を戻す
			cals[0].add(Calendar.DAY_OF_MONTH,-7);
		}

		// 終了日バッファをセット
		cals[1].setTimeInMillis(cals[0].getTimeInMillis());
		// Always 42 days, so the six rows are filled with days from the months before and after.
		cals[1].add(Calendar.DAY_OF_MONTH, 42);

		this.setTag(startTime);

		return cals;
	}

	@Override
	public void redrawCalendarView(long currentTime) {

		// Tile tags are Long millis, so the boxed currentTime finds a tile only when it is exactly
		// that tile's midnight. Days outside the grid are ignored.
		ViewGroup rootTile = (ViewGroup)this.root.findViewWithTag(currentTime);
		if(rootTile != null){

			DatabaseHelper dbHelp = new DatabaseHelper(mContext);
			SQLiteDatabase db = dbHelp.getWritableDatabase();

			// Looks up only rows whose currentTime equals the tile's millis, the same match that
			// init uses.
			Cursor cursor = db.query("DiaryTable" // テーブル名
					, DiaryData.Column.columns // カラム名。nullの場合は全てのカラム
					, "currentTime=" + currentTime
					, null // 行の条件式の?をカラム名に置き換え最後のnullと同じ順で指定
					, null // グルーピング条件式
					, null // グルーピングした行の条件式
					, "currentTime"	// ソート準拠。
			);

			// 日記データ
			ImageView characterImage = (ImageView)rootTile.findViewById(R.id.character);
			if ( cursor != null ) {
				if(cursor.moveToNext()){
					if(cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION) != 0){
						characterImage.setImageResource(calendarResources.getCmCharImages()[cursor.getInt(DiaryData.Column.COLUMN_INDEX_TENSION) - 1]);
						//AnimationDrawableの準備
						final AnimationDrawable animDrawable = (AnimationDrawable) characterImage.getDrawable();
						characterImage.post(new Runnable() {
							public void run() {
								animDrawable.start();
							}
						});

					}
					else{
						characterImage.setImageResource(0);
					}

				}
				else{
					// With no diary row or no cursor, the character image is cleared so that a
					// deleted entry leaves no image behind.
					characterImage.setImageResource(0);
				}
				cursor.close();
			}
			else{
				characterImage.setImageResource(0);
			}

			db.close();
		}
	}
}
