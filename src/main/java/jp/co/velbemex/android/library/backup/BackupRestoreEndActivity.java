/*
 * Final screen after a backup or a restore. The LAYOUT_CHANGE extra picks the layout, and the
 * Close button in either layout only finishes the activity.
 */
package jp.co.velbemex.android.library.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import jp.co.velbemex.backuplibrary.R;

public class BackupRestoreEndActivity extends Activity {
	private Context mContext;
	private Button closeButton;
	private final String layoutChange = "LAYOUT_CHANGE";
	private final String backupFileName = "BACKUP_FILE_NAME";
	private String mBackupFileName = null;
	
	public  BackupRestoreEndActivity(){
		super();
	}
	
	/* (非 Javadoc)
     * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Intent intent = getIntent();
		
		// レイアウト切り替え
		if (intent.getBooleanExtra(layoutChange, true)) 
			// バックアップ結果を表示
		{
			mBackupFileName = intent.getStringExtra(backupFileName);
			makeBackupLayout();
		} else
			// リストア結果を表示
		{
			makeRestoreLayout();
		}
	}

	private void makeBackupLayout(){
		setTitle(R.string.backup_end_title);
		setContentView(R.layout.bk_backup_end);
		TextView fileNameText = (TextView) findViewById(R.id.backup_file_name_end);
		// Only the exact ja_JP locale gets 【】 brackets; any other locale, including plain ja, gets
		// double quotes. A null name shows as the text null.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			fileNameText.setText("【" + mBackupFileName + "】");
		} else {
			fileNameText.setText("\"" + mBackupFileName + "\"");
		}
		closeButton = (Button) findViewById(R.id.backupEnd);
		closeButton.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View v) {
				finish();
			}	
		});
	}

	private void makeRestoreLayout(){

		setTitle(R.string.restore_end_title);
		setContentView(R.layout.bk_restore_end);
		
		closeButton = (Button) findViewById(R.id.restoreEnd);

		closeButton.setOnClickListener(new View.OnClickListener(){		
			@Override
			public void onClick(View v) {
				finish();
			}	
		});
	}
}
