/*
 * Tests the goal screen opened by tapping the calendar header: what the header line then shows,
 * the goal history and the two visibility checks. open() starts the screen from the header's
 * intent and keeps its controller in the static screen field. back() uses that controller to press
 * Back, run pause, stop and destroy, and pass the result code to the calendar by hand. The header
 * text is read from txt_target, on the monthly calendar and once on the weekly one.
 */
package jp.co.velbemex.android.agediary;

import static jp.co.velbemex.android.agediary.MonthlyCalendarTest.DAY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.velbemex.android.agediary.container.DiaryData;

@RunWith(RobolectricTestRunner.class)
public class SettingTargetTest {

	/**
	 * Controller of the goal screen opened last; back() ends that screen's life through it, so
	 * calls to open and back must alternate.
	 */
	private static ActivityController<SettingTargetActivity> screen;

	@Test
	public void goalSetFromTheHeaderShowsThereWithYesterdaysMessage() {
		Time yesterday = new Time("UTC");
		// Dividing by DAY and multiplying back cuts the time down to a whole number of days in
		// UTC; subtracting DAY more gives yesterday, whose message the header shows.
		yesterday.set(System.currentTimeMillis() / DAY * DAY - DAY);
		DiaryData diary = new DiaryData(RuntimeEnvironment.getApplication(), yesterday);
		diary.setMessage("Call Ann");
		diary.save();
		Activity monthly = EditDiaryTest.monthly();
		// Before any goal exists, the header shows only the message and the logo is hidden.
		assertEquals("Call Ann", header(monthly));
		assertEquals(View.GONE, monthly.findViewById(R.id.logo).getVisibility());

		Intent intent = tapHeader(monthly);
		SettingTargetActivity target = open(intent);
		// The history button stays disabled while no goal has been kept.
		assertFalse(target.findViewById(R.id.btn_target_history).isEnabled());
		goal(target).setText("Run daily");
		back(monthly, intent, target);
		// goal, a screen width of full-width spaces, the message, the spaces again
		assertTrue(header(monthly), header(monthly).matches("Run daily\u3000+Call Ann\u3000+"));
		// the weekly calendar shows the same line
		monthly.findViewById(R.id.btn_weekly).performClick();
		Activity weekly = Screens.next(monthly);
		ShadowLooper.idleMainLooper();
		assertTrue(header(weekly), header(weekly).matches("Run daily\u3000+Call Ann\u3000+"));
	}

	@Test
	public void eachGoalIsKeptOnceAndTheChecksHideTheHeaderLine() {
		Activity monthly = EditDiaryTest.monthly();
		Intent intent = tapHeader(monthly);
		// The five saves include two repeats and an empty text; the history ends with one entry
		// per distinct goal and none for the empty one, and the empty goal leaves the header
		// blank.
		for (String text : new String[] {"Swim", "it's fine", "Swim", "it's fine", ""}) {
			SettingTargetActivity target = open(intent);
			goal(target).setText(text);
			back(monthly, intent, target);
		}
		assertEquals("", header(monthly));
		SettingTargetActivity target = open(intent);
		assertArrayEquals(new String[] {"Swim", "it's fine"}, history(target));
		// Picking history item 1 fills the goal field; saving it puts that text in the header.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("it's fine", goal(target).getText().toString());
		back(monthly, intent, target);
		assertEquals("it's fine", header(monthly));

		target = open(intent);
		((CheckBox) target.findViewById(R.id.chk_visible_target)).setChecked(false);
		((CheckBox) target.findViewById(R.id.chk_visible_tomorrow_target)).setChecked(false);
		// With both checks off the header is empty and the logo shows again.
		back(monthly, intent, target);
		assertEquals("", header(monthly));
		assertEquals(View.VISIBLE, monthly.findViewById(R.id.logo).getVisibility());
	}

	private static Intent tapHeader(Activity monthly) {
		monthly.findViewById(R.id.txt_target).performClick();
		return Screens.nextIntent(monthly);
	}

	private static SettingTargetActivity open(Intent intent) {
		screen = Robolectric.buildActivity(SettingTargetActivity.class, intent).setup();
		return screen.get();
	}

	/** Leaves the goal screen with back and hands its result to the calendar. */
	private static void back(Activity monthly, Intent intent, SettingTargetActivity target) {
		// Back sets the result and finishes; pause, stop and destroy then run, so whatever the
		// screen does in those steps has happened before the calendar reads the result.
		target.onBackPressed();
		screen.pause().stop().destroy();
		shadowOf(monthly).receiveResult(intent, shadowOf(target).getResultCode(), null);
		ShadowLooper.idleMainLooper();
	}

	private static EditText goal(Activity target) {
		return (EditText) target.findViewById(R.id.edit_target);
	}

	private static String[] history(Activity target) {
		target.findViewById(R.id.btn_target_history).performClick();
		// Reads the items of the history dialog the button just opened, as strings.
		ListAdapter items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
		String[] out = new String[items.getCount()];
		for (int i = 0; i < out.length; i++) {
			out[i] = items.getItem(i).toString();
		}
		return out;
	}

	private static String header(Activity monthly) {
		return ((TextView) monthly.findViewById(R.id.txt_target)).getText().toString();
	}
}
