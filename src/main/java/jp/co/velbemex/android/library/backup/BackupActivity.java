/*
 * First screen of a local backup. It works out which files to back up and shows their total size
 * and a default file name based on the current time; on Next it checks free storage and then
 * passes the name and file list to HtmlBackupAttentionActivity. It also requires a Google account:
 * if none is saved, Next is disabled and the account picker opens. A picked account goes through a
 * background token fetch, is saved to CHOSEN_GOOGLE_ACCOUNT, and then enables Next again.
 * Authorization prompts come back through onActivityResult as REQUEST_AUTHORIZATION and retry the
 * fetch; cancelling a prompt or an auth failure closes the screen.
 */
package jp.co.velbemex.android.library.backup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.library.backup.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.library.backup.util.BackupFileManager;
import jp.co.velbemex.android.library.backup.util.LogWriter;
import jp.co.velbemex.backuplibrary.R;

public class BackupActivity extends AbstractBackupParentActivity {
	private final String TAG = BackupActivity.class.getSimpleName();
    static final int REQUEST_ACCOUNT_PICKER = 241;
    static final int REQUEST_AUTHORIZATION = 242;
	private Context mContext;
	private Button nextButton;
	private Button cancelButton;
	private List<String> mBackupFileList;
	private static Drive service;
	private static GoogleAccountCredential credential;
	private String mDefaultBackupFileName;
	private Handler mHandler = new Handler();
	
