/*
 * Settings menu for backup and restore. It fills a ListView from the backup_pref_titles and
 * backup_pref_contents string arrays through PrefAdapter. Each tap first checks that Google Play
 * services is available. If it is not, the library's error dialog is shown; if it is, the row
 * position picks the backup, restore-file selection or backup-account activity. Row order
 * therefore has to match the BACKUP_SELECT, RESTORE_SELECT and BACKUP_ACCOUNT constants. Unlike
 * the other screens, this one extends Activity directly, so it has no passcode handling.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import jp.co.velbemex.android.library.backup.BackupAccountSettingActivity;
import jp.co.velbemex.android.library.backup.BackupActivity;
import jp.co.velbemex.android.library.backup.CloudRestoreSelectFileActivity;

public class BackupRestorePreferenceActivity extends Activity {

    private ListView prefListView;
    /**
     * Indexes into the title array. Position 0 is backup, 1 is restore and 2 is account setting.
     */
    private final int BACKUP_SELECT = 0;
    private final int RESTORE_SELECT = 1;
    private final int BACKUP_ACCOUNT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_preference);

        prefListView = (ListView) findViewById(R.id.pref_list);
        // The two arrays are read by the same index, so the contents array needs at least as many
        // entries as the titles array.
        String[] prefTitles = getResources().getStringArray(
                R.array.backup_pref_titles);
        String[] prefContents = getResources().getStringArray(
                R.array.backup_pref_contents);
        PrefAdapter prefAdapter = new PrefAdapter(this,
                R.layout.preference_item, prefTitles, prefContents);
        prefListView.setAdapter(prefAdapter);
        prefListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                doSetting(position);
            }
        });
    }

    private void doSetting(int position) {
        // Checked again on every tap, not once in onCreate.
        int result = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(BackupRestorePreferenceActivity.this);
        if (result != ConnectionResult.SUCCESS) {
            // Request code 0 is passed, but this class does not override onActivityResult, so the
            // dialog's result is not handled here.
            GooglePlayServicesUtil.getErrorDialog(result,
                    BackupRestorePreferenceActivity.this, 0).show();
        } else {
            Intent intent;
            switch (position) {
            case BACKUP_SELECT:
                intent = new Intent(this, BackupActivity.class);
                startActivity(intent);
                break;

            case RESTORE_SELECT:
                intent = new Intent(this, CloudRestoreSelectFileActivity.class);
                startActivity(intent);
                break;

            case BACKUP_ACCOUNT:
                intent = new Intent(this, BackupAccountSettingActivity.class);
                startActivity(intent);
                break;
            // Positions beyond 2 do nothing.
            default:
                break;
            }
        }
    }

    /**
     * 設定画面表示用アダプタ
     * 
     */
    public class PrefAdapter extends ArrayAdapter<String> {
        private final LayoutInflater inflater;
        private final String[] prefTitles;
        private final String[] prefContents;

        /**
         * ArrayAdapter takes its row count from titles. With 3 titles and 2 contents, getView(2)
         * would throw ArrayIndexOutOfBoundsException.
         */
        public PrefAdapter(Context context, int resId, String[] titles,
                String[] contents) {
            super(context, resId, titles);
            inflater = LayoutInflater.from(context);
            this.prefTitles = titles;
            this.prefContents = contents;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // Inflates backup_preference_item, not the resId passed to the constructor. Rows
                // are reused through convertView.
                view = inflater.inflate(R.layout.backup_preference_item, null);
            }

            // タイトル
            TextView textView = (TextView) view.findViewById(R.id.text1);
            // タイトルを設定する
            textView.setText(prefTitles[position]);

            // コンテント
            textView = (TextView) view.findViewById(R.id.text2);
            // コンテントを設定する
            textView.setText(prefContents[position]);

            return view;
        }
    }

}
