/*
 * Drives the app's first-run screens and later launches under Robolectric, and reads the default
 * shared preferences to check what each screen stored. Each test starts a screen through the
 * Screens helpers and clicks its buttons. It then asserts the stored flags and the class of the
 * screen asked for next. The flows covered are: agreeing to the terms, then app info, the holiday
 * choice and the character pick, ending on the monthly calendar; disagreeing; later launches
 * reopening the last calendar kind; and cancel or back on the character dialog.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.velbemex.android.agediary.view.MonthlyCalendarView;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * Uses the Robolectric application's default preferences, the same store the screens write
	 * flags such as user_permission_accept and first_settings into.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Compares screens by class name, so the target screen need not be started; an intent without
	 * a component throws here.
	 */
	private static String name(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private static AlertDialog characterDialog() {
		// Runs the main looper first so that a dialog the screen posts is actually shown before it
		// is fetched.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void firstRunGoesFromTheTermsThroughSetupToTheMonthlyCalendar() {
		Activity terms = Screens.next(Screens.launch());
		terms.findViewById(R.id.agreeButton).performClick();
		assertTrue(prefs().getBoolean("user_permission_accept", false));
		assertTrue(terms.isFinishing());

		Activity appInfo = Screens.next(terms);
		assertEquals(AppInfoActivity.class, appInfo.getClass());
		appInfo.findViewById(R.id.closeButton).performClick();
		assertTrue(appInfo.isFinishing());

		Activity holiday = Screens.next(appInfo);
		assertEquals(LoadHolidayActivity.class, holiday.getClass());
		holiday.findViewById(R.id.noButton).performClick();
		assertTrue(prefs().getBoolean("first_settings", false));

		Activity calendar = Screens.next(holiday);
		assertEquals(MonthlyCalendarActivity.class, calendar.getClass());
		// While isFirstChkFinished is unset, the calendar finishes and asks for the first check
		// screen instead of staying.
		assertTrue(calendar.isFinishing());
		Activity firstChk = Screens.next(calendar);
		assertEquals(FirstChkActivity.class, firstChk.getClass());

		// the fifth character (list position 4) is stored as 9
		AlertDialog dialog = characterDialog();
		ListView list = dialog.getListView();
		// The character list offers five entries.
		assertEquals(5, list.getCount());
		// the names are drawn dark on the dialog's white list
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
		// A luminance below 0.5 means the text colour is dark.
		assertTrue(Color.luminance(name.getCurrentTextColor()) < 0.5f);
		// Selects position 4 with no row view and id 4; the positive button confirms, and the
		// looper run lets the click's handler store the choice.
		list.performItemClick(null, 4, 4);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(9, prefs().getInt("CHARACTER_NO", 0));
		assertTrue(prefs().getBoolean("isFirstChkFinished", false));
		assertTrue(firstChk.isFinishing());

		// After the first check, a DummyActivity comes next and then the calendar again, which now
		// stays open and shows a MonthlyCalendarView as the flipper's first child.
		Activity dummy = Screens.next(firstChk);
		assertEquals(DummyActivity.class, dummy.getClass());
		calendar = Screens.next(dummy);
		assertEquals(MonthlyCalendarActivity.class, calendar.getClass());
		assertFalse(calendar.isFinishing());
		ViewGroup flipper = (ViewGroup) calendar.findViewById(R.id.monthChangeFlipper);
		assertTrue(flipper.getChildAt(0) instanceof MonthlyCalendarView);
	}

	@Test
	public void disagreeingLeavesTheApp() {
		Activity terms = Screens.next(Screens.launch());
		terms.findViewById(R.id.disagreeButton).performClick();
		assertTrue(terms.isFinishing());
		// A null here means no further screen was asked for after disagreeing.
		assertNull(Screens.nextIntent(terms));
		assertFalse(prefs().getBoolean("user_permission_accept", false));
		// the next start asks again
		assertEquals(UserPermissionActivity.class.getName(), name(Screens.nextIntent(Screens.launch())));
	}

	@Test
	public void laterStartsOpenTheLastCalendarDirectly() {
		// Presets the state of a completed earlier run, but with no last_calendar stored yet.
		prefs().edit().putBoolean("user_permission_accept", true).putBoolean("isFirstChkFinished", true)
				.putInt("CHARACTER_NO", 2).commit();
		// no calendar seen yet: monthly
		assertEquals(MonthlyCalendarActivity.class.getName(), name(Screens.nextIntent(Screens.launch())));

		Activity weekly = Screens.start(new Intent(RuntimeEnvironment.getApplication(), WeeklyCalendarActivity.class));
		assertFalse(weekly.isFinishing());
		// Starting the weekly calendar stores "Weekly" under last_calendar, and the launcher then
		// routes to that screen.
		assertEquals("Weekly", prefs().getString("last_calendar", null));
		assertEquals(WeeklyCalendarActivity.class.getName(), name(Screens.nextIntent(Screens.launch())));

		Activity monthly = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MonthlyCalendarActivity.class));
		assertFalse(monthly.isFinishing());
		// Opening the monthly calendar switches the stored choice back, so the launcher follows.
		assertEquals(MonthlyCalendarActivity.class.getName(), name(Screens.nextIntent(Screens.launch())));
	}

	@Test
	public void characterDialogCancelAndBackStillFinishTheFirstCheck() {
		// The terms are accepted but the first check is not done, so the weekly calendar hands on
		// to the first check screen.
		prefs().edit().putBoolean("user_permission_accept", true).putString("last_calendar", "Weekly").commit();
		Activity weekly = Screens.start(new Intent(RuntimeEnvironment.getApplication(), WeeklyCalendarActivity.class));
		Activity firstChk = Screens.next(weekly);
		characterDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs().getBoolean("isFirstChkFinished", false));
		// The default passed is 1, so this holds whether cancel stores 1 or stores nothing.
		assertEquals(1, prefs().getInt("CHARACTER_NO", 1));
		Activity dummy = Screens.next(firstChk);
		// The dummy screen returns to the stored last calendar, here the weekly one.
		assertEquals(WeeklyCalendarActivity.class.getName(), name(Screens.nextIntent(dummy)));

		// Clearing the flag makes a freshly started first check show the character dialog again.
		prefs().edit().putBoolean("isFirstChkFinished", false).commit();
		firstChk = Screens.start(new Intent(RuntimeEnvironment.getApplication(), FirstChkActivity.class));
		AlertDialog dialog = characterDialog();
		// Sends a full back press to the dialog itself, the key down followed by the key up.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(prefs().getBoolean("isFirstChkFinished", false));
		assertTrue(firstChk.isFinishing());
		assertEquals(DummyActivity.class.getName(), name(Screens.nextIntent(firstChk)));
	}
}
