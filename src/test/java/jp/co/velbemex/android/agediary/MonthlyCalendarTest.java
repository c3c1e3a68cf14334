/*
 * Tests the monthly calendar screen and holds helpers that the weekly and daily tests use too.
 * Setup helpers recreate the state of an earlier run: prefs gives an editor with the first-run
 * flags set, row and diary insert database rows, and open commits the flags and starts a screen
 * for a day. Reads go through shown, which runs the looper and returns the flipper's current page.
 * Tiles are found by tags of UTC-midnight milliseconds, and pic, art and dayOff turn drawables
 * back into resource entry names for the assertions. Input helpers send taps, drags, swipes, menu
 * picks and dialog button presses.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;

import jp.co.velbemex.android.agediary.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MonthlyCalendarTest {
	static final long DAY = 86400000L;
	/**
	 * Truncates to a whole multiple of DAY, which is UTC midnight; for example 129600000 ms
	 * divides to 1 and becomes 86400000.
	 */
	static final long TODAY = System.currentTimeMillis() / DAY * DAY;

	@Test
	public void monthFromTheLauncher() {
		// A start_week_0 value of 2 gives a Monday first column, as the assertion on the first
		// tile below checks.
		prefs().putInt("start_week_0", 2).commit();
		diary(TODAY, "tension", 3);
		Activity m = Screens.settle(Screens.launch());
		assertEquals("digit_" + date(TODAY).getMonthValue(), pic(shown(m), R.id.month_number));
		assertEquals("ca_1_body_today", art(tile(m, TODAY).findViewById(R.id.today).getBackground()));
		assertEquals("chara_1_3", pic(tile(m, TODAY), R.id.character));
		LocalDate first = date((Long) shown(m).findViewById(R.id.mdate_0_0).getTag());
		assertEquals(DayOfWeek.MONDAY, first.getDayOfWeek());
		// A first cell less than seven days before the 1st means the 1st lies in the first row.
		assertTrue(first.plusDays(7).isAfter(date(TODAY).withDayOfMonth(1)));
		tap(tile(m, TODAY).findViewById(R.id.selector));
		assertEquals(TODAY, next(m, DailyCalendarActivity.class).getLongExtra("selectDate", 0));
		click(m, R.id.btn_diarylist);
		next(m, DiaryListActivity.class);
		menu(m, R.id.option_menu_version);
		next(m, VersionActivity.class);
		menu(m, R.id.option_menu_viewsetting);
		assertEquals(0, next(m, FullPreferenceActivity.class).getIntExtra("view_type", -1));
		click(m, R.id.btn_weekly);
		assertEquals(TODAY, next(m, WeeklyCalendarActivity.class).getLongExtra("selectDate", 0));
		// Switching to the weekly view finishes the monthly screen.
		assertTrue(m.isFinishing());
	}

	@Test
	public void monthsTurnByButtonsSwipesAndToday() {
		Activity m = open(MonthlyCalendarActivity.class, day(2025, 6, 3));
		click(m, R.id.nextPage);
		assertEquals("digit_7", pic(shown(m), R.id.month_number));
		click(m, R.id.prevPage);
		click(m, R.id.prevPage);
		// Starting in June: next goes to July, two prevs to May, the -200 swipe forward to June,
		// and the +200 swipe back to May.
		swipe(m, -200);
		assertEquals("digit_6", pic(shown(m), R.id.month_number));
		swipe(m, 200);
		assertEquals("digit_5", pic(shown(m), R.id.month_number));
		// A 200 px leftward drag begun on a tile turns forward a month, just as the header swipe
		// does.
		drag(tile(m, day(2025, 5, 17)).findViewById(R.id.selector), 20, -200);
		assertEquals("digit_6", pic(shown(m), R.id.month_number));
		// A 10 px move still counts as a tap and opens that day.
		drag(tile(m, day(2025, 6, 10)).findViewById(R.id.selector), 10, 0);
		assertEquals(day(2025, 6, 10), next(m, DailyCalendarActivity.class).getLongExtra("selectDate", 0));
		click(m, R.id.toMonth);
		assertEquals("digit_" + date(TODAY).getMonthValue(), pic(shown(m), R.id.month_number));
		menu(m, R.id.option_menu_finish);
		assertTrue(m.isFinishing());
	}

	@Test
	public void longPressSetsHolidaysAndAColour() {
		long tuesday = day(2025, 6, 3), saturday = day(2025, 6, 7);
		Activity m = open(MonthlyCalendarActivity.class, tuesday);
		// The Saturday shows holiday checked and is set to a normal day; the Tuesday shows normal
		// checked and is set to a holiday.
		setHoliday(m, saturday, 0, 1);
		setHoliday(m, tuesday, 1, 0);
		choose(m, tuesday, 1);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) picker.findViewById(R.id.colorList)).performItemClick(null, 2, 2);
		press(AlertDialog.BUTTON_POSITIVE);
		row("CalendarColors", "date", day(2025, 6, 5), "color", 0xff0000ff, "datetime", "2025-06-05");
		choose(m, day(2025, 6, 5), 1); // a colour off the palette: the Off row is checked
		assertEquals(0, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.colorList)).getCheckedItemPosition());
		menu(m, R.id.option_menu_viewsetting);
		// Hands the settings request back with RESULT_OK so the calendar redraws before the tiles
		// are read.
		shadowOf(m).receiveResult(Screens.nextIntent(m), Activity.RESULT_OK, new Intent());
		assertEquals("ca_1_dayoff", dayOff(m, tuesday));
		assertEquals(m.getResources().getColor(R.color.event_orange), colour(m, tuesday));
		assertEquals("", dayOff(m, saturday));
	}

	/** "Set holiday" on a day: the entry shown checked (0 holiday, 1 normal day), then picks one and confirms. */
	private static void setHoliday(Activity m, long day, int checked, int pick) {
		// Entry 0 of the date menu opens the holiday dialog whose checked row is asserted.
		choose(m, day, 0);
		AlertDialog holiday = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(checked, holiday.getListView().getCheckedItemPosition());
		holiday.getListView().performItemClick(null, pick, pick);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void tilesFollowStartWeekdayHolidaysColoursAndTension() {
		prefs().putInt("start_week_0", 1).putInt("week_color_0_3", 0xff00ff00).commit();
		diary(day(2025, 6, 3), "tension", 1);
		// Tension 1 shows chara_1_1, while tension 0 shows no character at all.
		diary(day(2025, 6, 10), "tension", 0);
		// An onoff of 1 makes the 4th a day off; an onoff of 0 takes the day off away from the
		// Saturday, the 7th.
		row("HolidayTable", "date", day(2025, 6, 4), "onoff", 1, "datetime", "2025-06-04", "title", "");
		row("HolidayTable", "date", day(2025, 6, 7), "onoff", 0, "datetime", "2025-06-07", "title", "");
		row("CalendarColors", "date", day(2025, 6, 5), "color", 0xffff0000, "datetime", "2025-06-05");
		Activity m = open(MonthlyCalendarActivity.class, day(2025, 6, 20));
		assertEquals(day(2025, 6, 1), shown(m).findViewById(R.id.mdate_0_0).getTag());
		assertEquals(day(2025, 7, 12), shown(m).findViewById(R.id.mdate_5_6).getTag());
		// The two names differ in kind for the last day of the shown month and the first day after
		// it.
		assertEquals("digit_30 date_half_1", pic(tile(m, day(2025, 6, 30)), R.id.dateImage) + " " + pic(tile(m, day(2025, 7, 1)), R.id.dateImage));
		assertEquals("chara_1_1", pic(tile(m, day(2025, 6, 3)), R.id.character));
		assertEquals("", pic(tile(m, day(2025, 6, 10)), R.id.character));
		String off = "";
		for (int d = 4; d <= 8; d++) {
			off += dayOff(m, day(2025, 6, d)) + ",";
		}
		// Only the 4th (holiday row) and the 8th (Sunday) are off; the 7th is not, because of its
		// onoff 0 row.
		assertEquals("ca_1_dayoff,,,,ca_1_dayoff,", off);
		assertEquals(0xff00ff00, colour(m, day(2025, 6, 11)));
		assertEquals(0xffff0000, colour(m, day(2025, 6, 5)));
		// With a Monday start, the first cell falls in the previous month, on its 26th.
		prefs().putInt("start_week_0", 2).commit();
		m = open(MonthlyCalendarActivity.class, day(2025, 6, 20));
		assertEquals("date_half_26", pic(shown(m).findViewById(R.id.mdate_0_0), R.id.dateImage));
	}

	@Test
	public void goalOrYesterdaysMessageShowInTheHeaderLineElseTheLogo() {
		Activity m = open(MonthlyCalendarActivity.class, TODAY);
		// With no goal and no message the line is empty and the logo shows.
		assertEquals("", line(m));
		assertEquals(View.VISIBLE, shown(m).findViewById(R.id.logo).getVisibility());
		// The newline in the goal is shown as a space.
		prefs().putString("target_text", "Run\n5k").commit();
		click(m, R.id.txt_target);
		shadowOf(m).receiveResult(next(m, SettingTargetActivity.class), Activity.RESULT_OK, null);
		assertEquals("Run 5k", line(m));
		assertEquals(View.GONE, shown(m).findViewById(R.id.logo).getVisibility());
		// Hiding the goal makes the screen fall back to yesterday's diary message.
		prefs().putBoolean("visible_target", false).commit();
		diary(TODAY - DAY, "message", "Sleep early");
		click(m, R.id.txt_target);
		shadowOf(m).receiveResult(Screens.nextIntent(m), Activity.RESULT_OK, null);
		assertEquals("Sleep early", line(m));
	}

	private static String line(Activity m) {
		return ((TextView) shown(m).findViewById(R.id.txt_target)).getText().toString();
	}

	@Test
	public void anEmptyDayOpensTheEditorAndIsRedrawnInTheShownMonthOnReturn() {
		Activity m = open(MonthlyCalendarActivity.class, day(2025, 6, 15));
		// Two prevs and one next from June land on May, so the redraw must keep May.
		click(m, R.id.prevPage);
		click(m, R.id.prevPage);
		click(m, R.id.nextPage);
		long d = day(2025, 5, 14);
		tap(tile(m, d).findViewById(R.id.selector));
		Intent toDay = Screens.nextIntent(m);
		Activity daily = Screens.start(toDay);
		Intent edit = next(daily, EditDiaryActivity.class);
		assertEquals(d, edit.getLongExtra("selectDate", 0));
		assertFalse(Screens.start(edit).isFinishing());
		diary(d, "tension", 3);
		// Passes the result back through both levels: editor to daily screen, then daily screen to
		// the monthly calendar.
		shadowOf(daily).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("select_time", d));
		shadowOf(m).receiveResult(toDay, shadowOf(daily).getResultCode(), shadowOf(daily).getResultIntent());
		assertEquals("chara_1_3", pic(tile(m, d), R.id.character));
		// The page still holds a single child after the redraw.
		assertEquals(1, ((ViewGroup) shown(m)).getChildCount());
	}

	@Test
	public void everyCharacterHasItsCalendarsAndArt() {
		long d = day(2025, 6, 7);
		diary(d, "tension", 3);
		for (int n : new int[] {1, 2, 3, 4, 9}) {
			prefs().putInt("CHARACTER_NO", n).commit();
			Activity m = open(MonthlyCalendarActivity.class, d);
			Activity w = open(WeeklyCalendarActivity.class, d);
			Activity daily = open(DailyCalendarActivity.class, d);
			// Each N is replaced by the character number, so one expected string serves every
			// character.
			assertEquals("chara_N_2 chara_N_3 ca_N_dayoff chara_N_3 chara_N_3".replace("N", "" + n), pic(shown(m), R.id.anim_header) + " "
					+ pic(tile(m, d), R.id.character) + " " + dayOff(m, d) + " " + pic(tile(w, d), R.id.level) + " " + pic(shown(daily), R.id.Feelings));
		}
	}

	@Test
	public void everyCalendarSharesAJpegOfTheScreen() throws Exception {
		diary(day(2025, 6, 3));
		for (Class<?> screen : new Class<?>[] {MonthlyCalendarActivity.class, WeeklyCalendarActivity.class, DailyCalendarActivity.class}) {
			Activity a = open(screen, day(2025, 6, 3));
			menu(a, R.id.option_menu_share);
			Intent send = Screens.nextIntent(a);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			Uri jpeg = send.getParcelableExtra(Intent.EXTRA_STREAM);
			// Expects a file URI under VELBEMEX/AGEDIARY whose name is 17 digits followed by .jpg.
			assertTrue(jpeg.toString(), jpeg.toString().matches("file:///.*/VELBEMEX/AGEDIARY/\\d{17}\\.jpg"));
			byte[] b = Files.readAllBytes(new File(jpeg.getPath()).toPath());
			// Checks the JPEG start-of-image bytes FF D8 and a size above 1000 bytes.
			assertTrue(b.length > 1000 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8);
		}
	}

	@Test
	public void anUpdateFromVersion1KeepsTheDiariesHolidaysAndColours() {
		// Builds the tables by hand under the helper's file name and sets version 1, so the next
		// DatabaseHelper open runs its upgrade on these rows.
		SQLiteDatabase v1 = RuntimeEnvironment.getApplication().openOrCreateDatabase("age_database.db", 0, null);
		v1.execSQL("create table DiaryTable (_id integer primary key, currentTime integer not null, eventText text,"
				+ " ageComment text, sageComment text, message text, tension integer default 2)");
		v1.execSQL("create table HolidayTable (_id integer primary key autoincrement, date long not null, title text not null,"
				+ " onoff integer default 1, datetime text)");
		v1.execSQL("create table CalendarColors (_id integer primary key autoincrement, date integer not null, color integer not null, datetime text)");
		v1.execSQL("insert into DiaryTable (currentTime, tension) values (" + day(2025, 6, 3) + ", 3)");
		v1.execSQL("insert into HolidayTable (date, title, datetime) values (" + day(2025, 6, 4) + ", '', '2025-06-04')");
		// -65536 is 0xffff0000 as a signed int, the value the colour assertion expects.
		v1.execSQL("insert into CalendarColors (date, color, datetime) values (" + day(2025, 6, 5) + ", -65536, '2025-06-05')");
		v1.setVersion(1);
		v1.close();
		Activity m = open(MonthlyCalendarActivity.class, day(2025, 6, 3));
		assertEquals("chara_1_3 ca_1_dayoff", pic(tile(m, day(2025, 6, 3)), R.id.character) + " " + dayOff(m, day(2025, 6, 4)));
		assertEquals(0xffff0000, colour(m, day(2025, 6, 5)));
		click(m, R.id.txt_target);
		Screens.start(next(m, SettingTargetActivity.class)); // reads the goal history table that version 2 added
	}

	// ---- helpers, also used by the weekly and daily tests

	/** Preferences as a run that went past the first-run screens left them. */
	static SharedPreferences.Editor prefs() {
		// Returns the editor without committing, so callers can add keys before calling commit.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("user_permission_accept", true).putBoolean("isFirstChkFinished", true);
	}

	/** UTC midnight, as the calendars key their days. */
	static long day(int y, int m, int d) {
		// Days since the epoch times DAY gives UTC-midnight milliseconds.
		return LocalDate.of(y, m, d).toEpochDay() * DAY;
	}

	static LocalDate date(long day) {
		return LocalDate.ofEpochDay(day / DAY);
	}

	/** A diary as the editor stores it (empty texts, normal tension) with the given columns changed. */
	static void diary(long day, Object... kv) {
		// The caller's pairs are appended as one trailing Object[] after the defaults;
		// ContentValues keeps the last put per column, so they override.
		row("DiaryTable", "currentTime", day, "eventText", "", "ageComment", "", "sageComment", "", "message", "", "tension", 2, kv);
	}

	/** A row as an earlier run would have stored it: pairs of column and value (an Object[] in place of a pair adds its pairs). */
	static void row(String table, Object... kv) {
		ContentValues v = new ContentValues();
		put(v, kv);
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert(table, null, v);
		db.close();
	}

	private static void put(ContentValues v, Object[] kv) {
		// An Object[] takes a single slot, so i-- makes the next step move on by one instead of
		// two.
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i] instanceof Object[]) {
				put(v, (Object[]) kv[i]);
				i--;
			} else {
				// Every value is stored as a string, and SQLite's column affinity turns numeric
				// text in integer columns back into numbers.
				v.put((String) kv[i], String.valueOf(kv[i + 1]));
			}
		}
	}

	static Activity open(Class<?> screen, long day) {
		prefs().commit();
		// Commits the first-run flags first so the screen does not divert to the first-run
		// screens.
		return Screens.start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("selectDate", day));
	}

	/** The calendar page the screen shows, after the pending layout pass (which adds its content). */
	static View shown(Activity a) {
		ShadowLooper.idleMainLooper();
		return ((ViewFlipper) a.findViewById(R.id.monthChangeFlipper)).getCurrentView();
	}

	static ViewGroup tile(Activity a, long day) {
		// findViewWithTag compares with equals, so the boxed Long matches the tile's tag of the
		// same value.
		return (ViewGroup) shown(a).findViewWithTag(day);
	}

	static void click(Activity a, int id) {
		shown(a).findViewById(id).performClick();
	}

	static String pic(View parent, int id) {
		return art(((ImageView) parent.findViewById(id)).getDrawable());
	}

	static String art(Drawable d) {
		// A null drawable, or one not created from a resource, gives an empty name.
		int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
		return id <= 0 ? "" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}

	static String dayOff(Activity a, long day) {
		return art(tile(a, day).findViewById(R.id.holiday).getBackground());
	}

	static int colour(Activity a, long day) {
		// The cast holds only while the selector's background is a ColorDrawable.
		return ((ColorDrawable) tile(a, day).findViewById(R.id.selector).getBackground()).getColor();
	}

	static Intent next(Activity a, Class<?> screen) {
		Intent i = Screens.nextIntent(a);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	static void menu(Activity a, int id) {
		// Prepares a fresh RoboMenu on the activity and passes the chosen item straight to
		// onOptionsItemSelected, without showing any menu.
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(id));
	}

	static void tap(View v) {
		// Puts the finger down and up at the same x, so there is no movement.
		touch(v, 5, 5, 5);
	}

	/** A finger down at (x, y) and up at (x2, y) on the view. */
	static void touch(View v, int x, int y, int x2) {
		// The up event is stamped 90 ms after the down.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x2, y, 0));
	}

	/** A finger put down x px into the view, moved dx px across the screen and lifted, as the window hands it on. */
	static void drag(View v, int x, int dx) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// The events go to the root view, so x is shifted into window coordinates.
		x += at[0];
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			// Down at x, then move and up at x + dx, 40 ms apart, all 5 px below the view's top.
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, actions[i], x + (i == 0 ? 0 : dx), at[1] + 5, 0));
		}
	}

	/** Over the character header. */
	static void swipe(Activity a, int dx) {
		// The first child of the page is the character header.
		touch(((ViewGroup) shown(a)).getChildAt(0), 20, 10, 20 + dx);
	}

	/** Presses a button of the dialog on top (its click is handled through the main looper). */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses a day and picks an entry of its date menu (0 holiday, 1 colour). */
	static void choose(Activity a, long day, int item) {
		tile(a, day).findViewById(R.id.selector).performLongClick();
		// The date menu's list is the first child of the dialog's custom area.
		ViewGroup custom = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
		((ListView) custom.getChildAt(0)).performItemClick(null, item, item);
	}
}
