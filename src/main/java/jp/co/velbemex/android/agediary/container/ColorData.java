package jp.co.velbemex.android.agediary.container;

import android.text.format.Time;

/**
 * One row of the CalendarColors table: the colour chosen for a day.
 */
public class ColorData {
	/** The colour as an ARGB int. */
	private int color;
	/** The day, parsed from the row's RFC 3339 datetime. */
	private Time dateTime;
	/** The day in milliseconds, as stored in the row's date column. */
	private long date;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Time getDateTime() {
		return dateTime;
	}

	public void setDateTime(Time dateTime) {
		this.dateTime = dateTime;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
