/*
 * A fresh install launches the entry activity, which stores "license" as false, opens
 * UserPermissionActivity with first_settings set, and finishes.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest {

	@Test
	public void freshInstallFindsNoLicenceAppAndOpensTheTerms() {
		Activity dummy = Screens.launch();
		// The default is true, so reading false shows that the launch itself stored the value.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(dummy).getBoolean("license", true));
		Intent next = Screens.nextIntent(dummy);
		assertEquals(UserPermissionActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first_settings", false));
		assertTrue(dummy.isFinishing());
	}
}
