/*
 * Lists backup files from a Drive folder so the user can choose one to restore. The account comes
 * from CHOSEN_GOOGLE_ACCOUNT or the account picker; OAuth() then fetches a token on a worker
 * thread, saves the account and posts showList() back to the UI thread. showList queries Drive on
 * a worker thread, and onFileLoadFinished posts the results to mHandler, which builds the list. A
 * tap passes the chosen file's Drive ID to CloudBackupFileExtractActivity as
 * "select_restore_fileid". Every callback posted to mHandler first checks mIsDestoroyed, so none
 * touches views after onDestroy.
 */
package jp.co.velbemex.android.library.backup;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.library.backup.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.library.backup.util.GoogleDriveUtil;
import jp.co.velbemex.backuplibrary.R;

/**
 * ネットワーク上のバックアップファイルのリストを表示するアクティビティ。
 * ユーザーに選択されたファイルのIDをセットして後続のアクティビティに渡す。
 *
 */
public class CloudRestoreSelectFileActivity extends AbstractBackupParentActivity{
	private static final String TAG = "CloudRestoreSelectActivity";

	static final 	int REQUEST_ACCOUNT_PICKER = 241;
	static final 	int REQUEST_AUTHORIZATION = 242;

	/**
	 * These are static, so they outlive a single activity instance; onCreate replaces credential
	 * whenever the device is connected.
	 */
	private static 	GoogleAccountCredential credential;
	private static 	Drive service;

	private			FileAdapter 		mAdapter;
	private			Handler				mHandler = new Handler();

	/**
	 * Written in onCreate and onDestroy and read by the handler callbacks, all on the UI thread,
	 * so each check sees the current lifecycle state.
	 */
	private	boolean mIsDestoroyed;

