/*
 * Abstract base for calendar views: the constructor loads the default shared preferences, a
 * CalendarResources helper, an inflater and resources, and seeds the UTC calendars from the given
 * first date. Subclasses build their screens in createCalendarViews, which onLayout calls on every
 * layout pass, and redraw for a new date through redrawCalendarView. onMeasure stores the incoming
 * measure specs in protected fields that subclasses can read.
 */
package jp.co.velbemex.android.agediary.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.R;
import jp.co.velbemex.android.agediary.util.CalendarResources;

/**
 * カレンダー表示をする共通aクラス
 * 
 * 
 *
 */
public abstract class CalendarView extends ViewGroup {

	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	protected static final long DAY_MILLIS = 86400000l;		// 24 hours
	protected static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

	protected Context mContext;
	protected SharedPreferences pref;
	
	protected LayoutInflater inflater;
	protected CalendarResources calendarResources;
	protected Resources res;
	
	protected int mWidthMeasureSpec;
	protected int mHeightMeasureSpec;
	
	/**
	 * Created in the device's default time zone; the constructor then switches it to UTC and
	 * clears its time fields.
	 */
	protected final Calendar todayCal = Calendar.getInstance();
	protected final Calendar currentTime = Calendar.getInstance(UTC_TIMEZONE);
	protected final Calendar startTime = Calendar.getInstance(UTC_TIMEZONE);
	protected final Calendar endTime = Calendar.getInstance(UTC_TIMEZONE);

	/** 対象月 */
	protected int targetMask = 0;
	
	public CalendarView(Context context, long firstDate) {
		
		super(context);
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		this.currentTime.setTimeInMillis(firstDate);
		// The zone is switched before the time fields are cleared, so the zeroing is done in UTC
		// and todayCal lands on midnight UTC of the current UTC date, in line with the other UTC
		// calendars.
		this.todayCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.todayCal.set(Calendar.HOUR_OF_DAY, 0);
		this.todayCal.set(Calendar.MINUTE, 0);
		this.todayCal.set(Calendar.SECOND, 0);
		this.todayCal.set(Calendar.MILLISECOND, 0);
		
		mContext = context;
		calendarResources = new CalendarResources(mContext);

		// currentTime and startTime both begin at firstDate, while endTime keeps the moment the
		// view was created.
		this.startTime.setTimeInMillis(firstDate);

		inflater = LayoutInflater.from(context);
		res = mContext.getResources();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every layout pass measures and lays out the calendar's root; it is added only once.
		createCalendarViews();
		// The id is set again on every layout pass, after the subclass has built its views.
		this.setId(R.id.CalendarView);
	}

	@Override
	public final void onAnimationEnd() {}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Kept in protected fields so subclasses can read the last specs this view received.
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;

		// カレンダーのサイズを設定
		setMeasuredDimension(mWidthMeasureSpec, mHeightMeasureSpec);
	}

	/**
	 * カレンダー表示の各画面を生成する
	 */
	public abstract void createCalendarViews();

	/**
	 * カレンダー表示の画面を再表示する
	 */
	public abstract void redrawCalendarView(long date);

}
