package jp.co.velbemex.android.agediary.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * アプリケーションデータベースヘルパークラス
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number runs onUpgrade. From version 1 it only adds TargetHistoryTable and keeps
	 * the stored data; from any other version it drops every table and erases all stored diaries,
	 * holidays and colors.
	 */
	private static final int DATABASE_VERSION = 2;

    /**
     * Only this table uses "if not exists", as version 2 added it: onUpgrade from version 1
     * creates it alone. onCreate runs only when the database file is new or after the drops in
     * onUpgrade.
     */
    private static final String CREATE_SQL_TARGET_HISTORY =
    	"create table if not exists TargetHistoryTable (" +
    	"_id integer primary key," +
    	"targetText text)";

    private static final String DROP_SQL_TARGET_HISTORY_TABLE =
		"drop table if exists TargetHistoryTable";

	/**
	 * The tension default of 2 must match DiaryData.TENSION_NORMAL.
	 */
	private static final String CREATE_SQL_DIARY_TABLE =
    	"create table DiaryTable (" +
    	"_id integer primary key," +
    	"currentTime integer not null," +
    	"eventText text," +
    	"ageComment text," +
    	"sageComment text," +
    	"message text," +
    	"tension integer default 2)";

    private static final String DROP_SQL_DIARY_TABLE =
		"drop table if exists DiaryTable";

    private static final String CREATE_HOLIDAY_SQL =
        	"create table HolidayTable (" +
        	"_id integer primary key autoincrement," +
        	"date long not null," +
        	"title text not null," +
        	"onoff integer default 1," +
        	"datetime text)";

    private static final String DROP_HOLIDAY_SQL =
    		"drop table if exists HolidayTable";

    private static final String CREATE_CALENDAR_COLOR_TABLE_SQL =
            " create table CalendarColors (" +
            "_id integer primary key autoincrement," +
            "date integer not null," +
            "color integer not null," +
            "datetime text)";

        private static final String DROP_CALENDAR_COLORS_SQL =
                "drop table if exists CalendarColors";


    private static final String DATABASE_NAME = "age_database.db";

	/**
	 * Constructor
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	    db.execSQL(CREATE_SQL_DIARY_TABLE);
	    db.execSQL(CREATE_SQL_TARGET_HISTORY);
	    db.execSQL(CREATE_CALENDAR_COLOR_TABLE_SQL);
	    db.execSQL(CREATE_HOLIDAY_SQL);
	}

	/*
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 had every table but TargetHistoryTable, so only that one is added.
		if (oldVersion == 1) {
			db.execSQL(CREATE_SQL_TARGET_HISTORY);
			return;
		}
		// From any other version every table is dropped, and then all of them are recreated empty
		// by onCreate.
		db.execSQL(DROP_SQL_DIARY_TABLE);
		db.execSQL(DROP_SQL_TARGET_HISTORY_TABLE);
		db.execSQL(DROP_HOLIDAY_SQL);
		db.execSQL(DROP_CALENDAR_COLORS_SQL);
		onCreate(db);
	}
}
