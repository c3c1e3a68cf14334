/*
 * Runs in the background between a progress dialog shown in onPreExecute and dismissed in
 * onPostExecute. doInBackground computes a date window, fetches the feed, cuts it down to a JSON
 * object and inserts one row per holiday date inside a single transaction. onPostExecute reports
 * failure with a toast. When the callback flag is set, it also marks first setup as done and
 * replaces the calling activity with the last-used calendar.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import jp.co.velbemex.android.agediary.database.DatabaseHelper;
import jp.co.velbemex.android.library.backup.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a holiday feed and replaces the contents of HolidayTable. The result is 1, or 0 when
 * the download or its parse failed; the old rows then stay.
 */
public class HolidayLoadTask extends AsyncTask<Integer, Integer, Integer> {
	private final ProgressDialog dialog;
	private final Context context;
	/**
	 * When true, the task also closes the calling screen after loading, so context must then be an
	 * Activity.
	 */
	private final boolean callback;
	/**
	 * Either a full URL starting with http, which is used as it is, or a calendar id that is built
	 * into a feed URL.
	 */
	private final String url;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            画面（ダイアログ出力のためContext）
	 */
	public HolidayLoadTask(Context context, boolean callback, String url) {
		this.context = context;
		this.url = url;
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.msg_get_holidays));
		this.callback = callback;
	}

	/**
	 * 非同期処理の開始前に呼び出されるコールバックメソッド
	 */
	@Override
	public void onPreExecute() {
		// プログレスダイアログを表示
		dialog.show();
	}

	/**
	 * 非同期処理の本体処理（１）
	 * 
	 * 通信開始＆JSONのダウンロード＆ダウンロード結果を DB に登録します。
	 */
	@Override
	protected Integer doInBackground(Integer... arg0) {

		final DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Stays 0 unless every step up to marking the transaction successful completes.
		int result = 0;

		db.beginTransaction();
		try {

			// Old rows are deleted in the same transaction as the new ones are added, so if the
			// download or parse fails, the old rows stay.
			db.delete("HolidayTable", null, null);

			Time time = new Time();

			// 取得開始期間を取得
			Calendar cal = Calendar.getInstance();
			// The window runs from 1 January of last year to 31 December of next year, keeping the
			// current time of day. Run in year Y, start is 1 January of Y-1 and end is 31 December
			// of Y+1.
			cal.add(Calendar.YEAR, -1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DATE, 1);
			time.set(cal.getTimeInMillis());
			String start = time.format3339(true);

			cal.add(Calendar.YEAR, 2);
			// The month is set before the day, so getActualMaximum returns December's 31 days.
			cal.set(Calendar.MONTH, 11);
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			time.set(cal.getTimeInMillis());
			String end = time.format3339(true);

			LogWriter.d("HolidayLoadTask", "start=" + start + " end=" + end + " url=" + url);

			// カレンダーIDからURLを組み立てる
            URL myUrl;
            // Only the calendar id form gets the start and end window; a full URL is fetched
            // unchanged.
            if (url.startsWith("http")) {
            	myUrl = new URL(url);
            } else {
            	myUrl = new URL("http://www.google.com/calendar/feeds/"
                		+ URLEncoder.encode(url)
                		+ "/public/full-noattendees?start-min="
                		+ start
                		+ "&start-max="
                		+ end
                		+ "&alt=json-in-script&callback=callbackHoliday&max-results=1000000");
            }
			// ダウンロードを開始（InputStreamを開く）
			InputStream is = myUrl.openStream();
			// 文字コードを指定して、InputSteramをInputStreamReaderに変換し、さらにBufferedReaderに変換して読み込む
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			String str;
			String jsonStr = "";
			while ((str = br.readLine()) != null) {
				jsonStr += str;
			}
			br.close();
			// The feed is JSON wrapped in a script callback, so only the text from the first '{'
			// to the last '}' is parsed. With no brace, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException, which is caught below as a failed load.
			jsonStr = jsonStr.substring(jsonStr.indexOf('{'),
					jsonStr.lastIndexOf('}') + 1);
			JSONObject obj = new JSONObject(jsonStr);
			JSONObject feed = obj.getJSONObject("feed");

			JSONArray entryObj = feed.getJSONArray("entry");
			LogWriter.d("HolidayLoadTask", "doInBackground 2");
			// Each entry may list several gd$when items. Each start time becomes its own row
			// holding the entry's title, the time in milliseconds and the RFC 3339 string.
			for (int i = 0; i < entryObj.length(); i++) {
				JSONObject jsonObj = entryObj.getJSONObject(i);
				String title = jsonObj.getString("title");
				JSONArray whenObj = jsonObj.getJSONArray("gd$when");
				for (int j = 0; j < whenObj.length(); j++) {
					String date = whenObj.getJSONObject(j).getString(
							"startTime");
					// 取得したデータをDBに登録する
					ContentValues values = new ContentValues();

					Time timed = new Time();
					timed.parse3339(date);
					Calendar holidayCal = Calendar.getInstance();
					holidayCal.setTimeInMillis(timed.toMillis(true));

					values.put("title", title);
					values.put("date",
							holidayCal.getTimeInMillis());
					values.put("datetime",
							timed.format3339(true));
					LogWriter.d("HolidayLoadTask", "doInBackground put "
							+ holidayCal.getTime().toGMTString());
					db.insert("HolidayTable", null, values);
				}
			}
			LogWriter.d("HolidayLoadTask", "doInBackground 3");
			db.setTransactionSuccessful();
			result = 1;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Reached on success and after each caught exception, so the transaction is ended and the
		// database closed in both cases.
		db.endTransaction();
		db.close();

		return result;
	}

	/**
	 * 非同期処理の本体処理（２）
	 * 
	 * ダイアログを閉じます。
	 */
	@Override
	public void onPostExecute(Integer v) {

		dialog.dismiss();
		// 0 means the download or the parse failed; the toast is shown before the navigation
		// below.
		if (v == 0) {
			Toast.makeText(context, R.string.msg_get_holidays_failed, Toast.LENGTH_LONG).show();
		}

		if (callback) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first_settings", true);
			editor.commit();
			// When last_calendar is not stored, the monthly calendar opens; any value other than
			// Monthly opens the weekly one.
			String last_calendar = settings.getString("last_calendar",
					"Monthly");

			if (last_calendar.equals("Monthly")) {
				Intent intent = new Intent(context,
						MonthlyCalendarActivity.class);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context,
						WeeklyCalendarActivity.class);
				context.startActivity(intent);
			}
			((Activity) context).finish();
		}

	}

}
