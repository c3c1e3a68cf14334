/*
 * Shows the backup notice from local HTML assets, using the Japanese page only for ja_JP. Execute
 * forwards the BACKUP_FILE_NAME and backup_file_list extras this screen received to
 * CloudBackupProgressActivity and finishes; cancel finishes without starting anything.
 */
package jp.co.velbemex.android.library.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Locale;

import jp.co.velbemex.backuplibrary.R;

/**
 * ネットワークへのバックアップ実行に関する注意を表示する。
 * 実行ボタンでバックアップ処理を行うアクティビティに移行する。
 *
 */
public class HtmlBackupAttentionActivity extends Activity{
	private static final String TAG = HtmlBackupAttentionActivity.class.getSimpleName();

	/**
	 * Read from the intent in onCreate and passed on unchanged; null if the extra is absent.
	 */
	private String mBackupFileName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//ファイル名を取得
		mBackupFileName = getIntent().getStringExtra("BACKUP_FILE_NAME");

		setContentView(R.layout.bk_backup_html_attention);

		//コンテンツをマッチペアレントに設定
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Unlike the restore notice, this screen sets its own title.
		setTitle(R.string.backup_attention_title);

		//HTML表示用ビューの設定
		WebView view = (WebView)findViewById(R.id.webView1);
		//Google Driveについて一部文章が異なるため、ロケールを見て分岐する
		if(Locale.JAPAN.equals(Locale.getDefault())){
			//日本語の場合はURLを変える
			view.loadUrl("file:///android_asset/backup_googledrivejp.html");
		}
		else{
			// Any locale other than exactly ja_JP, including plain "ja", gets this page.
			view.loadUrl("file:///android_asset/backup_googledrive.html");
		}

		//実行ボタンを設定
		Button executeButton = (Button)findViewById(R.id.backupExecute);
		executeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//バックアップ処理を行うアクティビティへ移行
				Intent intent = new Intent(HtmlBackupAttentionActivity.this, CloudBackupProgressActivity.class);
				//ファイル名をセット
				intent.putExtra("BACKUP_FILE_NAME", mBackupFileName);
				// The list is read from this activity's intent at click time rather than cached,
				// and a missing extra passes through as null.
				intent.putStringArrayListExtra("backup_file_list", getIntent().getStringArrayListExtra("backup_file_list"));
				startActivity(intent);
				// Finishing drops the notice, so the progress screen cannot return to it.
				finish();
			}
		});

		//キャンセルボタンを設定
		Button cancelBuutton = (Button)findViewById(R.id.backupExecuteCancel);
		cancelBuutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
