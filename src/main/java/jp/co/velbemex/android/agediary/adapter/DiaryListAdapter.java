/*
 * Turns each diary entry into a list row. It inflates a row layout chosen by the character number
 * in the default shared preferences, then fills in the texts, the date, a weekday image and an
 * animated tension image. A row whose entry time equals todayCal gets a highlighted background.
 * todayCal is worked out once in the constructor, and the images come from CalendarResources.
 */
package jp.co.velbemex.android.agediary.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.R;
import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.agediary.util.CalendarResources;
import jp.co.velbemex.android.library.backup.util.LogWriter;

public class DiaryListAdapter extends ArrayAdapter<DiaryData> {
    /**
     * The zone is set to UTC and the time-of-day fields are zeroed, and only once, at
     * construction. The day that getView highlights therefore does not move on while this adapter
     * exists.
     */
    protected final Calendar todayCal = Calendar.getInstance();
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
	List<DiaryData> diaryDatas;
	protected CalendarResources calendarResources;

	private LayoutInflater inflater;

	private Context mContext;

	public DiaryListAdapter(Context context, int textViewResourceId, List<DiaryData> objects) {
		super(context, textViewResourceId, objects);
		/**
		 * 現在日付を最額に持つCALENDAR
		 * cal時刻を0時0分0秒0ミリ秒とする(日付だけに絞る)
		 */
		todayCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);

		mContext = context;
		diaryDatas = objects;
		calendarResources = new CalendarResources(mContext);
		inflater = LayoutInflater.from(context);
	}

	@Override
    public View getView(final int position, View view, ViewGroup parent) {
		// The preference is read on every call, with 1 as the default: a value of 2 selects the
		// layout named "diary_2_list_item".
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		int charNum = sharedPreferences.getInt("CHARACTER_NO", 1);

		// Only a row with no recycled view is inflated. A recycled row keeps the layout it was
		// first inflated with, even after the character preference changes.
		if (view == null) {
			int xmlid = mContext.getResources().getIdentifier("diary_" + charNum + "_list_item", "layout",  mContext.getPackageName());
			view = inflater.inflate(xmlid,  null);
		}

		TextView tv = (TextView) view.findViewById(R.id.comment);
		tv.setText(this.getItem(position).getEventText());

		tv = (TextView) view.findViewById(R.id.comment_good);
		tv.setText(this.getItem(position).getAgeComment());

		tv = (TextView) view.findViewById(R.id.comment_bad);
		tv.setText(this.getItem(position).getSageComment());

		tv = (TextView) view.findViewById(R.id.date);
		// Time.format with "%m/%d" gives the month and day with two digits each, such as "03/07".
		tv.setText( this.getItem(position).getCurrentTime().format("%m/%d"));

		final ImageView headerImage = (ImageView) view.findViewById(R.id.level);
		// A tension of 0 shows no image. Any other tension indexes the image array at tension-1,
		// so tensions 1 to 3 map to images 0 to 2.
		if (this.getItem(position).getTension() != 0) {
			headerImage.setImageResource(calendarResources.getCwCharImages()[this.getItem(position).getTension()-1]);
			// The animation is started through post, so it runs on the UI thread after this call,
			// once the view holds the image; the cast needs the image to be an AnimationDrawable.
			headerImage.post(new Runnable() {
				public void run() {
					AnimationDrawable animDrawable = (AnimationDrawable) headerImage.getDrawable();
					if (animDrawable != null) {
						animDrawable.start();
					}
				}
			});
		} else {
			// Resource 0 clears the image, so a recycled row does not keep the previous entry's
			// tension image.
			headerImage.setImageResource(0);
		}

		ImageView weekImage = (ImageView) view.findViewById(R.id.week);
		// Time.weekDay runs from 0 for Sunday to 6 for Saturday and is used directly as the index
		// into the week images.
		weekImage.setImageDrawable(calendarResources.getWeekImages().getDrawable(this.getItem(position).getCurrentTime().weekDay));

		LogWriter.d("DiaryListAdapter", "currentTime="+this.getItem(position).getCurrentTime().format2445()+" cal="+todayCal.getTime().toGMTString());

        // Only an entry whose millis exactly equal todayCal's instant counts as today;
        // toMillis(true) ignores daylight saving.
        if (this.getItem(position).getCurrentTime().toMillis(true) == todayCal.getTimeInMillis()) {
            int identifier = mContext.getResources().getIdentifier("ca_" + calendarResources.getCharNum() + "_body_today", "drawable", mContext.getPackageName());
            // getIdentifier returns 0 when no "ca_<n>_body_today" drawable exists for the
            // character, so character 1's background is used instead.
            if (identifier == 0) {
                view.setBackgroundResource(R.drawable.ca_1_body_today);
            } else {
                view.setBackgroundResource(identifier);
            }
        }  else {
            // Clearing the background stops a recycled row from keeping the today highlight.
            view.setBackgroundResource(0);
        }

		return view;
	}

}