	/**
	 * ネットワーク上にあるバックアップファイルのリストを表示する。
	 * 選択されたファイルのIDを次のアクティビティに引数として渡す。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bk_cloud_restore_list);

		mIsDestoroyed = false;

		// Offline, nothing is fetched and the loading spinner simply stays visible.
		boolean isConnect = isConnected(this);
		if (isConnect) {
			credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), "https://www.googleapis.com/auth/drive");
			credential.setSelectedAccountName(getGoogleAccount());
			if (TextUtils.isEmpty(credential.getSelectedAccountName())) {
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			} else {
				// A stored account goes straight to the file list without a token fetch or another
				// save.
				service = getDriveService(credential);
				showList();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mIsDestoroyed = true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Unlike the backup screen, the credential is not rebuilt here; both cases rely on the
		// static credential set in onCreate.
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// A cancelled picker or a result without extras closes the screen; an OK result with a
			// null account name leaves it waiting.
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
			// Consent granted retries the token fetch; denial closes the screen.
			if (resultCode == RESULT_OK) {
				OAuth();
			} else {
				finish();
			}
			break;
		}
	}

	/**
	 * Queries Drive on a worker thread and hands results and errors back to the UI thread through
	 * mHandler. If there is no backup folder, only the spinner is hidden and the list stays empty.
	 * Any exception shows the RESTORE_DRIVE dialog.
	 */
	private void showList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The folder is looked up by the name in the backup_drive_folder_name string
					// resource; a null folder is treated as having no backups.
					File folder = GoogleDriveUtil.getFolder(service, getString(R.string.backup_drive_folder_name));
					if (folder != null) {
						List<File> list = GoogleDriveUtil.getFileList(service, folder);
						// Called on the worker thread; onFileLoadFinished moves the UI work onto
						// mHandler itself.
						onFileLoadFinished(list);
					} else {
						// With no folder, only the spinner is hidden and the list stays empty,
						// with no dialog.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!mIsDestoroyed) {
									findViewById(R.id.loading_progress).setVisibility(View.GONE);
								}
							}
						});

					}
				} catch (IOException e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!mIsDestoroyed) {
								showDialog(BackupErrorDialogCreater.ErrorId.RESTORE_DRIVE);
							}
						}
					});
					e.printStackTrace();
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!mIsDestoroyed) {
								showDialog(BackupErrorDialogCreater.ErrorId.RESTORE_DRIVE);
							}
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * fileList is captured as final for the posted Runnable; a new adapter and click listener are
	 * installed on each call.
	 */
	private void onFileLoadFinished(final List<File> fileList) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mIsDestoroyed) {
					findViewById(R.id.loading_progress).setVisibility(View.GONE);

					// Resource id 0 is never used to inflate rows, because FileAdapter.getView
					// inflates its own bk_restore_item layout.
					mAdapter = new FileAdapter(CloudRestoreSelectFileActivity.this, 0, fileList);
					ListView listView = (ListView)findViewById(R.id.restore_file_list);
					listView.setAdapter(mAdapter);
					listView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							//タップされたアイテムのFileIDを取得してintentに設定
							Intent intent = new Intent(CloudRestoreSelectFileActivity.this, CloudBackupFileExtractActivity.class);
							// The position maps through the adapter to a Drive File, whose ID, not
							// its title, is what the next screen receives.
							intent.putExtra("select_restore_fileid", mAdapter.getItem(position).getId());
							//選択ファイルを扱うアクティビティへ移行
							startActivity(intent);
							// Finishing removes the list, so back from the extract screen does not
							// return to it.
							finish();
						}
					});
				}
			}
		});
	}

	/**
	 * On success, showList is posted to the UI thread, which then starts its own worker thread. A
	 * UserRecoverableAuthException opens the consent screen, whose result re-enters here through
	 * REQUEST_AUTHORIZATION.
	 */
	private void OAuth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					credential.getToken();// トークン取得
					storeGoogleAccounts(credential.getSelectedAccountName());
					//ファイルリストを取得して表示
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!mIsDestoroyed) {
								showList();
							}
						}
					});
				} catch (UserRecoverableAuthException e) {
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (GoogleAuthException e) {
					e.printStackTrace();
					finish();
				} catch (IOException e) {
					e.printStackTrace();
					finish();
				}
			}
		}).start();
	}

	/**
	 * Builds a new Drive client over the AndroidHttp transport with Gson parsing, authorized by
	 * the given credential.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
	}

	/**
	 * Returns null when no account has been saved; the same key is shared with
	 * CloudBackupProgressActivity.
	 */
	private String getGoogleAccount() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String account = settings.getString("CHOSEN_GOOGLE_ACCOUNT", null);
		return account;
	}

	/**
	 * commit() writes synchronously and is reached only after getToken succeeds.
	 */
	private void storeGoogleAccounts(String account) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = settings.edit();
		edit.putString("CHOSEN_GOOGLE_ACCOUNT", account);
		edit.commit();
	}

	// バックアップファイル一覧を表示するアダプター定義
	public class FileAdapter extends ArrayAdapter<File> {
		private LayoutInflater mInflater;

		public FileAdapter(Context context, int textViewResourceId, List<File> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused and a layout is inflated only when none is supplied.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bk_restore_item, null);
			}

			final File file = getItem(position);
			//ファイル名を設定
			TextView tv = (TextView)convertView.findViewById(R.id.restore_file_name);
			// 拡張子を表示させないように末尾の拡張子を除く
			tv.setText(file.getTitle().substring(0, file.getTitle().lastIndexOf(".")));
			// getValue gives milliseconds since the epoch, formatted in the default locale with
			// MEDIUM date and time styles.
			if (file.getLastViewedByMeDate() != null) {
				// ViewedByMeDateから日時を取得する
				long lastViewTime = file.getLastViewedByMeDate().getValue();
				//DatetimeをDate形式に変換
				Date d = new Date(lastViewTime);
				//Date型からString形式に変換
				DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				//日付表示用のテキストビューを取得
				tv = (TextView)convertView.findViewById(R.id.backup_file_timestamp);
				tv.setText(sdf.format(d));
			} else {
				((TextView)convertView.findViewById(R.id.backup_file_timestamp)).setText("");
			}
			return convertView;
		}
	}
}
