/*
 * Restores backup data from the temporary folder on an AsyncTask while the progress layout is
 * shown. doInBackground reduces the outcome to 0 (no exception) or -1, and onPostExecute on the UI
 * thread branches on that code. The back key is ignored for the whole run.
 */
package jp.co.velbemex.android.library.backup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.co.velbemex.android.library.backup.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.library.backup.util.BackupFileManager;
import jp.co.velbemex.backuplibrary.R;

/**
 * Restores from the temporary folder on a background task. It then opens the end screen, or shows
 * error dialog RESTORE_DRIVE.
 */
public class CloudRestoreFileActivity extends AbstractBackupParentActivity{
	private static final String TAG = "CloudRestoreProgressActivity";

	/**
	 * An AsyncTask instance can execute only once; this field initializer gives each activity
	 * instance its own task.
	 */
	AsyncTask<Integer, Integer, Integer> mFileRestoreTask = new AsyncTask<Integer, Integer, Integer>() {
		@Override
		protected Integer doInBackground(Integer... params) {
			BackupFileManager fileManager = new BackupFileManager(getApplicationContext());
			Exception error = fileManager.restoreTmpFolder();
			// The returned exception is only checked for null and is not kept, so the dialog
			// cannot show which error occurred.
			return error == null ? 0 : -1;
		}
		// Cleanup of the temporary folder happens only on success; on failure its contents are
		// left in place.
		@Override
		protected void onPostExecute(Integer result) {
			//エラーが無い時のみ次のアクティビティへとぶ
			if(result == 0){
				//正常終了時の処理
				//フォルダ内の不要ファイルを削除しておく
				BackupFileManager.cleanTmpFolder(CloudRestoreFileActivity.this);

				Intent intent = new Intent(CloudRestoreFileActivity.this, BackupRestoreEndActivity.class);
				//レイアウトを自動変更しないことを設定
				intent.putExtra("LAYOUT_CHANGE", false);
				startActivity(intent);
				finish();
			}
			else{
				//エラーダイアログを表示
				showDialog(BackupErrorDialogCreater.ErrorId.RESTORE_DRIVE);
			}
		}
	};

	/**
	 * Starting the task before setContentView is harmless, because onPostExecute is posted to the
	 * UI thread and cannot run until onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//ファイルコピーを開始
		mFileRestoreTask.execute(0);
		//コピー終了までの間、処理中画面を表示
		setContentView(R.layout.bk_backup_restore_progress);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning false without calling super stops back from leaving while files are being
        // restored.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
