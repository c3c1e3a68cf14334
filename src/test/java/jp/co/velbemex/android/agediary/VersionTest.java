/*
 * Tests the version screen reached from the month calendar's option menu, with preferences set so
 * that launching settles on that calendar. One test checks the version text, that the related
 * products button finishes the screen and starts AppInfoActivity with isNaturalFinish true, that
 * its two links start ACTION_VIEW market searches, and that closing it starts nothing. The other
 * checks that the logo asks first in a dialog, where the negative button keeps the screen and the
 * positive one opens the website and finishes, and that the close button finishes without starting
 * anything.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

	/** The version screen from the month calendar's menu, the app having been set up before. */
	private static Activity version() {
		// Both flags are written before launching so that settle ends on the calendar, where the
		// version item is clicked, rather than on the first-run screens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("user_permission_accept", true).putBoolean("isFirstChkFinished", true).commit();
		Activity cal = Screens.settle(Screens.launch());
		shadowOf(cal).clickMenuItem(R.id.option_menu_version);
		// Screens.next throws an AssertionError when the menu click started no activity.
		return Screens.next(cal);
	}

	@Test
	public void versionShowsTheVersionNameAndOpensRelatedProducts() {
		Activity version = version();
		assertEquals("ver 1.0.0", ((TextView) version.findViewById(R.id.versionString)).getText().toString());
		version.findViewById(R.id.relatedProductsButton).performClick();
		assertTrue(version.isFinishing());
		Intent info = Screens.nextIntent(version);
		assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
		// The default is false, so this passes only when the extra is present and true.
		assertTrue(info.getBooleanExtra("isNaturalFinish", false));

		Activity appInfo = Screens.start(info);
		appInfo.findViewById(R.id.age_market_link).performClick();
		assertView("market://search?q=pname:jp.co.velbemex.android.agediary.license", Screens.nextIntent(appInfo));
		appInfo.findViewById(R.id.sc_market_link).performClick();
		assertView("market://search?q=pname:jp.co.velbemex.android.elenote", Screens.nextIntent(appInfo));
		appInfo.findViewById(R.id.closeButton).performClick();
		assertTrue(appInfo.isFinishing());
		assertNull(Screens.nextIntent(appInfo)); // opened from the version screen: no holiday set-up follows
	}

	@Test
	public void logoAsksFirstThenOpensTheWebsiteAndCloseCloses() {
		Activity version = version();
		version.findViewById(R.id.velbemex_hp).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets whatever the dialog button posted run before the started
		// activities are checked.
		ShadowLooper.idleMainLooper();
		assertNull(Screens.nextIntent(version));
		assertFalse(version.isFinishing());
		version.findViewById(R.id.velbemex_hp).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertView(version.getString(R.string.velbemex_url), Screens.nextIntent(version));
		assertTrue(version.isFinishing());

		// A second version screen is opened because the first one finished when the website was
		// opened.
		Activity again = version();
		again.findViewById(R.id.closeButton).performClick();
		assertTrue(again.isFinishing());
		assertNull(Screens.nextIntent(again));
	}

	/**
	 * Only the action and the data string are compared; the component and extras of the intent are
	 * not checked.
	 */
	private static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}
}
