/*
 * Checks that settings changed on the settings screens reach the calendars: the first day of the
 * week, per-day week colours, the character, and the rows that open the goal, Twitter, holiday and
 * backup screens. Each test seeds preferences with calendar(), which also picks the calendar to
 * open through last_calendar. It then follows the intents the screens start through Screens.
 * back() finishes a screen and hands its result code and intent to the opener by hand. Preference
 * keys are read back to see which view type owns them, and the calendar views are read back to see
 * the rebuild.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

	/**
	 * Looked up on every call rather than cached, so each read sees this test's application
	 * preferences.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The app as an earlier run left it (terms accepted, character chosen), opened at the given calendar. */
	private static Activity calendar(String last) {
		prefs().edit().putBoolean("user_permission_accept", true).putBoolean("isFirstChkFinished", true)
				.putString("last_calendar", last).commit();
		// settle moves past DummyActivity to the calendar; the extra idle lets posted layout work
		// finish before views are read.
		Activity cal = Screens.settle(Screens.launch());
		ShadowLooper.idleMainLooper();
		return cal;
	}

	private static void clickRow(ListView list, int position) {
		// getView builds a real row view for the click, so a listener that reads the clicked view
		// gets one; the id passed equals the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static AlertDialog dialog() {
		// The most recent dialog Robolectric has shown, such as the choice list a settings row
		// opens.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a character in the dialog the character row opened and presses OK. */
	private static void chooseCharacter(int position) {
		clickRow(dialog().getListView(), position);
		// The pick is confirmed with the positive button; idling runs any work the click posts.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Closes the screen (back) and hands its result to the one that opened it. */
	private static void back(Activity opener, Intent request, Activity screen) {
		// finish() ends the screen as Back would; the result code and data it had set are then
		// delivered to the opener, and idling lets the opener rebuild.
		screen.finish();
		shadowOf(opener).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static int weekday(View tile) {
		// Day tiles keep their day as a millisecond timestamp in the tag; reading it in UTC gives
		// the weekday shown, so a tag on a Monday yields Calendar.MONDAY, which is 2.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTimeInMillis((Long) tile.getTag());
		return day.get(Calendar.DAY_OF_WEEK);
	}

	private static int drawableRes(Activity screen, int imageId) {
		// The resource id the ImageView's drawable was created from, which tells which character
		// image is on screen.
		return shadowOf(((ImageView) screen.findViewById(imageId)).getDrawable()).getCreatedFromResId();
	}

	private static String opened(Activity from) {
		return Screens.nextIntent(from).getComponent().getClassName();
	}

	@Test
	public void startWeekRebuildsTheMonthFromThatDay() {
		Activity cal = calendar("Monthly");
		shadowOf(cal).clickMenuItem(R.id.option_menu_viewsetting);
		Intent request = Screens.nextIntent(cal);
		// The monthly calendar opens its settings with view_type 0, and its keys carry that number
		// as a suffix, as start_week_0 shows.
		assertEquals(0, request.getIntExtra("view_type", -1));
		Activity settings = Screens.start(request);
		clickRow((ListView) settings.findViewById(R.id.pref_list), 0);
		clickRow(dialog().getListView(), 1); // Monday
		// Monday is stored as 2, the value of Calendar.MONDAY, and only under the monthly key; the
		// weekly key stays unset.
		assertEquals(2, prefs().getInt("start_week_0", 0));
		assertFalse(prefs().contains("start_week_1"));
		back(cal, request, settings);
		// After the result, the first tile of the first row is a Monday and the seventh a Sunday.
		assertEquals(Calendar.MONDAY, weekday(cal.findViewById(R.id.mdate_0_0)));
		assertEquals(Calendar.SUNDAY, weekday(cal.findViewById(R.id.mdate_0_6)));
	}

	@Test
	public void weekColourPickedForTuesdayShowsOnTheWeeklyCalendar() {
		Activity cal = calendar("Weekly");
		shadowOf(cal).clickMenuItem(R.id.option_menu_viewsetting);
		Intent request = Screens.nextIntent(cal);
		Activity settings = Screens.start(request);
		clickRow((ListView) settings.findViewById(R.id.pref_list), 1);
		Intent colorsRequest = Screens.nextIntent(settings);
		Activity colors = Screens.start(colorsRequest);
		ListView days = ((WeekColorPreferenceActivity) colors).getListView();
		// The colour list has one row for each weekday.
		assertEquals(7, days.getAdapter().getCount());
		clickRow(days, 2); // Tuesday
		Intent pickRequest = Screens.nextIntent(colors);
		Activity picker = Screens.start(pickRequest);
		// Picking a colour and pressing OK sets the picker's result; back() hands it to the colour
		// list, whose row then shows that colour.
		picker.findViewById(R.id.Color03).performClick();
		picker.findViewById(R.id.Ok).performClick();
		back(colors, pickRequest, picker);
		View row = days.getAdapter().getView(2, null, days);
		assertEquals(0xFFFFF176, ((ColorDrawable) row.findViewById(R.id.colorImage).getBackground()).getColor());
		back(settings, colorsRequest, colors);
		// The key combines view type 1 (weekly) and day index 2; the monthly key for the same day
		// stays unset.
		assertEquals(0xFFFFF176, prefs().getInt("week_color_1_2", 0));
		assertFalse(prefs().contains("week_color_0_2"));
		back(cal, request, settings);
		View tuesday = cal.findViewById(R.id.wdate_2); // the week starts on Sunday (start_week_1 unset)
		assertEquals(Calendar.TUESDAY, weekday(tuesday));
		assertEquals(0xFFFFF176, ((ColorDrawable) tuesday.findViewById(R.id.selector).getBackground()).getColor());
	}

	@Test
	public void characterChosenInSettingsRebuildsTheCalendarInItsLayout() {
		Activity cal = calendar("Monthly");
		// With no CHARACTER_NO stored, the header shows chara_1_2.
		assertEquals(R.drawable.chara_1_2, drawableRes(cal, R.id.anim_header));
		shadowOf(cal).clickMenuItem(R.id.option_menu_viewsetting);
		Intent request = Screens.nextIntent(cal);
		Activity settings = Screens.start(request);
		ListView rows = (ListView) settings.findViewById(R.id.pref_list);
		clickRow(rows, 2);
		chooseCharacter(4); // the fifth character is stored as 9
		assertEquals(9, prefs().getInt("CHARACTER_NO", 0));
		// reopened, the dialog checks the fifth row again; the fourth row stores 4
		clickRow(rows, 2);
		// The dialog checks the row position of the stored character, 4, while the stored number
		// is 9.
		assertEquals(4, dialog().getListView().getCheckedItemPosition());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(9, prefs().getInt("CHARACTER_NO", 0));
		back(cal, request, settings);
		// Once the result arrives, the header is rebuilt with the image for the stored number.
		assertEquals(R.drawable.chara_9_2, drawableRes(cal, R.id.anim_header));
	}

	@Test
	public void settingsRowsOpenGoalTwitterHolidayAndBackup() {
		Activity cal = calendar("Monthly");
		shadowOf(cal).clickMenuItem(R.id.option_menu_viewsetting);
		Activity settings = Screens.next(cal);
		ListView rows = (ListView) settings.findViewById(R.id.pref_list);
		// Rows 3, 4 and 8 only queue intents for the goal, OAuth and backup screens, which are not
		// started; row 5 shows a dialog instead.
		clickRow(rows, 3);
		assertEquals(SettingTargetActivity.class.getName(), opened(settings));
		clickRow(rows, 4);
		assertEquals(OAuthActivity.class.getName(), opened(settings));
		clickRow(rows, 5);
		assertHolidayChoice();
		clickRow(rows, 8);
		assertEquals(BackupRestorePreferenceActivity.class.getName(), opened(settings));
	}

	private static void assertHolidayChoice() {
		ShadowAlertDialog shown = shadowOf(dialog());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SettingHoliday), shown.getTitle().toString());
		// The holiday dialog's view is a Spinner with one entry per holiday_names string; Cancel
		// closes it so the next row's dialog is the latest.
		Spinner countries = (Spinner) shown.getView();
		assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.holiday_names).length,
				countries.getAdapter().getCount());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void dailySettingsChangeTheCharacterAndOpenTheOtherJobs() {
		Activity month = calendar("Monthly");
		// Tapping a day tile in the monthly grid opens the daily view for that day.
		View selector = month.findViewById(R.id.mdate_2_3).findViewById(R.id.selector);
		MonthlyCalendarTest.tap(selector);
		Activity day = Screens.next(month);
		ShadowLooper.idleMainLooper();
		shadowOf(day).clickMenuItem(R.id.option_menu_viewsetting);
		Intent request = Screens.nextIntent(day);
		Activity settings = Screens.start(request);
		ListView rows = (ListView) settings.findViewById(R.id.pref_list);
		clickRow(rows, 0);
		chooseCharacter(1);
		// In the daily settings the character row comes first, and its second choice stores 2.
		assertEquals(2, prefs().getInt("CHARACTER_NO", 0));
		// The other rows sit one place higher than in the monthly list: 1 goal, 2 Twitter, 3
		// holiday.
		clickRow(rows, 1);
		assertEquals(SettingTargetActivity.class.getName(), opened(settings));
		clickRow(rows, 2);
		assertEquals(OAuthActivity.class.getName(), opened(settings));
		clickRow(rows, 3);
		assertHolidayChoice();
		back(day, request, settings);
		// Back on the daily view, the header shows the image for character 2.
		assertEquals(R.drawable.chara_2_2, drawableRes(day, R.id.anim_header));
	}
}
