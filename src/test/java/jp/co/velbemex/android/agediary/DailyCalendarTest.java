/*
 * Robolectric tests of the daily diary page. They cover opening it from a month tile and its text,
 * pictures and menu icons. They also cover paging, the hand-offs to the editor, diary list, weekly
 * view and settings, delete with confirmation, and the results passed back to callers. Diaries are
 * seeded straight into DiaryTable as column/value pairs through helpers statically imported from
 * MonthlyCalendarTest. Screens are driven by clicks and by feeding results back with
 * receiveResult.
 */
package jp.co.velbemex.android.agediary;

import static jp.co.velbemex.android.agediary.MonthlyCalendarTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import jp.co.velbemex.android.agediary.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class DailyCalendarTest {

	@Test
	public void dayOpenedFromTheMonth() {
		long d = day(2025, 6, 3);
		// Seeds one diary for d: each column name is followed by its value.
		diary(d, "eventText", "Picnic", "ageComment", "sun", "sageComment", "ants", "message", "rest");
		Activity m = open(MonthlyCalendarActivity.class, d);
		tap(tile(m, d).findViewById(R.id.selector));
		Intent toDay = next(m, DailyCalendarActivity.class);
		Activity daily = Screens.start(toDay);
		// A day that already has a diary opens without starting anything further, unlike an empty
		// day, which goes to the editor at once.
		assertNull(Screens.nextIntent(daily));
		assertTrue(Screens.texts(daily).containsAll(Arrays.asList("Picnic", "sun", "ants", "rest")));
		// Checks the character picture and the day-number picture; the 3rd of the month gives
		// digit_3.
		assertEquals("chara_1_2 digit_3", pic(shown(daily), R.id.Feelings) + " " + pic(shown(daily), R.id.day_number));
		RoboMenu options = new RoboMenu(daily);
		daily.onPrepareOptionsMenu(options);
		String icons = "";
		for (int i = 0; i < options.size(); i++) {
			icons += art(options.getItem(i).getIcon()) + " ";
		}
		// Each prepared item adds its icon name and a space; the leading space is the first item,
		// whose icon contributes no name.
		assertEquals(" menu_button_refilset menu_button_version menu_button_share menu_button_quit ", icons);
		click(daily, R.id.btn_editdiary);
		// The editor is told which day to edit through "selectDate", here the shown day d.
		assertEquals(d, next(daily, EditDiaryActivity.class).getLongExtra("selectDate", 0));
		click(daily, R.id.nextPage);
		// June 4 has no diary, yet paging to it must not start the editor; the page only changes.
		assertNull(Screens.nextIntent(daily));
		assertEquals("digit_4", pic(shown(daily), R.id.day_number));
		assertFalse(Screens.texts(daily).contains("Picnic"));
		click(daily, R.id.toDay);
		// toDay jumps to the day of TODAY, whatever page was shown before.
		assertEquals("digit_" + date(TODAY).getDayOfMonth(), pic(shown(daily), R.id.day_number));
		click(daily, R.id.btn_diarylist);
		next(daily, DiaryListActivity.class);
		click(daily, R.id.btn_weekly);
		// The weekly view gets TODAY because toDay moved the page there.
		assertEquals(TODAY, next(daily, WeeklyCalendarActivity.class).getLongExtra("selectDate", 0));
		// The daily page's own result is fed back into the month; both screens must end up
		// finishing.
		shadowOf(m).receiveResult(toDay, shadowOf(daily).getResultCode(), shadowOf(daily).getResultIntent());
		assertTrue(daily.isFinishing() && m.isFinishing());
	}

	@Test
	public void deleteRemovesTheShownDayAndHandsItBack() {
		long d = day(2025, 6, 3);
		diary(d, "eventText", "stay");
		diary(d + DAY, "eventText", "go");
		Activity daily = open(DailyCalendarActivity.class, d);
		// The page moves to d + DAY before deleting, so the delete must act on the shown day, not
		// on the day the page was opened with.
		click(daily, R.id.nextPage);
		menu(daily, R.id.option_menu_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		// One row is left for d and none for d + DAY: only the shown day was removed.
		assertEquals("1 0", saved(d) + " " + saved(d + DAY));
		// The caller is told which day changed through the "millis" long array.
		assertArrayEquals(new long[] {d + DAY}, shadowOf(daily).getResultIntent().getLongArrayExtra("millis"));
		assertTrue(daily.isFinishing());
	}

	@Test
	public void anEditAfterGoingBackAndForthShowsOnTheShownDay() {
		long d = day(2025, 6, 10);
		diary(d, "eventText", "ten");
		Activity daily = open(DailyCalendarActivity.class, d);
		// Two steps back and one forward leave the page on d - DAY.
		click(daily, R.id.prevPage);
		click(daily, R.id.prevPage);
		click(daily, R.id.nextPage);
		click(daily, R.id.btn_editdiary);
		Intent edit = next(daily, EditDiaryActivity.class);
		assertEquals(d - DAY, edit.getLongExtra("selectDate", 0));
		diary(d - DAY, "eventText", "nine");
		// "select_time" names the day that was edited; the page reloads it and shows "nine".
		shadowOf(daily).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("select_time", d - DAY));
		assertEquals("nine", event(daily));
		click(daily, R.id.nextPage);
		assertEquals("ten", event(daily));
		click(daily, R.id.nextPage);
		// After paging to d + 2 DAY and back, the page sits on d + DAY, so the second result,
		// reusing the old intent, must refresh that day.
		click(daily, R.id.nextPage);
		click(daily, R.id.prevPage);
		diary(d + DAY, "eventText", "eleven");
		shadowOf(daily).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("select_time", d + DAY));
		assertEquals("eleven", event(daily));
	}

	@Test
	public void anotherDayChangedFromTheListLeavesTheShownDay() {
		long d = day(2025, 6, 3);
		diary(d, "eventText", "mine");
		diary(d + DAY, "eventText", "other");
		Activity daily = open(DailyCalendarActivity.class, d);
		click(daily, R.id.btn_diarylist);
		// The list reports a change only for d + DAY, so the shown day d keeps its own text.
		shadowOf(daily).receiveResult(next(daily, DiaryListActivity.class), Activity.RESULT_OK, new Intent().putExtra("millis", new long[] {d + DAY}));
		assertEquals("mine", event(daily));
	}

	@Test
	public void tweetWithoutAnAccountOffersTheSettings() {
		// A diary with tension 3 gives the tweet button a day to share.
		diary(day(2025, 6, 3), "tension", 3);
		Activity daily = open(DailyCalendarActivity.class, day(2025, 6, 3));
		click(daily, R.id.btn_tweet);
		assertEquals(daily.getString(R.string.tweet_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The neutral button of the no-account alert leads to the daily settings.
		press(AlertDialog.BUTTON_NEUTRAL);
		next(daily, DailyPreferenceActivity.class);
		menu(daily, R.id.option_menu_viewsetting);
		Intent settings = next(daily, DailyPreferenceActivity.class);
		// The setting is changed before the result arrives; the page must reread it on RESULT_OK
		// and redraw the picture.
		prefs().putInt("CHARACTER_NO", 4).commit();
		shadowOf(daily).receiveResult(settings, Activity.RESULT_OK, new Intent());
		assertEquals("chara_4_3", pic(shown(daily), R.id.Feelings));
	}

	private static String event(Activity daily) {
		return ((TextView) shown(daily).findViewById(R.id.text_Event)).getText().toString();
	}

	/**
	 * Counts the DiaryTable rows whose currentTime equals day exactly, through a fresh helper
	 * whose database is closed afterwards.
	 */
	private static long saved(long day) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		long n = DatabaseUtils.queryNumEntries(db, "DiaryTable", "currentTime=" + day);
		db.close();
		return n;
	}
}
