/*
 * Shows a list dialog of actions for one calendar day: marking it as a holiday or normal day, or
 * giving it a background colour. Both actions first turn currentTime into the same day key, a Time
 * at midnight whose all-day RFC 3339 string is the "datetime" value used to look up, update,
 * insert and delete rows in HolidayTable and CalendarColors. The holiday action reads the stored
 * state to preselect a choice in a second dialog, and its OK button writes or deletes the row and
 * changes the day cell's background. The colour action opens a ColorPicker preloaded from the
 * stored colour. Every confirmed change ends with updateWidget, which asks the widget service to
 * redraw.
 */
package jp.co.velbemex.android.agediary.view;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.velbemex.android.agediary.R;
import jp.co.velbemex.android.agediary.database.DatabaseHelper;
import jp.co.velbemex.android.library.backup.util.LogWriter;

public class DateUtilDialog extends AlertDialog {
    /**
     * Action of the intent sent by updateWidget; the app's widget service is expected to respond
     * to it.
     */
    public static final String ACTION_APPWIDGET_UPDATE = "jp.co.velbemex.android.elenote.AppWidgetUpdate";
    private AlertDialog dialog;
    /**
     * Index into R.array.holidayArray: 0 means holiday and 1 means normal day. It is reset each
     * time the holiday dialog opens, changed on every tap and read by the OK button.
     */
    private int choiceItem = 1;
    /**
     * Kept so that updateWidget can build and start the service intent after the constructor
     * returns.
     */
    Context context=null;
	
	
	/**
	 * currentTime is the day in milliseconds, root is the day cell (its parent gets the holiday
	 * background), and con is a second context used for resource lookup.
	 */
	protected DateUtilDialog(final Context context, final long currentTime, final View root, final Context con) {
		super(context);
		this.context = context;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Selects the character-specific day-off drawable "ca_<n>_dayoff"; it falls back to 1 when
		// nothing is stored.
		final int charNum = prefs.getInt("CHARACTER_NO", 1);
		
		setTitle(R.string.ContextMenuTitle);
	      ListView list = new ListView(context);
	      // set options
	      ArrayAdapter<String> adap = new ArrayAdapter<String>(context,
	    		  R.layout.simple_list_item_1,
	    		  context.getResources().getStringArray(R.array.dateUtilsArray));
	      list.setAdapter(adap);
	      list.setBackgroundColor(Color.WHITE);
	      
	      // The millis are read as a UTC instant, so the calendar fields and weekDay come from the
	      // UTC date. The local zone name is then put back without recomputing, so those same
	      // fields now mean local midnight of that date.
	      final Time time = new Time();
		  String backupTimeZone = time.timezone;
		  time.switchTimezone("UTC");
		  time.set(currentTime);
		  time.timezone = backupTimeZone;
		  time.hour = 0;
		  time.minute = 0;
		  time.second = 0;
	      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 opens the holiday dialog. The preselected choice comes from the
				// stored row when there is one, and otherwise from the weekday.
				if (position == 0) { // 祝日に設定
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					final DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
					final SQLiteDatabase mDatabase = mDatabaseHelper.getWritableDatabase();
					// All-day formatting gives a date-only string, so every time of the same day
					// maps to one row key.
					String where = "datetime='" + time.format3339(true) + "'";
					Cursor c = mDatabase.query("HolidayTable", null, where, null, null, null, null);
					// When a row exists, its onoff column decides. With no row, a Saturday or
					// Sunday defaults to holiday (choice 0) and any other day to normal (choice
					// 1).
					if (c != null && c.getCount() > 0) {
						// データが取得できれば休日か否かはonoffカラムで判断
						if (c.moveToNext()) {
							if (c.getInt(c.getColumnIndex("onoff")) == 1) {
								// 祝日
								choiceItem = 0;
							} else {
								// 通常日
								choiceItem = 1;
							}
						} else {
							choiceItem = 0;
						}
					} else {
						// データが取得できなければ平日にするか土日は休日にする
						if (time.weekDay == Time.SATURDAY || time.weekDay == Time.SUNDAY) {
							choiceItem = 0;
						} else {
							choiceItem = 1;
						}
					}
					if (c != null) {
						c.close();
					}
					// The database is closed before the choice dialog appears; the OK handler
					// opens a new connection of its own.
					mDatabase.close();
					mDatabaseHelper.close();
					
					ad.setTitle(R.string.SettingHoliday);
					ad.setSingleChoiceItems(R.array.holidayArray, choiceItem, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Tapping only records the choice; nothing is saved until OK.
							choiceItem = which;
						}
					});
					ad.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 選択処理。選択した内容によって対応
							if (choiceItem == 0) {
								// 背景の変更
								// select your Drawables
								int backgroundImageId = context.getResources().getIdentifier("ca_"+charNum+"_dayoff", "drawable",
										context.getPackageName());
				 
								// get a reference to the already created main layout
								View mainLayout = (View) root.getParent();
				 
								//set the background image on the layout
								mainLayout.setBackgroundResource(backgroundImageId);
								
								// DBに保存
								final ContentValues mValues = new ContentValues();
								// The row is upserted: update by datetime, then insert only when
								// the update changed zero rows.
								mValues.put("date", time.toMillis(true));
								mValues.put("datetime", time.format3339(true));
								mValues.put("title", "");
								mValues.put("onoff", 1);

								DatabaseHelper mDatabaseHelper =new DatabaseHelper(context);
								SQLiteDatabase mDatabase =mDatabaseHelper.getWritableDatabase();
								int i= mDatabase.update("HolidayTable", mValues, "datetime='" + time.format3339(true) + "'", null);
								if (i==0){
									mDatabase.insert("HolidayTable",null, mValues);
								}
								mDatabase.close();
								mDatabaseHelper.close();
							} else {
								// 平日に設定する
								LogWriter.d("DateUtilDialog", "holiday off");
								// A weekend day is holiday by default, so making it normal needs
								// an explicit onoff 0 row. A weekday is already normal with no
								// row, so its row is simply deleted.
								if (time.weekDay == Time.SATURDAY || time.weekDay == Time.SUNDAY) {
									LogWriter.d("DateUtilDialog", "holiday off");
									// - weekday = 6 or 0 is holiday -
									// 土日なら、無効に保存する
									final ContentValues mValues = new ContentValues();
									mValues.put("date", time.toMillis(true));
									mValues.put("datetime", time.format3339(true));
									mValues.put("title", "");
									mValues.put("onoff", 0);

									DatabaseHelper mDatabaseHelper =new DatabaseHelper(context);
									SQLiteDatabase mDatabase =mDatabaseHelper.getWritableDatabase();
									int i= mDatabase.update("HolidayTable", mValues, "datetime='" + time.format3339(true) + "'", null);
									if (i==0){
										mDatabase.insert("HolidayTable",null, mValues);
									}
									mDatabase.close();
									mDatabaseHelper.close();
								} else {
									// 平日なら、削除
									DatabaseHelper mDatabaseHelper =new DatabaseHelper(context);
									SQLiteDatabase mDatabase =mDatabaseHelper.getWritableDatabase();
									mDatabase.delete("HolidayTable", "datetime='" + time.format3339(true) + "'", null);
									mDatabase.close();
									mDatabaseHelper.close();
								}
								
								
								//select your Drawables
								int emId = con.getResources().getIdentifier("cd_event_marker_blank", "drawable", con.getPackageName());
				 
								// get a reference to the already created main layout
								View mainLayout = (View) root.getParent();
								
				 
								//set the background image on the layout
								mainLayout.setBackgroundResource(0);
								
								
							}
							// Here dialog is the parameter (the choice dialog), not the field, so
							// both this dialog and the list dialog close.
							updateWidget();
							dialog.dismiss();
							DateUtilDialog.this.dismiss();
						}
					});
					// Cancel closes only the choice dialog, and the list dialog stays open.
					ad.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// そのままダイアログを消す
									dialog.dismiss();
								}
							});
					ad.create().show();
				}
				// Position 1 builds the colour picker and shows it at once.
				if (position == 1) { // 色を付ける
					showColorPicker(context, currentTime, root).show();
				}
			}
	      });
	      setView(list);
	}
	
	
	/**
	 * Builds the picker with the same midnight day key as the constructor. It preloads any stored
	 * colour and wires a click handler that saves or clears it. The caller must show the returned
	 * dialog.
	 */
	public AlertDialog showColorPicker(final Context context, long currentTime
			, final View root) {
		final ColorPicker colorPicker = new ColorPicker(context);
		
		final Time time = new Time();
		String backupTimeZone = time.timezone;
		time.switchTimezone("UTC");
		time.set(currentTime);
		time.timezone = backupTimeZone;
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		time.allDay = true;
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int color = colorPicker.getCurrentColor();
				DatabaseHelper mDatabaseHelper =new DatabaseHelper(context);
				SQLiteDatabase mDatabase =mDatabaseHelper.getWritableDatabase();
				// White counts as "no colour": the row is deleted and the cell's background and
				// tag are cleared, instead of white being stored.
				if (color != Color.WHITE) {
					ContentValues mValues = new ContentValues();
					mValues.put("date", time.toMillis(true));
					mValues.put("datetime", time.format3339(true));
					mValues.put("color", color);

					int i=mDatabase.update("CalendarColors", mValues, "datetime='" + time.format3339(true) + "'", null);
					if (i==0){
						mDatabase.insert("CalendarColors",null, mValues);
					}
					root.setBackgroundColor(color);
				} else {
					// 色を無しに保存
					mDatabase.delete("CalendarColors", "datetime='" + time.format3339(true) + "'", null);
					root.setBackgroundResource(0);
					root.setTag(null);
					
				}
				mDatabase.close();
				mDatabaseHelper.close();

				dialog.dismiss();
				DateUtilDialog.this.dismiss();
				updateWidget();
			}
		};
		colorPicker.setOnClickListener(click);
		// When no row is stored for the day, the picker keeps whatever colour it starts with.
		DatabaseHelper mDatabaseHelper =new DatabaseHelper(context);
		SQLiteDatabase mDatabase =mDatabaseHelper.getWritableDatabase();
		String where = "datetime='" + time.format3339(true) + "'";
		Cursor c = mDatabase.query("CalendarColors", null, where, null, null, null, null);
		if (c != null && c.getCount() > 0) {
			if (c.moveToNext()) {
				colorPicker.setCurrentColor(c.getInt(c.getColumnIndex("color")));
			}
		}
		if (c != null) {
			c.close();
		}
		mDatabase.close();
		mDatabaseHelper.close();
		return colorPicker;
	}
	
	/*
	 * Service呼び出し
	 */
	final void updateWidget() {
		// Asks the app's widget service to redraw after any holiday or color change. The package is
		// named, as a service intent must be explicit from Android 5 on.
		final Intent intentWidgetService = new Intent(ACTION_APPWIDGET_UPDATE);
		intentWidgetService.setPackage(context.getPackageName());
		context.startService(intentWidgetService);
	}
}