	/* (非 Javadoc)
     * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A caller may pass its own list; otherwise BackupFileManager supplies one. The same list
		// is passed on to the next screen and used by tmpFreeSizeCheck.
		mBackupFileList = getIntent().getStringArrayListExtra("backup_file_list");
		
		if (this.mBackupFileList == null) {
			// バックアップ対象ファイル取得
			mBackupFileList =
					BackupFileManager.getBackupFileList(this);
		}
		mContext = this;	
		setTitle(R.string.backup_title);
		setContentView(R.layout.bk_backup_selection);	
		//容量設定
		// Bytes to MiB, e.g. 5,767,168 bytes / 1024 / 1024 = 5.5.
		double fileSize = BackupFileManager.getTotalFileSizeByName(mBackupFileList) / 1024.0 / 1024.0;
		
		DecimalFormat df = new DecimalFormat();
		// At most two decimal places, e.g. 5.5 shows as 5.5 and 1.23456 as 1.23, with separators
		// that follow the default locale.
		df.setMaximumFractionDigits(2);
		TextView tvFreeSize =(TextView)findViewById(R.id.tv_backup_free_size);
		tvFreeSize.setText(getString(R.string.backup_strage_free_size,df.format(fileSize)));
		//時間
		final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		
		final EditText edit = (EditText) findViewById(R.id.backup_file_name);
		// Kept in mDefaultBackupFileName so that an empty name or one with a space can fall back
		// to it, e.g. 14:05:09 gives a name ending in _140509.
		mDefaultBackupFileName = sDateFormat.format(new Date());
		edit.setText(mDefaultBackupFileName);
		
		nextButton = (Button) findViewById(R.id.backupNext);
		nextButton.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View v) {	
				LogWriter.d(TAG, "mBackupFileName:"+edit.getText().toString());
				// Shadows the outer final edit; both refer to the same view.
				EditText edit = (EditText) findViewById(R.id.backup_file_name);
				String editbackupFileName = edit.getText().toString();
				
				// Only the first rule that matches applies. A name with a line separator has the
				// separators removed but keeps any spaces; otherwise an empty name or one with a
				// space falls back to the default, e.g. "my backup" becomes the timestamp name.
				if(editbackupFileName.contains(System.getProperty("line.separator"))){
					editbackupFileName = editbackupFileName.replace(System.getProperty("line.separator"), "");
					
				}else if(editbackupFileName.equals("")){
					editbackupFileName = mDefaultBackupFileName;
					
				}else if(editbackupFileName.contains(" ")){
					editbackupFileName = mDefaultBackupFileName;
					
				}else{
					editbackupFileName = edit.getText().toString();
				}
				// Stays on this screen, with the TMP_STORAGE_MAX dialog shown, when free space is short.
				if (tmpFreeSizeCheck()) {
					Intent intent = new Intent(BackupActivity.this, HtmlBackupAttentionActivity.class);
					intent.putExtra("BACKUP_FILE_NAME", editbackupFileName);
					// The cast needs mBackupFileList to be an ArrayList at runtime, or it throws
					// ClassCastException.
					intent.putStringArrayListExtra("backup_file_list", (ArrayList<String>) mBackupFileList);
					
					startActivity(intent);
					// This screen finishes, so Back from the next screen does not return here.
					finish();
				}
			}
		});
		
		cancelButton = (Button) findViewById(R.id.backupCancel);
		cancelButton.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View v) {
				BackupActivity.this.finish();
			}	
		});
		
		// アカウント追加済みか確認
		credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), "https://www.googleapis.com/auth/drive");
		// getGoogleAccount returns null when nothing is saved, and TextUtils.isEmpty treats that
		// as empty.
		credential.setSelectedAccountName(getGoogleAccount());
		if (TextUtils.isEmpty(credential.getSelectedAccountName())) {
			// Next stays disabled until OAuth succeeds and enables it again.
			nextButton.setEnabled(false);
			startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		}else{
			// With a saved account, no token is fetched on this screen.
			service = getDriveService(credential);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
           case REQUEST_ACCOUNT_PICKER:
               if (resultCode == Activity.RESULT_OK && data != null &&
                       data.getExtras() != null) {
                   final String accountName =
                       data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                   if (accountName != null) {
                       // credential was created in onCreate; only its account name changes here.
                       credential.setSelectedAccountName(accountName);
                       service = getDriveService(credential);
                       OAuth();
                   }
               } else {
            	   // Cancelling the picker closes the backup screen, since no account was chosen.
            	   this.finish();
               }
               break;
           case REQUEST_AUTHORIZATION:
               if (resultCode == Activity.RESULT_OK) {
               	OAuth();
               } else {
            	   this.finish();
               }
               break;
		}
	}
	
	/**
	 * Oauthの処理を行う
	 */
	private void OAuth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocking network call, hence the new thread; on success the account is
					// saved, and Next is enabled on the main thread through mHandler.
					credential.getToken();
					storeGoogleAccounts(credential.getSelectedAccountName());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							nextButton.setEnabled(true);
						}
					});
				} catch (UserRecoverableAuthException e) {
					// The result comes back to onActivityResult as REQUEST_AUTHORIZATION, which
					// retries OAuth once the user approves.
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (GoogleAuthException e) {
					e.printStackTrace();
					BackupActivity.this.finish();
				} catch (IOException e) {
					e.printStackTrace();
					BackupActivity.this.finish();
				}
			}
		}).start();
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
		// Null default, unlike the empty string used by BackupAccountSettingActivity;
		// TextUtils.isEmpty treats both as no account.
		final String googleAccount = preferences.getString("CHOSEN_GOOGLE_ACCOUNT", null);
		return googleAccount;
	}
	
	/**
	 * Googleアカウントを保存(null可)
	 * @param accountName 
	 */
	private void storeGoogleAccounts(final String accountName) {
		SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("CHOSEN_GOOGLE_ACCOUNT", accountName);
		// commit writes synchronously, here on the worker thread that runs OAuth.
		editor.commit();
	}

	/**
	 * Returns false, after showing TMP_STORAGE_MAX, when free space on external storage is less
	 * than three times the total backup size.
	 */
	private boolean tmpFreeSizeCheck() {
		boolean ret = true;
		long fileSize = BackupFileManager.getTotalFileSizeByName(mBackupFileList);
		// 空き容量取得
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Free bytes are block size times available blocks, computed in long, e.g. 4,096 ×
		// 2,560,000 = 10,485,760,000, which is past the int range.
		long freeSize = sf.getBlockSize();
		freeSize *= sf.getAvailableBlocks();
		// E.g. 40 MiB of files need at least 120 MiB free; exactly 120 MiB passes, and 100 MiB
		// fails.
		if (3L * fileSize > freeSize) {
			showDialog(BackupErrorDialogCreater.ErrorId.TMP_STORAGE_MAX);
			ret =false;
		}
		return ret;
	}
}
