/*
 * Runs a cloud backup to Google Drive, taking the entry list and backup file name from the
 * launching intent. It resolves a Google account from default shared preferences or, if none is
 * stored, from the account picker, then builds a Drive client and hands everything to
 * CloudBackupTask. With a stored account, onCreate starts the backup at once and fetches no token.
 * A picked account instead goes through onActivityResult into OAuth(), which fetches a token on a
 * worker thread, saves the account and then starts the backup. A recoverable auth error loops back
 * through REQUEST_AUTHORIZATION, while a cancelled picker or any other auth failure finishes the
 * activity.
 */
package jp.co.velbemex.android.library.backup;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.util.List;

import jp.co.velbemex.android.library.backup.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.library.backup.util.CloudBackupTask;
import jp.co.velbemex.backuplibrary.R;

public class CloudBackupProgressActivity extends AbstractBackupParentActivity {
	/**
	 * These request codes tell account-picker results from consent-screen results in
	 * onActivityResult; CloudRestoreSelectFileActivity declares the same values.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 241;
	static final int REQUEST_AUTHORIZATION = 242;
	private static final String TAG = CloudBackupProgressActivity.class
			.getSimpleName();

	/**
	 * Set in onCreate only when the device is connected; onActivityResult rebuilds it from the
	 * stored account if it is still null.
	 */
	private GoogleAccountCredential credential;
	/**
	 * Read from the "backup_file_list" extra and passed unchanged to CloudBackupTask; null when
	 * the extra is absent.
	 */
	private List<String> mBackupFileList;
	private String mBackupFileName;
	private Drive service;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws, so this
		// order is required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bk_backup_restore_progress);

		mBackupFileList = getIntent().getStringArrayListExtra("backup_file_list");
		mBackupFileName = getIntent().getStringExtra("BACKUP_FILE_NAME");

		// When isConnected is false, nothing further happens: no credential is built, no backup
		// starts, and the progress layout simply stays up.
		boolean isConnect = isConnected(this);
		if (isConnect) {
			credential = GoogleAccountCredential.usingOAuth2(this, "https://www.googleapis.com/auth/drive");
			credential.setSelectedAccountName(getGoogleAccount());
			// The name is empty when nothing is stored under CHOSEN_GOOGLE_ACCOUNT yet, so the
			// user is sent to the picker and the flow continues in onActivityResult.
			if (TextUtils.isEmpty(credential.getSelectedAccountName())) {
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			} else {
				// The stored-account path skips OAuth(), so no token is fetched before the task
				// runs and the stored value is not written again.
				service = getDriveService(credential);
				startBackup();
			}
		}
	}

	/**
	 * Each call builds a fresh CloudBackupTask from the current service and credential fields, so
	 * service must be set before this runs.
	 */
	private void startBackup() {
		CloudBackupTask backupTask = new CloudBackupTask(service, credential, mBackupFileList, this, mBackupFileName);
		backupTask.execute(0);
	}

	/**
	 * Returns null when no account has been saved; the same key is read by
	 * CloudRestoreSelectFileActivity, so one chosen account serves both backup and restore.
	 */
	private String getGoogleAccount() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String account = settings.getString("CHOSEN_GOOGLE_ACCOUNT", null);
		return account;
	}

	/**
	 * commit() writes synchronously; OAuth() calls this only after getToken succeeds, so only an
	 * account that produced a token is saved.
	 */
	private void storeGoogleAccounts(String account) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = settings.edit();
		edit.putString("CHOSEN_GOOGLE_ACCOUNT", account);
		edit.commit();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any OK result arriving while credential is null rebuilds it from the stored account, so
		// the cases below have a credential to set and use.
		if (resultCode == RESULT_OK && credential == null) {
			credential = GoogleAccountCredential.usingOAuth2(this, "https://www.googleapis.com/auth/drive");
			credential.setSelectedAccountName(getGoogleAccount());
		}

		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// A cancelled picker or a result without extras finishes the activity; an OK result
			// whose account name is null does nothing and leaves the screen open.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					OAuth();
				}
			} else {
				finish();
			}
			break;
		case REQUEST_AUTHORIZATION:
			// After the user grants consent, OAuth() retries the token fetch; a denial finishes
			// the activity.
			if (resultCode == RESULT_OK) {
				OAuth();
			} else {
				finish();
			}
			break;
		}
	}

	/**
	 * getToken does network I/O, so it runs on a new thread. A UserRecoverableAuthException
	 * launches the consent intent, whose result re-enters OAuth() through REQUEST_AUTHORIZATION,
	 * repeating until the user grants or denies.
	 */
	private void OAuth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					credential.getToken();// トークン取得
					storeGoogleAccounts(credential.getSelectedAccountName());
					startBackup();
				} catch (UserRecoverableAuthException e) {
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (GoogleAuthException e) {
					e.printStackTrace();
					CloudBackupProgressActivity.this.finish();
				} catch (IOException e) {
					e.printStackTrace();
					CloudBackupProgressActivity.this.finish();
				}
			}
		}).start();
	}

	/**
	 * Each call builds a new Drive client over the AndroidHttp transport with Gson JSON parsing,
	 * authorized by the given credential.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids passed to showDialog are turned into dialogs by BackupErrorDialogCreater.
		return BackupErrorDialogCreater.onCreateDialog(this, id);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning false without calling super skips the superclass back handling, so the back
        // key does not leave this screen while the backup runs.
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
