/*
 * Answers a license check from another app. When the launching intent carries ACTION_LICENSE and
 * its license_key extra equals LICENSE_CODE, the activity sets RESULT_OK; in every case it
 * finishes at once without showing anything.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Has no layout: the only work is the intent check in onCreate, so a caller has to start it with
 * startActivityForResult to see the outcome.
 */
public class AgeDiary extends Activity {
	// 製品判定用のコード
	private static final String LICENSE_CODE = "velbemex_license:jp.co.velbemex.android";
	// 製品判定用のアクション
	private static final String ACTION_LICENSE = "jp.co.velbemex.android.ACTION_LICENSE";
	// 製品判定用のkey
	private static final String LICENSE_KEY = "license_key";
	// 製品判定用のRequestCode
	private static final int LICENSE_CHECK = 1234;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		String action = it.getAction();
		// ACTION_LICENSEが設定されている場合は自社製品からの呼び出しと判断する。
		if (action != null && ACTION_LICENSE.equals(action)) {
			// 製品判定用のコードを確認する。(特定のコードを渡さない場合は処理しない)
			String code = it.getStringExtra(LICENSE_KEY);
			// equals is called on the constant, so a missing extra (null) simply fails the match.
			if (LICENSE_CODE.equals(code)) {
				new Intent();
				// If this line is skipped, the caller gets the Activity default, RESULT_CANCELED.
				setResult(RESULT_OK);	// 結果をセットする
			}
		}
		// Runs whether or not the check passed, so the activity never stays on screen.
		finish();
	}
}
