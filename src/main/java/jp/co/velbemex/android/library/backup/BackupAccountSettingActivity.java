/*
 * Shows a one-row settings list whose content is the Google account saved under
 * CHOSEN_GOOGLE_ACCOUNT in the default shared preferences. Tapping the row with no account saved
 * opens the account picker, and the picked account is authorized for the Drive scope on a
 * background thread, saved, and shown in the row. Tapping it with an account saved asks for
 * confirmation and then stores an empty string, which clears the row. The static credential links
 * doSetting, onActivityResult and OAuth, and an authorization prompt loops back through
 * REQUEST_AUTHORIZATION to retry OAuth.
 */
package jp.co.velbemex.android.library.backup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;

import jp.co.velbemex.backuplibrary.R;

public class BackupAccountSettingActivity extends Activity {
	private static final String TAG = BackupAccountSettingActivity.class.getSimpleName();
	ListView prefListView;
	PrefAdapter prefAdapter;
	/**
	 * Static, so it is shared by every instance of this class; it is rebuilt each time an account
	 * is picked.
	 */
	private static Drive service;
	private static GoogleAccountCredential credential;
	/**
	 * Request codes that onActivityResult uses to tell the picker's result from the authorization
	 * prompt's result.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 241;
	static final int REQUEST_AUTHORIZATION = 242;
	
	private Handler mHandler = new Handler();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_preference);
	
		prefListView = (ListView) findViewById(R.id.pref_list);

		// Parallel one-entry arrays: index 0 is the only row, and both OAuth and the delete dialog
		// write prefContents[0] directly.
		final String[] prefTitles = { getString(R.string.backup_name_google_drive) };
		final String[] prefContents = { getGoogleAccount() };
		prefAdapter = new PrefAdapter(this, R.layout.preference_item, prefTitles, prefContents);
		prefListView.setAdapter(prefAdapter);
		prefListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the tapped row position; doSetting does not use it, because there is
				// only one row.
				doSetting(arg2);
			}
		});
	}
	
	/**
	 * 設定されているGoogleアカウントを取得 
	 * @return
	 */
	private String getGoogleAccount() {
		SharedPreferences preferences =PreferenceManager.getDefaultSharedPreferences(this);
		// Returns the empty string when nothing is saved, so TextUtils.isEmpty in doSetting covers
		// both a never-set account and a cleared one.
		final String googleAccount = preferences.getString("CHOSEN_GOOGLE_ACCOUNT", "");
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
		// commit writes synchronously, so a getGoogleAccount call made right afterwards reads the
		// new value; OAuth calls this off the main thread.
		editor.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes other than these two are ignored.
		switch (requestCode) {
           case REQUEST_ACCOUNT_PICKER:
               if (resultCode == Activity.RESULT_OK && data != null &&
                       data.getExtras() != null) {
                   final String accountName =
                       data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                   if (accountName != null) {
                   	// If the static credential is null when the result arrives, a new Drive-scope
                   	// credential is created so that the picked name has an object to go on.
                   	if (credential == null) {
               			credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), "https://www.googleapis.com/auth/drive");
               		}
                       credential.setSelectedAccountName(accountName);
                       service = getDriveService(credential);
                       OAuth();
                   }
               } else {
            	   // Cancelling the picker, or a result with no extras, closes the whole settings
            	   // screen.
            	   this.finish();
               }
               break;
           case REQUEST_AUTHORIZATION:
               if (resultCode == Activity.RESULT_OK) {
               	// Once the user grants access, the token fetch is tried again; refusing closes the
               	// screen.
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
		// getToken does blocking network work, so it runs on a new thread, and the row update goes
		// back through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					credential.getToken();
					
					// The account is stored only after a token is obtained, so a saved account has
					// passed authorization at least once.
					storeGoogleAccounts(credential.getSelectedAccountName());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							prefAdapter.prefContents[0] = getGoogleAccount();
							prefAdapter.notifyDataSetChanged();
						}
					});
				} catch (UserRecoverableAuthException e) {
					// The exception's intent asks the user to grant Drive access; its result
					// arrives as REQUEST_AUTHORIZATION and calls OAuth again.
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (GoogleAuthException e) {
					e.printStackTrace();
					// Other auth or I/O failures end the activity without saving the account.
					BackupAccountSettingActivity.this.finish();
				} catch (IOException e) {
					e.printStackTrace();
					BackupAccountSettingActivity.this.finish();
				}
			}
		}).start();
	}
	
	// GoogleDriveAPIを初期化する
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).build();
	}
	
	private void doSetting(int id) {
		// An empty setting means there is no account yet, so one is picked; otherwise the tap
		// offers to remove the saved account.
		if(TextUtils.isEmpty(getGoogleAccount())){
			// A fresh credential is made for each pick, and onActivityResult then sets the chosen
			// name on it.
			credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), "https://www.googleapis.com/auth/drive");
			startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		}else{
			// 削除確認ダイアログボックス表示
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_googledrive_account_title);
			builder.setMessage(R.string.delete_googledrive_account_message);
			builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
				// 「はい」ボタン押下処理
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Googleアカウント削除
					storeGoogleAccounts("");
					// Reading the value back, instead of writing "" straight into the row, keeps
					// the row in step with what was saved.
					prefAdapter.prefContents[0] = getGoogleAccount();
					prefAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			// A null listener makes No just dismiss the dialog and leave the account saved.
			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		}
	}	
	
	/**
	 * アカウント設定用のListViewのアダプタ
	 */
	public class PrefAdapter extends ArrayAdapter<String> {
		private final LayoutInflater inflater;
		private final String[] prefTitles;
		private final String[] prefContents;
		
		public PrefAdapter(Context context, int textViewResourceId, String[] titles, String[] contents) {
			// titles goes to ArrayAdapter, so the row count equals the number of titles; contents
			// must be at least as long.
			super(context, textViewResourceId, titles);
			this.inflater = LayoutInflater.from(context);
			this.prefTitles = titles;
			this.prefContents = contents;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if(view == null) {
				// Inflates preference_item whatever resource id was given to the constructor, and
				// reuses convertView when the list supplies one.
				view = inflater.inflate(R.layout.preference_item, null);
			}
			
			TextView titleView = (TextView) view.findViewById(R.id.text1);
			titleView.setText(prefTitles[position]);
			TextView contentView = (TextView) view.findViewById(R.id.text2);
			contentView.setText(prefContents[position]);
			
			return view;
		}
	}
}
