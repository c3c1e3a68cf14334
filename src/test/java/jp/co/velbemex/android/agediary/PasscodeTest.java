/*
 * Drives the app's passcode flow under Robolectric: setting a code from the monthly and daily
 * settings lists, checking it at start, and asking again after the Home key. Each test seeds the
 * default preferences: setUp marks the terms accepted and the first check done, and usePasscode
 * stores a code as set and in use. It then follows the intents the screens start through Screens
 * and starts PasscodeActivity itself. Because the test starts each screen by hand, it also hands
 * each result back with receiveResult. The assertions read the keys the app writes: PASSCODE,
 * PASSCODE_SET, PASSCODE_USE and PASSCODE_STARTUP.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.co.velbemex.android.passcode.PasscodeActivity;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

	/**
	 * The application's default preferences, fetched again in setUp for each test; tests both seed
	 * them and check what the screens stored in them.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Without these two flags the launch would stop on the terms or first-run screens;
		// commit() writes at once, so the activities started next see the values.
		prefs.edit().putBoolean("user_permission_accept", true).putBoolean("isFirstChkFinished", true).commit();
	}

	private void usePasscode(String code) {
		// All three keys are needed: the start test shows that clearing PASSCODE_SET alone makes
		// the launch skip the passcode screen.
		prefs.edit().putString("PASSCODE", code).putBoolean("PASSCODE_SET", true).putBoolean("PASSCODE_USE", true)
				.commit();
	}

	/**
	 * Asserts that the next screen started from from is PasscodeActivity with the given START_TYPE
	 * and returns that intent; the default of -1 makes a missing extra fail. The tests pass 0 when
	 * a settings row asks for a new code and 1 when a start or resume checks the stored one.
	 */
	private static Intent passcodeIntent(Activity from, int startType) {
		Intent intent = Screens.nextIntent(from);
		assertEquals(PasscodeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(startType, intent.getIntExtra("START_TYPE", -1));
		return intent;
	}

	/**
	 * Types the code and presses OK, the same path a user takes; callers then read isFinishing and
	 * the result code through the shadow.
	 */
	private static void enter(Activity passcode, String code) {
		((EditText) passcode.findViewById(R.id.passcodeEdit)).setText(code);
		passcode.findViewById(R.id.passcodeOkButton).performClick();
	}

	/**
	 * Sends both halves of the Back key so the activity sees a full press, then idles the main
	 * looper so a finish or posted work has run before the test checks it.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Imitates leaving with Home and returning: pause, then the close-system-dialogs broadcast
	 * that the Home key sends, delivered by idling the looper, then stop, restart, start and
	 * resume, where the screen is expected to ask again.
	 */
	private static void pressHomeAndComeBack(ActivityController<? extends Activity> controller) {
		controller.pause();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		ShadowLooper.idleMainLooper();
		controller.stop().restart().start().resume();
	}

	@Test
	public void settingsRowsSetAPasscodeAndSwitchItsUse() {
		// settle follows DummyActivity's forwarding to the screen that stays open, the monthly
		// calendar.
		Activity monthly = Screens.settle(Screens.launch());
		shadowOf(monthly).clickMenuItem(R.id.option_menu_viewsetting);
		Activity settings = Screens.next(monthly);
		ListView list = (ListView) settings.findViewById(R.id.pref_list);
		// Scrolls so the passcode rows are laid out; idling lets the layout happen before the rows
		// are clicked and read.
		list.setSelection(6);
		ShadowLooper.idleMainLooper();

		// Row 7 asks for a new code with START_TYPE 0; an empty entry leaves the screen open, and
		// a real code finishes it with RESULT_OK.
		list.performItemClick(null, 7, 7);
		Intent ask = passcodeIntent(settings, 0);
		Activity passcode = Screens.start(ask);
		enter(passcode, "");
		assertFalse(passcode.isFinishing());
		enter(passcode, "2468");
		assertTrue(passcode.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
		// Only once this result reaches the settings screen are PASSCODE_SET and the code stored.
		shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(prefs.getBoolean("PASSCODE_SET", false));
		assertEquals("2468", prefs.getString("PASSCODE", null));

		// getChildAt counts from the first visible row, so the position is offset: with first
		// visible row 3, position 6 is child 3.
		CheckBox use = (CheckBox) list.getChildAt(6 - list.getFirstVisiblePosition()).findViewById(R.id.prefcheck);
		assertFalse(use.isChecked());
		// Each click on row 6 flips both the checkbox and PASSCODE_USE; the second click shows it
		// turns back off.
		list.performItemClick(null, 6, 6);
		assertTrue(use.isChecked());
		assertTrue(prefs.getBoolean("PASSCODE_USE", false));
		list.performItemClick(null, 6, 6);
		assertFalse(use.isChecked());
		assertFalse(prefs.getBoolean("PASSCODE_USE", true));
	}

	@Test
	public void dailySettingsRecordThePasscodeOnlyOnOk() {
		// In the daily settings list, row 5 asks for a new passcode and row 4 holds the use
		// checkbox.
		Activity settings = Screens.start(new Intent(RuntimeEnvironment.getApplication(), DailyPreferenceActivity.class));
		ListView list = (ListView) settings.findViewById(R.id.pref_list);
		list.performItemClick(null, 5, 5);
		Intent ask = passcodeIntent(settings, 0);
		Activity passcode = Screens.start(ask);
		// Back leaves without OK; whatever result code that gives is passed on, and PASSCODE_SET
		// must stay false.
		pressBack(passcode);
		shadowOf(settings).receiveResult(ask, shadowOf(passcode).getResultCode(), null);
		assertFalse(prefs.getBoolean("PASSCODE_SET", false));

		settings = Screens.start(new Intent(RuntimeEnvironment.getApplication(), DailyPreferenceActivity.class));
		list = (ListView) settings.findViewById(R.id.pref_list);
		list.performItemClick(null, 5, 5);
		ask = passcodeIntent(settings, 0);
		passcode = Screens.start(ask);
		enter(passcode, "1111");
		shadowOf(settings).receiveResult(ask, shadowOf(passcode).getResultCode(), null);
		assertTrue(prefs.getBoolean("PASSCODE_SET", false));
		// No offset is needed here because this list was never scrolled.
		CheckBox use = (CheckBox) list.getChildAt(4).findViewById(R.id.prefcheck);
		list.performItemClick(null, 4, 4);
		assertTrue(use.isChecked());
		assertTrue(prefs.getBoolean("PASSCODE_USE", false));
	}

	@Test
	public void startAsksForThePasscodeRefusesAWrongOneAndLeavesOnBack() {
		usePasscode("2468");
		Activity dummy = Screens.launch();
		// START_TYPE 1 is the check made at start.
		Intent ask = passcodeIntent(dummy, 1);
		Activity passcode = Screens.start(ask);
		enter(passcode, "1357");
		assertFalse(passcode.isFinishing());
		// A wrong code keeps the screen open, shows the toast and empties the field for another
		// try.
		assertEquals("The passcode is not correct.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) passcode.findViewById(R.id.passcodeEdit)).getText().toString());
		enter(passcode, "2468");
		assertTrue(passcode.isFinishing());
		shadowOf(dummy).receiveResult(ask, shadowOf(passcode).getResultCode(), null);
		// After the right code's result reaches DummyActivity, it goes on to the monthly calendar.
		assertEquals(MonthlyCalendarActivity.class.getName(), Screens.nextIntent(dummy).getComponent().getClassName());

		// the passcode is used only when it is both set and switched on
		prefs.edit().putBoolean("PASSCODE_SET", false).commit();
		assertEquals(MonthlyCalendarActivity.class.getName(), Screens.nextIntent(Screens.launch()).getComponent().getClassName());

		usePasscode("2468");
		dummy = Screens.launch();
		ask = passcodeIntent(dummy, 1);
		passcode = Screens.start(ask);
		// Back on the start check finishes the passcode screen, and DummyActivity then finishes as
		// well without opening anything.
		pressBack(passcode);
		assertTrue(passcode.isFinishing());
		shadowOf(dummy).receiveResult(ask, shadowOf(passcode).getResultCode(), null);
		assertTrue(dummy.isFinishing());
		assertNull(Screens.nextIntent(dummy));
	}

	@Test
	public void afterHomeTheScreensAskAgainOnResume() {
		usePasscode("2468");
		// Built straight from the controller, the calendar opens without asking, so only the Home
		// round trip triggers the check.
		ActivityController<MonthlyCalendarActivity> monthly = Robolectric.buildActivity(MonthlyCalendarActivity.class).setup();
		assertNull(Screens.nextIntent(monthly.get()));
		pressHomeAndComeBack(monthly);
		// PASSCODE_STARTUP is set on coming back and cleared once the right code's result arrives;
		// the calendar stays open.
		assertTrue(prefs.getBoolean("PASSCODE_STARTUP", false));
		Intent ask = passcodeIntent(monthly.get(), 1);
		Activity passcode = Screens.start(ask);
		enter(passcode, "2468");
		shadowOf(monthly.get()).receiveResult(ask, shadowOf(passcode).getResultCode(), null);
		assertFalse(prefs.getBoolean("PASSCODE_STARTUP", true));
		assertFalse(monthly.get().isFinishing());

		// a list screen (week colours) asks too; Back on the passcode screen closes it
		Intent colours = new Intent(RuntimeEnvironment.getApplication(), WeekColorPreferenceActivity.class);
		ActivityController<WeekColorPreferenceActivity> list = Robolectric.buildActivity(WeekColorPreferenceActivity.class,
				colours).setup();
		pressHomeAndComeBack(list);
		ask = passcodeIntent(list.get(), 1);
		passcode = Screens.start(ask);
		pressBack(passcode);
		shadowOf(list.get()).receiveResult(ask, shadowOf(passcode).getResultCode(), null);
		// The week colour list finishes when the result of Back on the passcode screen reaches it.
		assertTrue(list.get().isFinishing());

		// the next start asks once: the calendar it opens does not ask again
		Activity dummy = Screens.launch();
		ask = passcodeIntent(dummy, 1);
		passcode = Screens.start(ask);
		enter(passcode, "2468");
		shadowOf(dummy).receiveResult(ask, shadowOf(passcode).getResultCode(), null);
		// The calendar opened after the check starts nothing further, so the code is not asked a
		// second time.
		assertNull(Screens.nextIntent(Screens.next(dummy)));
	}
}
