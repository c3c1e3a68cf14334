/*
 * Completion screen for a cloud backup. It shows the saved zip's file name without its extension,
 * removes the mail button, and closes on the end button.
 */
package jp.co.velbemex.android.library.backup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;

import jp.co.velbemex.backuplibrary.R;

public class CloudBackupEndActivity extends Activity {
	private static final String TAG = CloudBackupEndActivity.class.getSimpleName();
	
	private static Drive service;
	private static GoogleAccountCredential credential;

	/* (非 Javadoc)
     * Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//クラウドバックアップ完了画面を設定
		setTitle(R.string.backup_end_title);
		setContentView(R.layout.bk_cloud_backup_end);
		
		// The caller must supply saved_zip_file_path; a null value makes new File throw
		// NullPointerException.
		String savedZipFilePath = getIntent().getStringExtra("saved_zip_file_path");

		File savedZipPath = new File(savedZipFilePath);
		TextView savedFilePathTv = (TextView) findViewById(R.id.backup_file_name_end);
		// Cuts the name at its last dot, e.g. backup_1.zip shows backup_1. A name with no dot
		// gives lastIndexOf -1, and substring then throws StringIndexOutOfBoundsException.
		savedFilePathTv.setText(savedZipPath.getName().substring(0,savedZipPath.getName().lastIndexOf(".")));

		//完了ボタンを押されたら、バックアップ完了画面を終了
		Button closeButton = (Button) findViewById(R.id.backupEnd);
		
		closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button opneMailButton = (Button) findViewById(R.id.mailOpenBtn);
		// GONE takes the button out of the layout, so it also takes up no space.
		opneMailButton.setVisibility(View.GONE);



	}
	// GoogleDriveAPIを初期化する
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).build();
	}
}
