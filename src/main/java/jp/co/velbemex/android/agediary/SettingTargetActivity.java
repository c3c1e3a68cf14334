/*
 * Edits the daily goal: two visibility checkboxes and the goal text, loaded from the default
 * SharedPreferences in onCreate and written back in every onPause. Past goals come from
 * TargetHistoryTable; when any exist, the history button opens a list whose choice fills the text
 * field. onPause also adds non-empty text to that table if no row already holds exactly that text.
 * The result is set to RESULT_OK up front, so the caller sees OK however the screen is closed.
 */
package jp.co.velbemex.android.agediary;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velbemex.android.agediary.database.DatabaseHelper;
import jp.co.velbemex.android.library.backup.util.LogWriter;

/**
 * 目標設定画面
 *
 */
public class SettingTargetActivity extends AgeDiaryBaseActivity {

    /** 目標表示チェック */
    private CheckBox visibleTargetCheckBox;
    /** 目標入力テキスト */
    private EditText targetTextEdit;
    /** 目標入力履歴ボタン */
    private ImageButton targetHistoryButton;
    /** 目標入力履歴 */
    private String[] historyTargets;

    /** 明日の目標表示チェック */
    private CheckBox visibleTomorrowTargetCheck;

    /**
     * Looked up with the same id as targetHistoryButton, so both fields point at one button; only
     * this field gets a listener or is disabled.
     */
    private ImageButton historySettingButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_target_act);
        visibleTargetCheckBox = (CheckBox) findViewById(R.id.chk_visible_target);
        targetTextEdit = (EditText) findViewById(R.id.edit_target);
        targetHistoryButton = (ImageButton) findViewById(R.id.btn_target_history);
        visibleTomorrowTargetCheck = (CheckBox) findViewById(R.id.chk_visible_tomorrow_target);
        historySettingButton = (ImageButton) findViewById(R.id.btn_target_history);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Both checkboxes default to checked when nothing is stored yet.
        visibleTargetCheckBox.setChecked(sp.getBoolean("visible_target", true));
        visibleTomorrowTargetCheck.setChecked(
                sp.getBoolean("visible_tomorrow_target", true));
        targetTextEdit.setText(sp.getString("target_text", ""));

        DatabaseHelper helper = new DatabaseHelper(this);
        // The database is opened only to read the history here and is closed once the array is
        // filled.
        SQLiteDatabase db = helper.getWritableDatabase();
        // データテーブルからのデータ取得
        Cursor cursor = db.query("TargetHistoryTable",  // table 名
                null, null, null, null, null, null);
            // データが取得できたら履歴を配列に格納
        if (cursor != null) {
            // One slot per row, filled in cursor order from the second column.
            historyTargets = new String[cursor.getCount()];
            int index = 0;
            while(cursor.moveToNext()) {
                historyTargets[index] = cursor.getString(1);
                index ++;
            }
            cursor.close();
        }
        db.close();

        // A listener is attached only when at least one past goal exists; with an empty table the
        // button is disabled.
        if (historyTargets != null && historyTargets.length > 0) {
            // 目標履歴がある場合はボタン適用
            historySettingButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingTargetActivity.this);
                    alertDialog.setTitle(getResources().getString(R.string.target_history));
                    alertDialog.setItems(historyTargets, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The picked index maps straight back into historyTargets, since the
                            // dialog lists that same array.
                            targetTextEdit.setText(historyTargets[i]);
                        }
                    });
                    alertDialog.create().show();
                }
            });
        } else {
            // 履歴なければボタン無効
            historySettingButton.setEnabled(false);
        }

        // Set once on creation, so Back or any other exit still returns OK.
        setResult(RESULT_OK);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so leaving the screen in any way saves the current state.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        String targetText = targetTextEdit.getText().toString();
        ed.putBoolean("visible_target", visibleTargetCheckBox.isChecked());

        ed.putBoolean("visible_tomorrow_target", 
                visibleTomorrowTargetCheck.isChecked());
        LogWriter.d("SettingTargetActivity",
                "targetText=" + targetText.replace("'", "''"));
        ed.putString("target_text", targetText);
        ed.commit();

        // Empty text is still saved to preferences but never added to the history.
        if (!TextUtils.isEmpty(targetText)) {
            DatabaseHelper helper = new DatabaseHelper(this);
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("targetText", targetText);

            // Single quotes are doubled inside the literal, e.g. it's becomes 'it''s', so the text
            // matches as written.
            Cursor cursor = db.query("TargetHistoryTable", null, 
                    "targetText='" + targetText.replace("'", "''") + "'",
                    null, null, null, null);
            // One matching row is enough to count the text as already stored.
            boolean isSaved = false;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    isSaved = true;
                    break;
                }
                cursor.close();
            }
            if (!isSaved) {
                // Only text not found above is inserted, so repeated goals are stored once.
                db.insert("TargetHistoryTable", null, values);
            }
            db.close();
        }
    }

}
