/*
 * Checks how the AgeDiary activity answers the licence query that other apps send with the
 * ACTION_LICENSE action and a license_key extra. answer() builds that query, resolves it through
 * the package manager, starts the one matching activity under Robolectric and returns the result
 * code it set before finishing. The first test expects RESULT_OK for the expected code. The second
 * expects RESULT_CANCELED for another code, for no code and for a plain start, and checks that the
 * app's own licence action resolves to nothing.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgeDiaryLicenceTest {

	private static final String ACTION = "jp.co.velbemex.android.ACTION_LICENSE";
	private static final String CODE = "velbemex_license:jp.co.velbemex.android";

	/** What a sibling app gets back when it asks with this action and code. */
	private static int answer(String action, String code) {
		Intent intent = new Intent(action);
		if (code != null) {
			intent.putExtra("license_key", code);
		}
		// Resolving through the package manager proves the manifest declares a matching intent
		// filter, not just that the class can be started by name.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		// Exactly one match is required, so a second activity declaring this action fails here.
		assertEquals(1, found.size());
		// The component is taken from the resolved info, so the started intent is the one the
		// query would deliver.
		intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity answering = Robolectric.buildActivity(AgeDiary.class, intent).create().get();
		assertEquals(AgeDiary.class.getName(), found.get(0).activityInfo.name);
		// The answer must be given during create: the activity is already finishing, with no
		// further step driven.
		assertTrue(answering.isFinishing());
		return shadowOf(answering).getResultCode();
	}

	@Test
	public void answersASiblingAppsLicenceQuery() {
		assertEquals(Activity.RESULT_OK, answer(ACTION, CODE));
	}

	@Test
	public void answersOnlyItsOwnCodeAndNeverItsOwnLicenceCheck() {
		assertEquals(Activity.RESULT_CANCELED, answer(ACTION, "velbemex_license:jp.co.velbemex.agediary.android"));
		// With a null code the extra is left out entirely, and that query must be refused too.
		assertEquals(Activity.RESULT_CANCELED, answer(ACTION, null));
		// Started with no action and no extra, the activity still finishes at once, as canceled.
		Activity plain = Robolectric.buildActivity(AgeDiary.class).create().get();
		assertTrue(plain.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());
		// DummyActivity's own query finds nobody, so the app stays unlicensed
		assertEquals(0, RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(new Intent("jp.co.velbemex.android.agediary.ACTION_LICENSE"), 0).size());
	}
}
