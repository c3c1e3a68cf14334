/*
 * Holds one day's diary entry and keeps it as a row of DiaryTable through DatabaseHelper. The
 * Context-and-Time constructor looks up the row whose currentTime column equals that time in
 * millis. If it finds one, it copies the row into the fields and marks the entry saved. save then
 * updates that row by id, or inserts a new row and keeps its id, and delete removes the rows
 * stored for the same time. Each of load, save and delete opens its own database and closes it
 * before returning.
 */
package jp.co.velbemex.android.agediary.container;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import jp.co.velbemex.android.agediary.database.DatabaseHelper;

/**
 * 指定された日付の日記データを取得
 * 取得した日付の日記データをセットして適宜Database操作を行う。
 *
 */
public class DiaryData {
	/**
	 * The row id, meaningful only while isSaved is true; before that it stays at its default of 0.
	 */
	private long id;
	private Time currentTime;
	private String eventText = "";
	private String ageComment = "";
	private String sageComment = "";
	private String message;
	private Context mContext;
	/**
	 * Starts at TENSION_NORMAL (2), the same as the tension column default, and load overwrites it
	 * with the stored value.
	 */
	private int tension = TENSION_NORMAL;
	public static final int TENSION_BAD = 1;
	public static final int TENSION_NORMAL = 2;
	public static final int TENSION_GOOD = 3;
	/**
	 * Chooses what save does: true updates the row with this id, false inserts a new row.
	 */
	private boolean isSaved = false;

	public static class Column {
		public static final String TABLE_NAME = "DiaryTable";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_CURRENT_TIME = "currentTime";
		public static final String COLUMN_EVENT_TEXT = "eventText";
		public static final String COLUMN_AGE_COMMENT = "ageComment";
		public static final String COLUMN_SAGE_COMMENT = "sageComment";
		public static final String COLUMN_MESSAGE = "message";
		public static final String COLUMN_TENSION = "tension";
		/**
		 * The order here must match the COLUMN_INDEX_* values below, because load reads the cursor
		 * by these fixed positions.
		 */
		public static final String[] columns = { 	COLUMN_ID,
													COLUMN_CURRENT_TIME,
													COLUMN_EVENT_TEXT,
													COLUMN_AGE_COMMENT,
													COLUMN_SAGE_COMMENT,
													COLUMN_MESSAGE,
													COLUMN_TENSION};
		public static final int COLUMN_INDEX_ID = 0;
		public static final int COLUMN_INDEX_CURRENT_TIME = 1;
		public static final int COLUMN_INDEX_EVENT_TEXT = 2;
		public static final int COLUMN_INDEX_AGE_COMMENT = 3;
		public static final int COLUMN_INDEX_SAGE_COMMENT = 4;
		public static final int COLUMN_INDEX_MESSAGE = 5;
		public static final int COLUMN_INDEX_TENSION = 6;
	}

	/**
	 * Leaves mContext and currentTime null, so setmContext and setCurrentTime must be called
	 * before load, save or delete.
	 */
	public DiaryData() {
	}

	/**
	 * Constructor
	 */
	public DiaryData(Context context, Time currentTime) {
		mContext = context;
		this.currentTime = currentTime;
		// Building an entry with this constructor already queries the database.
		load();
	}

	/**
	 * DBから指定された日付の日記を取得する。
	 *
	 */
	public void load() {
		DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Matches the exact millis from toMillis(true), the same key that save writes; if several
        // rows share the time, only the first one the cursor returns is read.
        Cursor cursor = db.query(Column.TABLE_NAME, Column.columns, Column.COLUMN_CURRENT_TIME + "="+currentTime.toMillis(true), null, null, null, null);
        if (cursor != null) {
           // With no row, the fields keep their defaults: empty texts, a null message, tension 2
           // and isSaved false.
           if (cursor.moveToNext()) {
        	  this.id = cursor.getLong(Column.COLUMN_INDEX_ID);
        	  this.eventText = cursor.getString(Column.COLUMN_INDEX_EVENT_TEXT);
        	  this.ageComment = cursor.getString(Column.COLUMN_INDEX_AGE_COMMENT);
        	  this.sageComment = cursor.getString(Column.COLUMN_INDEX_SAGE_COMMENT);
        	  this.message = cursor.getString(Column.COLUMN_INDEX_MESSAGE);
        	  this.tension = cursor.getInt(Column.COLUMN_INDEX_TENSION);
        	  // This sets the Time object the caller passed in, so the caller's Time changes too.
        	  this.currentTime.set(cursor.getLong(Column.COLUMN_INDEX_CURRENT_TIME));
        	  this.isSaved = true;
            }
            cursor.close();
        }
        db.close();
	}

	public int getTension() {
		return tension;
	}
	public void setTension(int tension) {
		this.tension = tension;
	}

	/**
	 * 日記データの保存
	 *
	 */
	public void save() {

		DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The time is stored with toMillis(true), the key load queries, so the row is found again
		// for the same Time.
		values.put(DiaryData.Column.COLUMN_CURRENT_TIME, currentTime.toMillis(true));
		values.put(DiaryData.Column.COLUMN_EVENT_TEXT, eventText);
		values.put(DiaryData.Column.COLUMN_AGE_COMMENT, ageComment);
		values.put(DiaryData.Column.COLUMN_SAGE_COMMENT, sageComment);
		values.put(DiaryData.Column.COLUMN_MESSAGE, message);
		values.put(DiaryData.Column.COLUMN_TENSION, tension);

		if (isSaved) {
				// The update is keyed by id, so a changed currentTime moves this row to the new
				// time and adds no second row.
				db.update(Column.TABLE_NAME, values, Column.COLUMN_ID+"="+id, null);
		} else {
			// SQLiteDatabase.insert returns the new row id, or -1 on error; isSaved is set to true
			// either way.
			id = db.insert(Column.TABLE_NAME, null, values);
			isSaved = true;
		}
        db.close();
	}

	public void delete() {
		DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DiaryData.Column.COLUMN_CURRENT_TIME, currentTime.toMillis(true));

		// Deletion is by time, not id, so it removes every row stored for that instant. isSaved is
		// cleared, so a later save inserts a new row.
		db.delete(Column.TABLE_NAME, Column.COLUMN_CURRENT_TIME + "=" + currentTime.toMillis(true), null);
		isSaved = false;
        db.close();
	}

	public long getId() {
		return id;
	}

	public Time getCurrentTime() {
		return currentTime;
	}

	public String getEventText() {
		return eventText;
	}

	public String getAgeComment() {
		return ageComment;
	}

	public String getSageComment() {
		return sageComment;
	}

	public String getMessage() {
		return message;
	}

	public Context getmContext() {
		return mContext;
	}

	public boolean isSaved() {
		return isSaved;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setCurrentTime(Time currentTime) {
		this.currentTime = currentTime;
	}

	public void setEventText(String eventText) {
		this.eventText = eventText;
	}

	public void setAgeComment(String ageComment) {
		this.ageComment = ageComment;
	}

	public void setSageComment(String sageComment) {
		this.sageComment = sageComment;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Setting true makes the next save update the row with the current id instead of inserting a
	 * new one.
	 */
	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}
}
