/*
 * Robolectric tests of the diary editor reached from the day page. They cover writing a new diary,
 * reopening a saved one with its text and character, and updating the same row in place. They also
 * cover moving the character by swipes and buttons, which wraps round, cancel leaving the row
 * untouched, and delete followed by save. rows() reads every DiaryTable row back as one string, so
 * each save can be checked against exactly what is stored.
 */
package jp.co.velbemex.android.agediary;

import static jp.co.velbemex.android.agediary.MonthlyCalendarTest.TODAY;
import static jp.co.velbemex.android.agediary.MonthlyCalendarTest.tap;
import static jp.co.velbemex.android.agediary.MonthlyCalendarTest.tile;
import static jp.co.velbemex.android.agediary.MonthlyCalendarTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.agediary.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class EditDiaryTest {

	@Test
	public void newDiaryIsWrittenFromTheDayPageAndComesBackToIt() {
		Activity daily = openTodayFromMonthly();
		// a day without a diary opens the editor at once
		Intent editIntent = Screens.nextIntent(daily);
		Activity edit = Screens.start(editIntent);
		// A new diary starts on the TENSION_NORMAL character.
		assertEquals(DiaryData.TENSION_NORMAL, flipper(edit).getDisplayedChild());
		type(edit, R.id.edit_Event, "Picnic");
		type(edit, R.id.edit_Comment_up, "Sun");
		type(edit, R.id.edit_Comment_down, "Ants");
		type(edit, R.id.edit_Tomorrow, "Rest");
		// One step forward from the normal character, saved as tension 3 in the row checked below.
		edit.findViewById(R.id.nextCharacter).performClick();
		edit.findViewById(R.id.CompleteButton).performClick();

		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		// The editor reports the edited day back as "select_time", so the day page can refresh it.
		assertEquals(TODAY, result.getLongExtra("select_time", -1));
		// Id 1 shows that this is the first and only row.
		assertEquals("1|Picnic|Sun|Ants|Rest|3", rows(edit));
		shadowOf(daily).receiveResult(editIntent, Activity.RESULT_OK, result);
		assertTrue(Screens.texts(daily).contains("Picnic"));
	}

	@Test
	public void savedDiaryIsShownUpdatedInPlaceAndLeftAloneOnCancel() {
		Activity daily = openTodayFromMonthly();
		Activity edit = Screens.start(Screens.nextIntent(daily));
		type(edit, R.id.edit_Event, "First");
		edit.findViewById(R.id.CompleteButton).performClick();

		// the saved day shows its text and tension; the next save updates the same row
		edit = editFrom(daily);
		assertEquals("First", ((EditText) edit.findViewById(R.id.edit_Event)).getText().toString());
		ViewFlipper flipper = flipper(edit);
		// Index 2 is the character a saved diary shows when its tension was left at the start
		// value.
		assertEquals(2, flipper.getDisplayedChild());
		// swipe right: back to bad; prev twice wraps to good; swipe left wraps to none
		touch(flipper, 50, 20, 300);
		// The flipper children run 0 to 3 and wrap at both ends: from 1, two prev steps give 3,
		// and one step forward from 3 gives 0.
		assertEquals(1, flipper.getDisplayedChild());
		edit.findViewById(R.id.prevCharacter).performClick();
		edit.findViewById(R.id.prevCharacter).performClick();
		assertEquals(3, flipper.getDisplayedChild());
		touch(flipper, 300, 20, 50);
		assertEquals(0, flipper.getDisplayedChild());
		type(edit, R.id.edit_Event, "Second");
		edit.findViewById(R.id.CompleteButton).performClick();
		// The id is still 1, so the save updated the row. Fields left blank are stored as empty
		// text and the tension as 0.
		assertEquals("1|Second||||0", rows(edit));

		edit = editFrom(daily);
		type(edit, R.id.edit_Event, "Third");
		edit.findViewById(R.id.nextCharacter).performClick();
		edit.findViewById(R.id.CancelButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		// The text and the character change are both dropped on cancel.
		assertEquals("1|Second||||0", rows(edit));
	}

	@Test
	public void aDeletedDiarySavedAgainIsStoredAnew() {
		MonthlyCalendarTest.diary(TODAY, "eventText", "First");
		Time today = new Time("UTC");
		today.set(TODAY);
		DiaryData diary = new DiaryData(RuntimeEnvironment.getApplication(), today);
		// The same DiaryData object is deleted and then saved again; reloading the day must find
		// the new text.
		diary.delete();
		diary.setEventText("Again");
		diary.save();
		assertEquals("Again", new DiaryData(RuntimeEnvironment.getApplication(), today).getEventText());
	}

	/** Starts the app as a returning user would (terms accepted, first run done): the monthly calendar. */
	static Activity monthly() {
		// These two flags let the launch go straight to the monthly calendar.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("user_permission_accept", true).putBoolean("isFirstChkFinished", true).commit();
		Activity monthly = Screens.settle(Screens.launch());
		// Runs queued main-thread work so the month is fully drawn before tiles are looked up.
		ShadowLooper.idleMainLooper();
		return monthly;
	}

	/** Taps today's tile of the month. */
	private Activity openTodayFromMonthly() {
		Activity monthly = monthly();
		tap(tile(monthly, TODAY).findViewById(R.id.selector));
		return Screens.next(monthly);
	}

	private static Activity editFrom(Activity daily) {
		daily.findViewById(R.id.btn_editdiary).performClick();
		return Screens.next(daily);
	}

	private static ViewFlipper flipper(Activity edit) {
		return (ViewFlipper) edit.findViewById(R.id.CharacterFlipper);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Every stored diary as "id|event|up|down|message|tension". */
	private static String rows(Activity a) {
		// In SQLite, || with a NULL column makes the whole entry NULL, so empty fields must be
		// stored as empty text for this string to show them. Rows are joined with ';'.
		return DatabaseUtils.stringForQuery(new DatabaseHelper(a).getReadableDatabase(), "select group_concat(_id"
				+ "||'|'||eventText||'|'||ageComment||'|'||sageComment||'|'||message||'|'||tension, ';') from DiaryTable", null);
	}
}
