package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import jp.co.velbemex.android.agediary.util.CommonUtils;

/**
 * Terms of use. Agreeing records user_permission_accept in the default preferences; on the
 * first run (extra first_settings) the app information screen follows, which goes on to the
 * holiday import. Disagreeing, or Back, closes the screen without recording anything.
 */
public class UserPermissionActivity extends Activity {

	/** Preference set once the user has agreed; DummyActivity checks it at start-up. */
	private static final String PREF_ACCEPT = "user_permission_accept";

	private boolean isFirstSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_permission_act);

		isFirstSettings = getIntent().getBooleanExtra("first_settings", false);

		Button agreeButton = (Button) findViewById(R.id.agreeButton);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommonUtils.putPrefBoolean(UserPermissionActivity.this, PREF_ACCEPT, true);
				if (isFirstSettings) {
					// isNaturalFinish false: closing the app information screen opens the
					// holiday import of the first run.
					Intent intent = new Intent(UserPermissionActivity.this, AppInfoActivity.class);
					intent.putExtra("isNaturalFinish", false);
					startActivity(intent);
				}
				finish();
			}
		});

		Button disagreeButton = (Button) findViewById(R.id.disagreeButton);
		disagreeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
