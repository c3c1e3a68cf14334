/*
 * Robolectric tests of the colour picker opened from the weekday colour settings, plus the
 * list-style picker that paints a button. Each settings test stores a Sunday colour in the default
 * preferences and opens the settings list. It clicks the first row and takes the activity that
 * click starts as the picker. The helper channels() checks that every A, R, G, B label equals its
 * slider and that the preview shows the packed colour. The helper ok() presses Ok and reads back
 * the returned "argb" extra.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.velbemex.android.agediary.view.ColorPicker;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	/**
	 * Seven swatch views, in the same order as the first seven entries of
	 * R.array.local_event_colors; the swatch test compares them index by index.
	 */
	private static final int[] SWATCHES = {R.id.Color01, R.id.Color02, R.id.Color03, R.id.Color04, R.id.Color05,
			R.id.Color06, R.id.Color07};

	/** The picker as the month settings' weekday colours open it for Sunday, whose stored colour is argb. */
	private static Activity picker(int argb) {
		// commit() writes synchronously, so the value is stored before the settings activity
		// starts and reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("week_color_0_0", argb).commit();
		Activity days = Screens.start(new Intent(RuntimeEnvironment.getApplication(), WeekColorPreferenceActivity.class)
				.putExtra("view_type", 0));
		ListView list = ((ListView) days.findViewById(android.R.id.list));
		// The click goes to row 0 with a freshly inflated row view; this helper relies on row 0
		// being Sunday.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Screens.next(days);
	}

	/** The A, R, G, B labels, checked against the slider positions and the preview. */
	private static String channels(Activity picker) {
		int[] labels = {R.id.TextA, R.id.TextR, R.id.TextG, R.id.TextB};
		int[] seeks = {R.id.SeekA, R.id.SeekR, R.id.SeekG, R.id.SeekB};
		StringBuilder out = new StringBuilder();
		int argb = 0;
		for (int i = 0; i < 4; i++) {
			String label = ((TextView) picker.findViewById(labels[i])).getText().toString();
			int progress = ((SeekBar) picker.findViewById(seeks[i])).getProgress();
			// A label that lags behind its slider fails here, before the colour is packed.
			assertEquals(label, String.valueOf(progress));
			// Shifts the earlier channels up one byte, so four passes give A,R,G,B in one int:
			// 255,17,34,51 becomes 0xFF112233. An alpha of 128 or more sets the sign bit, which
			// matches how Android colour ints are stored.
			argb = (argb << 8) | progress;
			out.append(i == 0 ? "" : ",").append(label);
		}
		// The preview swatch Color08 must hold exactly the packed slider colour.
		assertEquals(argb, ((ColorDrawable) picker.findViewById(R.id.Color08).getBackground()).getColor());
		return out.toString();
	}

	private static int ok(Activity picker) {
		picker.findViewById(R.id.Ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Returns 0 if the result has no "argb" extra, so a missing extra shows up as a mismatch.
		return shadowOf(picker).getResultIntent().getIntExtra("argb", 0);
	}

	@Test
	public void storedColourIsDecodedIntoTheSlidersAndReturnedOnOk() {
		Activity picker = picker(0xFF112233);
		assertEquals("255,17,34,51", channels(picker));
		((SeekBar) picker.findViewById(R.id.SeekR)).setProgress(200);
		assertEquals("255,200,34,51", channels(picker));
		// 0xFF112233 with red replaced by 0xC8 gives 0xFFC82233.
		assertEquals(0xFFC82233, ok(picker));
	}

	@Test
	public void negativeAndPositiveArgbDecodeChannelByChannel() {
		// An alpha of 0x80 makes the stored int negative; the sign must not leak into the other
		// channels. -1 is 0xFFFFFFFF, so every channel is 255, and 0 gives four zeros.
		assertEquals("128,255,0,1", channels(picker(0x80FF0001)));
		assertEquals("255,255,255,255", channels(picker(-1)));
		assertEquals("64,255,0,0", channels(picker(0x40FF0000)));
		assertEquals("127,1,128,255", channels(picker(0x7F0180FF)));
		assertEquals("0,0,0,0", channels(picker(0)));
	}

	@Test
	public void swatchesLoadTheirOwnChannelsOpaqueAndCancelReturnsNothing() {
		// The stored alpha here is 0x40, not opaque, so each swatch click has to set alpha to 255
		// on its own.
		Activity picker = picker(0x40000000);
		int[] presets = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.local_event_colors);
		for (int i = 0; i < 7; i++) {
			assertEquals(presets[i], ((ColorDrawable) picker.findViewById(SWATCHES[i]).getBackground()).getColor());
			picker.findViewById(SWATCHES[i]).performClick();
			// The expected channels come from the preset with shifts and masks, and alpha is
			// forced to 255 whatever the preset holds: 0x00FF8000 would give "255,255,128,0".
			String expected = "255," + ((presets[i] >> 16) & 255) + "," + ((presets[i] >> 8) & 255) + "," + (presets[i] & 255);
			assertEquals(expected, channels(picker));
		}
		picker.findViewById(R.id.Cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		// Cancel must both set RESULT_CANCELED and finish the picker.
		assertEquals(true, picker.isFinishing());
	}

	@Test
	public void buttonPickerPaintsTheButtonWithTheCheckedRowOnOk() {
		Activity a = Robolectric.setupActivity(Activity.class);
		Button button = new Button(a);
		// A bare Activity hosts the dialog; the picker is given the button it should paint.
		ColorPicker picker = new ColorPicker(a, button);
		// Rows 2, 7 and 0 pair by index with orange, purple and white.
		int[] rows = {2, 7, 0};
		int[] colours = {a.getResources().getColor(R.color.event_orange), a.getResources().getColor(R.color.event_purple), Color.WHITE};
		for (int i = 0; i < rows.length; i++) {
			// The same picker is shown again each round, so an earlier choice must not stick.
			picker.show();
			((ListView) picker.findViewById(R.id.colorList)).performItemClick(null, rows[i], rows[i]);
			picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs queued main-thread tasks so that anything the positive button posted has run
			// before the background is read.
			ShadowLooper.idleMainLooper();
			assertEquals(colours[i], ((ColorDrawable) button.getBackground()).getColor());
		}
	}
}
