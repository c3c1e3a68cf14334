/*
 * Information screen that inherits the passcode handling of AgeDiaryBaseActivity. Tapping the logo
 * asks for confirmation, then opens a web address from resources and closes. Two buttons open
 * market searches for package names, and the close handler may start LoadHolidayActivity. The
 * isNaturalFinish extra decides which way the close goes.
 */
package jp.co.velbemex.android.agediary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class AppInfoActivity extends AgeDiaryBaseActivity {

	/**
	 * False when the extra is absent, in which case closing moves on to LoadHolidayActivity.
	 */
	private boolean isNaturalFinish;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appinfo_act);
		// 自然終了かを判定
		isNaturalFinish = getIntent().getBooleanExtra("isNaturalFinish", false);
		// ロゴのクリック処理
		ImageView logo = (ImageView) findViewById(R.id.velbemex_hp);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The negative button has a null listener, so it only dismisses the dialog.
				new AlertDialog.Builder(AppInfoActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.onLineDialog)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Uri uri = Uri
												.parse(getString(R.string.velbemex_url));
										Intent intent = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(intent);
										// Closes this screen once the browser is launched; the
										// close handler is not run, so LoadHolidayActivity is not
										// started.
										finish();
									}
								}).setNegativeButton(R.string.no, null).show();
			}
		});
		Button market = (Button)findViewById(R.id.age_market_link);
		market.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A market: URI needs a store app that handles it; if none exists, startActivity
				// throws ActivityNotFoundException.
				Uri uri = Uri.parse("market://search?q=pname:jp.co.velbemex.android.agediary.license");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		Button scmarket = (Button)findViewById(R.id.sc_market_link);
		scmarket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://search?q=pname:jp.co.velbemex.android.elenote");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	/**
	 * Calls finish first, then starts the next activity; finish does not stop the lines after it
	 * from running.
	 */
	public void onClickCloseButton(View view) {
		finish();
		if (!isNaturalFinish) {
			Intent i = new Intent(getApplication(), LoadHolidayActivity.class);
			startActivity(i);
		}
	}
}
