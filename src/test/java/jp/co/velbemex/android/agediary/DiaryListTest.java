/*
 * Robolectric tests of the diary list and its DiaryFilter. The list opens from the monthly
 * calendar positioned on today. It first loads the future rows plus today and thirteen past days,
 * then loads seven more older days when scrolled to the end. Tension filters search beyond that
 * window. Stored days are written in UTC at whole DAY multiples of today, and days() and date()
 * map rows and labels back to offsets from today.
 */
package jp.co.velbemex.android.agediary;

import static jp.co.velbemex.android.agediary.MonthlyCalendarTest.DAY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.adapter.DiaryFilter;
import jp.co.velbemex.android.agediary.adapter.DiaryListAdapter;
import jp.co.velbemex.android.agediary.container.DiaryData;

@RunWith(RobolectricTestRunner.class)
public class DiaryListTest {

	/**
	 * The current time cut down to a whole multiple of DAY; store(), days() and date() all measure
	 * from it, so their offsets agree.
	 */
	private final long today = System.currentTimeMillis() / DAY * DAY;

	@Test
	public void listOpensOnTodayLoadsOlderAtTheEndAndOpensADay() {
		// Stores 30 days, from 5 ahead to 24 back, all with tension 2.
		for (int d = 5; d >= -24; d--) {
			store(d, 2);
		}
		Activity list = openList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.ad).getVisibility());
		ListView lv = (ListView) list.findViewById(R.id.diary_list);
		// Five future rows plus today and 13 past days; the other eleven older days wait until
		// scrolling.
		assertEquals(5 + 14, lv.getCount());
		// Position 5 is today, just after the five future rows.
		assertEquals(5, lv.getFirstVisiblePosition());
		// Today's row, now the first visible child, is the only one with a highlight background.
		assertNotNull(lv.getChildAt(0).getBackground());
		assertNull(lv.getChildAt(1).getBackground());
		// The range labels span 13 days back to 5 ahead, in the same format date() produces.
		assertEquals(date(-13) + "|" + date(5), range(list));

		// a tap on today's row opens the day; an edit there is handed on to the calendar and the list reloads
		lv.performItemClick(lv.getChildAt(0), 5, 0);
		Intent dayIntent = Screens.nextIntent(list);
		assertEquals(today, dayIntent.getLongExtra("selectDate", 0));
		Activity daily = Screens.start(dayIntent);
		daily.findViewById(R.id.btn_editdiary).performClick();
		Intent editIntent = Screens.nextIntent(daily);
		Activity edit = Screens.start(editIntent);
		((EditText) edit.findViewById(R.id.edit_Event)).setText("changed");
		edit.findViewById(R.id.CompleteButton).performClick();
		shadowOf(daily).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// Results go back up the chain: editor to day page, then day page to list.
		shadowOf(list).receiveResult(dayIntent, Activity.RESULT_OK, shadowOf(daily).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The list passes the changed day on to its own caller and reloads, so the new text
		// appears.
		assertArrayEquals(new long[] {today}, shadowOf(list).getResultIntent().getLongArrayExtra("millis"));
		assertTrue(Screens.texts(list).contains("changed"));

		// Selecting the last row triggers the next load of seven older days, so the count grows to
		// 26 and the start label moves to day -20.
		lv.setSelection(lv.getCount() - 1);
		ShadowLooper.idleMainLooper();
		assertEquals(5 + 14 + 7, lv.getCount());
		assertEquals(date(-20) + "|" + date(5), range(list));
	}

	@Test
	public void futureAndFourteenPastRowsSplitAtTodayFilteredByTension() {
		Activity list = openList();
		// With nothing stored yet, the bar holding the range labels is hidden.
		assertEquals(View.GONE, ((View) list.findViewById(R.id.list_start).getParent()).getVisibility());
		store(3, 3);
		store(2, 1);
		store(1, 3);
		for (int d = 0; d >= -29; d--) {
			// Tension cycles 1, 2, 3 going back: day 0 gives 1, day -1 gives 2, day -2 gives 3,
			// day -3 gives 1 again.
			store(d, -d % 3 + 1);
		}
		ListView lv = (ListView) list.findViewById(R.id.diary_list);
		list.findViewById(R.id.btn_fillter_all).performClick();
		// "All" keeps the loaded window: three future days, today and thirteen past, 17 rows in
		// all.
		assertEquals("3 2 1 0 -1 -2 -3 -4 -5 -6 -7 -8 -9 -10 -11 -12 -13", days(lv));
		assertEquals(3, lv.getFirstVisiblePosition());
		list.findViewById(R.id.btn_fillter_level_3).performClick();
		// Level filters reach every stored day, including day -29, which "all" has not loaded.
		assertEquals("3 1 -2 -5 -8 -11 -14 -17 -20 -23 -26 -29", days(lv));
		list.findViewById(R.id.btn_fillter_level_1).performClick();
		assertEquals("2 0 -3 -6 -9 -12 -15 -18 -21 -24 -27", days(lv));
		list.findViewById(R.id.btn_fillter_level_2).performClick();
		assertEquals("-1 -4 -7 -10 -13 -16 -19 -22 -25 -28", days(lv));

		// coming back from a day without a change keeps the filter
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// A canceled result with no data must keep the level 2 filter rather than reload
		// everything.
		shadowOf(list).receiveResult(Screens.nextIntent(list), Activity.RESULT_CANCELED, null);
		assertEquals("-1 -4 -7 -10 -13 -16 -19 -22 -25 -28", days(lv));
	}

	@Test
	public void diaryFilterKeepsTheTensionGivenAsText() throws Exception {
		List<DiaryData> all = new ArrayList<DiaryData>();
		for (int t = 0; t <= 3; t++) {
			DiaryData d = new DiaryData();
			d.setTension(t);
			all.add(d);
		}
		List<DiaryData> shown = new ArrayList<DiaryData>();
		DiaryListAdapter adapter = new DiaryListAdapter(RuntimeEnvironment.getApplication(), 0, shown);
		DiaryFilter filter = new DiaryFilter(adapter, all, shown, RuntimeEnvironment.getApplication());
		// The filter text is a tension number as a string; "3" keeps only the tension 3 diary, and
		// "" brings back all four.
		run(filter, "3");
		assertEquals(1, adapter.getCount());
		assertEquals(3, adapter.getItem(0).getTension());
		run(filter, "");
		assertEquals(4, adapter.getCount());
	}

	/** Filters on the filter's own thread and waits for the published rows. */
	private static void run(Filter filter, CharSequence text) throws InterruptedException {
		// done[0] stays -1 until the listener gets the published count.
		final int[] done = {-1};
		filter.filter(text, count -> done[0] = count);
		// Filtering runs on a worker thread and publishes on the main looper, so the loop sleeps
		// and drains the looper. It gives up after 500 rounds of 10 ms, and any later assertion
		// then fails.
		for (int i = 0; i < 500 && done[0] < 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	private static Activity openList() {
		// Opens the list as a returning user would, from the monthly calendar's list button.
		Activity monthly = EditDiaryTest.monthly();
		monthly.findViewById(R.id.btn_diarylist).performClick();
		Activity list = Screens.next(monthly);
		ShadowLooper.idleMainLooper();
		return list;
	}

	private void store(int day, int tension) {
		// A UTC Time keeps the stored day on the same DAY grid as today: store(-2, 3) saves a
		// tension 3 diary for today - 2 DAY.
		Time t = new Time("UTC");
		t.set(today + day * DAY);
		DiaryData d = new DiaryData(RuntimeEnvironment.getApplication(), t);
		d.setTension(tension);
		d.save();
	}

	/** The listed days, counted from today. */
	private String days(ListView lv) {
		ShadowLooper.idleMainLooper();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			// For a row stored at today + 3 DAY, subtracting today and dividing by DAY gives 3.
			long t = ((DiaryData) lv.getItemAtPosition(i)).getCurrentTime().toMillis(true);
			out.append(i > 0 ? " " : "").append((t - today) / DAY);
		}
		return out.toString();
	}

	private static String range(Activity list) {
		return ((TextView) list.findViewById(R.id.list_start)).getText() + "|"
				+ ((TextView) list.findViewById(R.id.list_end)).getText();
	}

	private String date(int day) {
		// Uses the default locale's date format, pinned to UTC so it matches the days store()
		// writes.
		DateFormat df = DateFormat.getDateInstance();
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(today + day * DAY));
	}
}
