package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Twitter's authorization page, opened by OAuthActivity with the extra auth_url (request 999).
 * When the page goes on to the callback myapp://oauth, the result is RESULT_OK with the
 * callback's oauth_verifier as the extra of the same name. Back, or a callback without a
 * verifier (access denied), gives RESULT_CANCELED.
 */
public class TwitterOAuthActivity extends Activity {

	/** The callback URL handed to Twitter with the request token. */
	private static final String CALLBACK_URL = "myapp://oauth";

	private boolean isCallbackDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_oauth_act);

		WebView webView = (WebView) findViewById(R.id.oauthWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith(CALLBACK_URL)) {
					onCallback(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url != null && url.startsWith(CALLBACK_URL)) {
					view.stopLoading();
					onCallback(url);
					return;
				}
				super.onPageStarted(view, url, favicon);
			}
		});

		String authUrl = getIntent().getStringExtra("auth_url");
		if (authUrl == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		webView.loadUrl(authUrl);
	}

	/**
	 * Returns the verifier of the callback URL to OAuthActivity and closes the screen.
	 */
	private void onCallback(String url) {
		if (isCallbackDone) {
			return;
		}
		isCallbackDone = true;
		String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		if (verifier == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("oauth_verifier", verifier);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
