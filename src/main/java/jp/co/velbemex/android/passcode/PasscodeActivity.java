package jp.co.velbemex.android.passcode;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velbemex.android.agediary.R;

/**
 * Passcode screen, started for result (request 90001) with the extra START_TYPE:
 * <ul>
 * <li>0: set a new passcode. OK stores what was entered and returns RESULT_OK; the caller then
 * records PASSCODE_SET.</li>
 * <li>1: ask for the passcode. OK with the stored passcode returns RESULT_OK; a wrong one is
 * refused with a message and the screen stays.</li>
 * </ul>
 * Back returns RESULT_CANCELED.
 */
public class PasscodeActivity extends Activity {

	private static final int START_TYPE_SET = 0;
	private static final int START_TYPE_CHECK = 1;

	/** Default preference key holding the passcode itself. */
	private static final String PREF_PASSCODE = "PASSCODE";

	private int startType;
	private EditText passcodeEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passcode_act);

		startType = getIntent().getIntExtra("START_TYPE", START_TYPE_CHECK);

		TextView message = (TextView) findViewById(R.id.passcodeMessage);
		if (startType == START_TYPE_SET) {
			message.setText(R.string.passcode_new);
		} else {
			message.setText(R.string.passcode_ask);
		}

		passcodeEdit = (EditText) findViewById(R.id.passcodeEdit);
		Button okButton = (Button) findViewById(R.id.passcodeOkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});
	}

	private void onOk() {
		String entered = passcodeEdit.getText().toString();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		if (startType == START_TYPE_SET) {
			if (entered.length() == 0) {
				Toast.makeText(this, R.string.passcode_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			pref.edit().putString(PREF_PASSCODE, entered).commit();
			setResult(RESULT_OK);
			finish();
			return;
		}

		// With no passcode stored there is nothing to check against, so the screen lets the
		// user through.
		String stored = pref.getString(PREF_PASSCODE, null);
		if (stored == null || stored.equals(entered)) {
			setResult(RESULT_OK);
			finish();
		} else {
			passcodeEdit.setText("");
			Toast.makeText(this, R.string.passcode_wrong, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
