/*
 * Base activity that puts a passcode screen in front of its subclasses. A receiver registered in
 * onCreate sets the PASSCODE_STARTUP preference to true whenever ACTION_CLOSE_SYSTEM_DIALOGS is
 * broadcast. On each onResume, if that flag is set and both PASSCODE_USE and PASSCODE_SET are
 * true, it starts PasscodeActivity with request code 90001. onActivityResult then finishes on
 * cancel or clears the flag on success. The flag lives in preferences, so it is shared with any
 * other screen that reads the same key.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.co.velbemex.android.agediary.util.CommonUtils;
import jp.co.velbemex.android.library.backup.util.LogWriter;
import jp.co.velbemex.android.passcode.PasscodeActivity;

public class AgeDiaryBaseActivity extends Activity {
	private final String TAG = AgeDiaryBaseActivity.class
			.getSimpleName();
	
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it lasts as long as the
	 * activity.
	 */
	private HomeButtonReceive m_HomeButtonReceive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_HomeButtonReceive = new HomeButtonReceive();
		
        // インテントフィルタを使って Receiver の条件を設定
        IntentFilter iFilter = new IntentFilter();
        // Android sends this broadcast when the user presses Home or opens the recent-apps list,
        // so leaving the app arms the passcode.
        iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // 登録
        registerReceiver(m_HomeButtonReceive, iFilter);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// This is null unless the activity was started with startActivityForResult, and then only
		// the second check below applies.
		String packageName = this.getCallingPackage();

		LogWriter.d(TAG, "onResume getCallingPackage   : " + packageName);
		LogWriter.d(TAG, "onResume this.getPackageName : "
				+ this.getPackageName());
		LogWriter.d(TAG, "onResume isStartUpPasscode   : "
				+ isStartUpPasscode());
		LogWriter
				.d(TAG, "onResume isPasscodeUse       : " + isPasscodeUse());

		// 自アプリから呼ばれた場合のパスコード確認
		if (packageName != null && packageName.equals(this.getPackageName())
				&& isStartUpPasscode() && isPasscodeUse()) {
			// 起動直後の場合でパスコードを設定している場合はパスコード入力画面を表示する
			LogWriter.d(TAG, "onResume isStartUpPasscode : "
					+ isStartUpPasscode());
			LogWriter.d(TAG, "onResume isPasscodeUse     : "
					+ isPasscodeUse());

			// The flag is cleared before the launch, so the second check reads false and the
			// passcode screen opens only once on this path.
			StartUpPasscodeUse(false);
			Intent i = new Intent(this, PasscodeActivity.class);
			i.putExtra("START_TYPE", 1);
			startActivityForResult(i, 90001);
		}
		// When another caller started this screen, or none did, this branch launches the passcode
		// screen without clearing the flag. The flag is cleared only when the result comes back as
		// RESULT_OK.
		if (isStartUpPasscode() && isPasscodeUse()) {
			// 起動直後の場合でパスコードを設定している場合はパスコード入力画面を表示する
			Intent i = new Intent(this, PasscodeActivity.class);
			i.putExtra("START_TYPE", 1);
			startActivityForResult(i, 90001);
		}
	}
	
    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, so the two calls must stay paired.
        super.onDestroy();
        // Receiverの登録を解除
        unregisterReceiver(m_HomeButtonReceive);
    }

	/**
	 * Both preferences must be true. For example, PASSCODE_USE true with PASSCODE_SET false means
	 * no prompt.
	 */
	private boolean isPasscodeUse() {
		// パスコードの利用状態を取得する
		return (CommonUtils.getPrefBoolean(this, "PASSCODE_USE") 
				&& CommonUtils.getPrefBoolean(this, "PASSCODE_SET"));
	}

	// Passcode起動状態の取得
	private boolean isStartUpPasscode() {
		return CommonUtils.getPrefBoolean(this, "PASSCODE_STARTUP");
	}

	// Passcode起動状態の設定
	private void StartUpPasscodeUse(boolean bValue) {
		CommonUtils.putPrefBoolean(this, "PASSCODE_STARTUP", bValue);
	}

	/**
	 * Handles only request code 90001; any other code falls through with no effect.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogWriter.d(TAG, "onActivityResult requestCode : " + requestCode);
		LogWriter.d(TAG, "onActivityResult resultCode  : " + resultCode);

		switch (requestCode) {
		case 90001: // パスコード画面
			// If the passcode entry is cancelled, this screen closes too, so its content is not
			// shown.
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else if (resultCode == Activity.RESULT_OK) {
				// On success the flag is cleared, so the next onResume does not ask again.
				StartUpPasscodeUse(false);
			}
			break;
		default:
			break;
		}
	}
	
    /**
     * Empty hook that subclasses may override.
     */
    protected void updatePreferenceList() {
    }

    /**
     * Broadcastを受け取るクラス
     * 
     */
    public class HomeButtonReceive extends BroadcastReceiver {

        // 通知を受け取った場合の処理
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and only sets the flag; the prompt itself waits for the next
            // onResume.
            LogWriter.d(TAG, "HomeButtonReceive");
    		StartUpPasscodeUse(true);
        }
    }
}
