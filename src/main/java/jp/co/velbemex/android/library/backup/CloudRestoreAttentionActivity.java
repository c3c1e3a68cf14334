/*
 * Shows the restore notice as a local HTML asset stretched to the full window. The locale chooses
 * which asset is loaded, and the execute and cancel buttons both finish this screen, execute first
 * opening CloudRestoreFileActivity.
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
 * ネットワークからのリストアに関する注意を表示するアクティビティ。
 * 実行ボタンでリストア処理を行うアクティビティに移行する。
 *
 */
public class CloudRestoreAttentionActivity extends Activity {
	private static final String TAG = CloudRestoreAttentionActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bk_backup_html_attention);

		//コンテンツをマッチペアレントに設定
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		//HTML表示用ビューの設定
		WebView view = (WebView)findViewById(R.id.webView1);
		//Google Driveについて一部文章が異なるため、ロケールを見て分岐する
		if(Locale.JAPAN.equals(Locale.getDefault())){
			//日本語の場合はURLを変える
			view.loadUrl("file:///android_asset/restore_googledrivejp.html");
		}
		else{
			// Locale.JAPAN is ja_JP and equals compares country too, so a plain "ja" locale or ja
			// with another country also gets this page.
			view.loadUrl("file:///android_asset/restore_googledrive.html");
		}

		//実行ボタンを設定
		Button executeButton = (Button)findViewById(R.id.backupExecute);
		executeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//リストア処理を行うアクティビティへ移行
				Intent intent = new Intent(CloudRestoreAttentionActivity.this, CloudRestoreFileActivity.class);
				startActivity(intent);
				// Finishing drops this notice from the back stack, so backing out of the restore
				// flow does not return here.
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
