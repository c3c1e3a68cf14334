/*
 * Tests loading holidays from a feed served by a local stub server. The app reaches it because the
 * http.proxyHost and http.proxyPort system properties point standard-proxy HTTP requests at it.
 * Before each test the stub starts and the proxy is set; after each test both are undone. Loads
 * are reached from the full and the daily settings screens, from the first-run holiday screen and
 * directly through HolidayLoadTask. HolidayTable is then read back through the app's
 * DatabaseHelper. awaitLoad bridges the background task and the main looper, and the failure cases
 * check that the old rows survive and that a toast appears.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.database.DatabaseHelper;
import jp.co.velbemex.android.agediary.util.CalendarResources;

/** Holidays from the calendar feed (stubs/servers/HolidayFeedServer, reached as the HTTP proxy). */
@RunWith(RobolectricTestRunner.class)
public class HolidayTest {

	/**
	 * Holds one stub per test; its port becomes the proxy port.
	 */
	private StubServer server;

	@Before
	public void startFeed() throws Exception {
		server = new StubServer("HolidayFeedServer");
		proxy(server.port);
	}

	@After
	public void stopFeed() {
		// Clears the proxy before stopping the stub, so later tests in the same JVM are not routed
		// to a dead port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/**
	 * Can be re-pointed within a test, as the failure test does for an empty server and for a
	 * closed port.
	 */
	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static SQLiteDatabase db() {
		// Opens a new helper on each call; callers close the database they get.
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	/** The holiday rows as "datetime title", by date. */
	private static List<String> holidays() {
		SQLiteDatabase db = db();
		// Ordering by the millisecond date column puts the list in calendar order; each entry is
		// the datetime text, a space, then the title.
		Cursor c = db.query("HolidayTable", new String[] {"datetime", "title"}, null, null, null, null, "date");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1));
		}
		c.close();
		db.close();
		return rows;
	}

	/**
	 * Inserts a marker row with date 0 and title "old". The failure test expects it to be the only
	 * row left, while a successful load replaces it (the UK load yields exactly its own nine
	 * rows).
	 */
	private static void oldHoliday() {
		ContentValues v = new ContentValues();
		v.put("date", 0L);
		v.put("title", "old");
		v.put("datetime", "1970-01-01");
		SQLiteDatabase db = db();
		db.insert("HolidayTable", null, v);
		db.close();
	}

	/** The app as an earlier run left it: terms accepted, character chosen; returns the calendar. */
	private static Activity calendar() {
		// Setting both flags makes the launch skip the first-run screens; the looper run lets the
		// calendar's posted work finish before the test touches it.
		prefs().edit().putBoolean("user_permission_accept", true).putBoolean("isFirstChkFinished", true).commit();
		Activity cal = Screens.settle(Screens.launch());
		ShadowLooper.idleMainLooper();
		return cal;
	}

	/** A fresh install: the terms (agree), the app information (close), then the holiday screen. */
	private static Activity firstRunHolidayScreen() {
		Activity terms = Screens.next(Screens.launch());
		terms.findViewById(R.id.agreeButton).performClick();
		Activity appInfo = Screens.next(terms);
		appInfo.findViewById(R.id.closeButton).performClick();
		return Screens.next(appInfo);
	}

	private static void clickRow(Activity settings, int position) {
		ListView list = (ListView) settings.findViewById(R.id.pref_list);
		// Builds the row's view from the adapter and passes it with matching position and id, as a
		// real tap on that row would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** In the holiday dialog: picks the calendar in its spinner and answers yes; then waits for the load. */
	private static void chooseAndLoad(int calendar) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Finds the spinner by a depth-first search of the dialog's whole view tree.
		Spinner spinner = find(dialog.getWindow().getDecorView(), Spinner.class);
		spinner.setSelection(calendar);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitLoad();
	}

	/**
	 * The task runs on AsyncTask's own executor and hands its result to the main looper, which is run here
	 * until the task's progress dialog (the last one shown; a dialog button starts it from the looper) closes.
	 */
	private static void awaitLoad() throws InterruptedException {
		// Runs the looper first so the click's task starts and its progress dialog gets shown.
		ShadowLooper.idleMainLooper();
		Dialog progress = null;
		// Keeps the last ProgressDialog in show order, because earlier dialogs from the same test
		// stay in the list.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			progress = shown instanceof ProgressDialog ? shown : progress;
		}
		assertNotNull("no progress dialog", progress);
		// Polls for up to 20 seconds, sleeping 20 ms between looper runs so the background thread
		// can finish and post its result.
		long end = System.currentTimeMillis() + 20000;
		while (progress.isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertFalse("holiday load did not finish", progress.isShowing());
	}

	/**
	 * Returns the view itself if it matches; otherwise it searches the children in order,
	 * depth-first, and returns the first hit, or null when none matches.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void settingsHolidayRowReplacesTheHolidaysAndStays() throws Exception {
		oldHoliday();
		Activity cal = calendar();
		shadowOf(cal).clickMenuItem(R.id.option_menu_viewsetting);
		Activity settings = Screens.next(cal);
		assertEquals(FullPreferenceActivity.class, settings.getClass());
		// The row at position 5 of the full settings list opens the holiday dialog used below.
		clickRow(settings, 5);
		chooseAndLoad(2); // United Kingdom
		// The UK rows span the previous, current and next year: nine rows, from New Year's Day of
		// year minus one to Boxing Day of year plus one.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		List<String> rows = holidays();
		assertEquals(9, rows.size());
		assertEquals((year - 1) + "-01-01 New Year's Day", rows.get(0));
		assertEquals((year + 1) + "-12-26 Boxing Day", rows.get(8));
		assertFalse(settings.isFinishing());
		// A null means the load asked for no new screen, so the settings screen stays in place.
		assertNull(Screens.nextIntent(settings));
	}

	@Test
	public void dailySettingsHolidayRowLoadsTheHolidays() throws Exception {
		Activity cal = calendar();
		MonthlyCalendarTest.tap(cal.findViewById(R.id.mdate_2_3).findViewById(R.id.selector));
		Activity daily = Screens.next(cal);
		assertEquals(DailyCalendarActivity.class, daily.getClass());
		shadowOf(daily).clickMenuItem(R.id.option_menu_viewsetting);
		Activity settings = Screens.next(daily);
		assertEquals(DailyPreferenceActivity.class, settings.getClass());
		// The empty loop ends only because each nextIntent call takes one queued intent off the
		// queue.
		while (Screens.nextIntent(settings) != null) { // screens asked for before; only new ones count below
		}
		clickRow(settings, 3);
		chooseAndLoad(1); // United States
		assertEquals(12, holidays().size());
		assertTrue(holidays().contains(Calendar.getInstance().get(Calendar.YEAR) + "-07-04 Independence Day"));
		assertFalse(settings.isFinishing());
		assertNull(Screens.nextIntent(settings));
	}

	@Test
	public void firstRunYesLoadsTheHolidaysAndOpensTheCalendar() throws Exception {
		Activity load = firstRunHolidayScreen();
		assertEquals(LoadHolidayActivity.class, load.getClass());
		load.findViewById(R.id.yesButton).performClick(); // Japan, the first calendar
		awaitLoad();
		// The stub's Japan feed gives 24 rows.
		assertEquals(24, holidays().size());
		assertTrue(prefs().getBoolean("first_settings", false));
		assertTrue(load.isFinishing());
		// No last_calendar is stored here, so the first run ends on the monthly calendar.
		assertEquals(MonthlyCalendarActivity.class.getName(), Screens.nextIntent(load).getComponent().getClassName());
	}

	@Test
	public void unknownCalendarUnreachableFeedOrEmptyPageKeepsTheOldHolidaysAndSaysSo() throws Exception {
		// Stores a weekly last calendar so that the final part can show the first run ending there
		// even though the load failed.
		prefs().edit().putString("last_calendar", "Weekly").commit();
		Activity load = firstRunHolidayScreen();
		// a calendar id the feed does not hold (404): the old holidays stay, the screen stays
		oldHoliday();
		new HolidayLoadTask(load, false, "nowhere@holiday.calendar.google.com").execute(1);
		awaitLoad();
		assertEquals(Arrays.asList("1970-01-01 old"), holidays());
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		assertFalse(load.isFinishing());
		// a page without the feed's braces: the same
		ShadowToast.reset();
		// Port 0 asks for any free port; the handler answers 200 with length -1, which means no
		// body.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		empty.start();
		proxy(empty.getAddress().getPort());
		new HolidayLoadTask(load, false, "japanese@holiday.calendar.google.com").execute(1);
		awaitLoad();
		empty.stop(0);
		assertEquals(Arrays.asList("1970-01-01 old"), holidays());
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		// the feed's server down: the same, yet the first run ends and the last calendar opens
		ShadowToast.reset();
		// Opens and then closes a socket to get a port with nothing listening, so the connection
		// is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		// This time the load goes through the screen's yes button, so the first-run flag and the
		// next screen can be checked after the failure.
		load.findViewById(R.id.yesButton).performClick();
		awaitLoad();
		assertEquals(Arrays.asList("1970-01-01 old"), holidays());
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("first_settings", false));
		assertEquals(WeeklyCalendarActivity.class.getName(), Screens.nextIntent(load).getComponent().getClassName());
	}

	/**
	 * This is the toast text every failed load is expected to show.
	 */
	private static final String FAILED = "The holidays could not be loaded.";

	@Test
	public void loadedHolidaysAreDaysOffOnTheMonthlyCalendar() throws Exception {
		Activity cal = calendar();
		shadowOf(cal).clickMenuItem(R.id.option_menu_viewsetting);
		// Keeps the request so the settings result can be handed back to the calendar with
		// receiveResult.
		Intent request = Screens.nextIntent(cal);
		Activity settings = Screens.start(request);
		clickRow(settings, 5);
		chooseAndLoad(0); // Japan
		List<String> days = new ArrayList<String>();
		for (String row : holidays()) {
			// The first ten characters of each row are its yyyy-MM-dd datetime.
			days.add(row.substring(0, 10));
		}
		// back on the calendar, which redraws; then forward to the first month with a holiday on a weekday
		settings.finish();
		// Delivers the settings screen's result as if it had returned to the calendar.
		shadowOf(cal).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		ShadowLooper.idleMainLooper();
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
		// Formats in UTC because tile tags are UTC-midnight milliseconds.
		ymd.setTimeZone(UTC);
		Calendar now = Calendar.getInstance();
		Calendar month = Calendar.getInstance(UTC);
		month.clear();
		// Takes the first of the current local month as a UTC date, with the fields cleared so it
		// lands at midnight.
		month.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
		Calendar target = (Calendar) month.clone();
		// Steps one day at a time until it reaches a loaded holiday that falls Monday to Friday.
		while (!days.contains(ymd.format(target.getTime())) || weekend(target)) {
			target.add(Calendar.DATE, 1);
		}
		ViewFlipper flipper = (ViewFlipper) cal.findViewById(R.id.monthChangeFlipper);
		// Only the month field is compared, so the page is turned forward until the shown month
		// matches the target month.
		while (month.get(Calendar.MONTH) != target.get(Calendar.MONTH)) {
			flipper.getCurrentView().findViewById(R.id.nextPage).performClick();
			ShadowLooper.idleMainLooper();
			month.add(Calendar.MONTH, 1);
		}
		// every tile: a day off exactly on weekends and the loaded holidays
		int[][] tiles = new CalendarResources(cal).getmDateLayouts();
		int marked = 0;
		for (int[] week : tiles) {
			for (int id : week) {
				View tile = flipper.getCurrentView().findViewById(id);
				Calendar day = Calendar.getInstance(UTC);
				// Each tile's tag is its day as UTC-midnight milliseconds.
				day.setTimeInMillis((Long) tile.getTag());
				Drawable bg = tile.findViewById(R.id.holiday).getBackground();
				// A tile counts as a day off when its holiday view's background was created from
				// ca_1_dayoff.
				boolean off = bg != null && shadowOf(bg).getCreatedFromResId() == R.drawable.ca_1_dayoff;
				boolean holiday = days.contains(ymd.format(day.getTime()));
				// The date is the failure message, so a mismatch names the tile.
				assertEquals(ymd.format(day.getTime()), holiday || weekend(day), off);
				marked += holiday && !weekend(day) ? 1 : 0;
			}
		}
		// Requires at least one weekday holiday on the page, so the check does more than test
		// weekends.
		assertTrue(marked > 0);
	}

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Uses the given calendar's own zone, which is UTC for every caller here.
	 */
	private static boolean weekend(Calendar day) {
		return day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}
}
