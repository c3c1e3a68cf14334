/*
 * Shows the character selection dialog only until a first-run flag is stored in default
 * SharedPreferences. Once that flag is true, the activity finishes as soon as it starts.
 * onDialogDismiss sets the flag and moves on to DummyActivity.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import jp.co.velbemex.android.agediary.view.SelectCharacterDialog;

/**
 * 初回起動判断Activity
 */
public class FirstChkActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The check runs in onStart rather than onCreate, so it is repeated each time the activity
     * becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (pref.getBoolean("isFirstChkFinished", false)) {
            // このActivityを終了
            finish();
        } else {
            SelectCharacterDialog charaDialog = new SelectCharacterDialog(this);
            charaDialog.showFirstDialog(this);
        }
    }

    public void onDialogDismiss() {
        Intent intent = new Intent(this, DummyActivity.class);

        // SharedPreferences取得
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // SharedPreferences変更の開始
        SharedPreferences.Editor edit = pref.edit();

        // 初回起動チェック完了フラグを登録
        edit.putBoolean("isFirstChkFinished", true);
        // commit writes synchronously, so the flag is stored before the next screen starts and the
        // next onStart finishes at once.
        edit.commit();

        startActivity(intent);

        finish();
    }

}
