/*
 * Progress screen that downloads a chosen Drive backup and extracts it before a restore. After a
 * connectivity check it builds a Drive client for the saved account. A worker thread then fetches
 * the file's metadata using the select_restore_fileid extra, checks free space, and hands the file
 * to GoogleDriveUtil.extractDriveData. On success it moves on to CloudRestoreAttentionActivity
 * from the main thread; a failure instead shows an error dialog through postShowDialog or the
 * handler. The Back key is ignored on this screen.
 */
package jp.co.velbemex.android.library.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

import jp.co.velbemex.android.library.backup.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.library.backup.util.GoogleDriveUtil;
import jp.co.velbemex.backuplibrary.R;

public class CloudBackupFileExtractActivity extends AbstractBackupParentActivity {
	private static final String TAG = CloudBackupFileExtractActivity.class.getSimpleName();
	private static Drive service;
	private static GoogleAccountCredential credential;
	private Handler mHandler = new Handler();

	/**
	 * Runs on the worker thread, so the dialog goes through postShowDialog. Needs free space of at
	 * least twice the backup size, e.g. a 50 MiB file needs 100 MiB free.
	 */
	private boolean tmpFreeSizeCheck(long backupFileSize) {
		boolean ret = true;
		// 空き容量取得
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Block size times available blocks, computed in long so that large volumes fit.
		long freeSize = sf.getBlockSize();
		freeSize *=sf.getAvailableBlocks();
		if (2L * backupFileSize > freeSize) {
			postShowDialog(BackupErrorDialogCreater.ErrorId.TMP_STORAGE_MAX);
			ret = false;
		}
		return ret;
	}
	/* (非 Javadoc)
     * Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bk_backup_restore_progress);
		// When offline, isConnected has already shown the NETWORK_NOTHING dialog; nothing else starts.
		if (isConnected(CloudBackupFileExtractActivity.this)) {
			// 認証情報取得
			credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), "https://www.googleapis.com/auth/drive");
			credential.setSelectedAccountName(getGoogleAccount());
			service = getDriveService(credential);

			Thread thread = new Thread(new Runnable(){
				public void run() {
					// Read inside the thread; a missing extra passes a null id to files().get.
					String fileId = getIntent().getStringExtra("select_restore_fileid");
					try {
						File file = service.files().get(fileId).execute();
						if(file != null) {
							// getFileSize returns a Long; unboxing a null size throws
							// NullPointerException, and the generic catch turns it into a
							// RESTORE_DRIVE dialog.
							long fileSize = file.getFileSize();
							// When space is short, tmpFreeSizeCheck has already posted
							// TMP_STORAGE_MAX, and nothing further happens.
							if (tmpFreeSizeCheck(fileSize)) {
								// Extraction runs on this worker thread; only its boolean result
								// is posted to the main thread.
								final boolean ret = GoogleDriveUtil.extractDriveData(CloudBackupFileExtractActivity.this, service, file);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (ret) {
											Intent intent = new Intent(CloudBackupFileExtractActivity.this, CloudRestoreAttentionActivity.class);
											startActivity(intent);
											// Finishing here means Back from the attention screen
											// does not return to this progress screen.
											CloudBackupFileExtractActivity.this.finish();
										} else {
											// The RESTORE_OTHER dialog reports that extraction failed.
											showDialog(BackupErrorDialogCreater.ErrorId.RESTORE_OTHER);
										}
									}
								});
							}
						}else{
							//バックアップファイルがないためダイアログ表示
							postShowDialog(BackupErrorDialogCreater.ErrorId.RESTORE_DRIVE);
						}
					} catch (IOException e) {
						e.printStackTrace();
						//エラーダイアログ表示
						postShowDialog(BackupErrorDialogCreater.ErrorId.RESTORE_DRIVE);
					} catch (Exception e){
						//エラーダイアログ表示
						postShowDialog(BackupErrorDialogCreater.ErrorId.RESTORE_DRIVE);
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}

	@Override
	public boolean isConnected(Context context){
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni != null){
			ret = cm.getActiveNetworkInfo().isConnected();
		}
		if(!ret){
			showDialog(BackupErrorDialogCreater.ErrorId.NETWORK_NOTHING);
		}

		return ret;
	}
	// GoogleDriveAPIを初期化する
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).build();
	}

	/**
	 * 設定されているGoogleアカウントを取得 
	 * @return
	 */
	private String getGoogleAccount() {
		SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(this);
		// Null when no account has been saved.
		final String googleAccount = preferences.getString("CHOSEN_GOOGLE_ACCOUNT", null);
		return googleAccount;
	}
	
	/* 戻るキーの処理を行わない
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling super, so the activity stays open during download and
		// extraction; other keys behave as normal.
		if (keyCode!= KeyEvent.KEYCODE_BACK) { 
			return super.onKeyDown(keyCode, event);
		} else { 
			return false;
		}
	}
}
