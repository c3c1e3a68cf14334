/*
 * Links a Twitter account through OAuth using twitter4j. onCreate asks for confirmation; "yes"
 * starts OAuthStarter, which fetches a request token off the UI thread. It then opens
 * TwitterOAuthActivity with the authorization URL under request code 999. The twitter and
 * requestToken fields carry state from that task to onActivityResult. There the returned
 * oauth_verifier is exchanged for an access token, whose token, secret and screen name go to the
 * default SharedPreferences.
 */
package jp.co.velbemex.android.agediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter OAuth
 *
 */
public class OAuthActivity extends Activity {

    /**
     * Set in the dialog's "yes" handler; held so the task can be reached after it starts.
     */
    private OAuthStarter oAuthStarter;
    /**
     * Created in the background task and reused in onActivityResult to finish the exchange.
     */
    private Twitter twitter;
    private RequestToken requestToken;

    /**
     * Preference keys under which the linked account and its access token are stored.
     */
    public static String TWEET_ACCOUNT = "TweetAccount";
    public static String TWEET_ACCESS_TOKEN = "TweetAccessToken";
    public static String TWEET_ACCESS_TOKEN_SECRET = "TweetAccessTokenSecret";

    public static final String TAG_ACCOUNT_SETTING = "ACCOUNT_SETTING";
    public static final String TAG_PASSWORD_SETTING = "PASSWORD_SETTING";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested after super.onCreate and before any content is added, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The dialog cannot be dismissed with Back, so the user has to pick yes or no.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.sPreferenceTwitterAccount))
        .setMessage(getString(R.string.sDialogSetAccountMessage))
        .setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        oAuthStarter = new OAuthStarter();
                        oAuthStarter.execute();
                    }
                })
        .setCancelable(false)
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        if (dlg != null) {
            dlg.create();
            dlg.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 999 matches the code used when the authorization screen is opened; any other code or a
        // non-OK result just closes this screen.
        if ((requestCode == 999) && (resultCode == RESULT_OK)) {
            // A result without extras stores nothing and leaves this activity open.
            if (data.getExtras() != null) {

                AccessToken accessToken = null;
                try {
                    // Uses the request token kept from the background task; any exception during
                    // the exchange or the saving shows the failure toast.
                    accessToken = twitter.getOAuthAccessToken(
                            requestToken,
                            data.getExtras().getString("oauth_verifier")
                            );

                    Toast.makeText(this,
                            getString(R.string.TwitterAuthSuccess),
                            Toast.LENGTH_SHORT
                            ).show();

                    // アクセストークンを保存
                    String token = accessToken.getToken();
                    String tokenSecret = accessToken.getTokenSecret();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString(TWEET_ACCESS_TOKEN, token);
                    edit.putString(TWEET_ACCESS_TOKEN_SECRET, tokenSecret);
                    edit.putString(TWEET_ACCOUNT, accessToken.getScreenName());
                    // commit writes the three values synchronously before the activity finishes.
                    edit.commit();

                } catch (Exception e) {

                    Toast.makeText(this,
                            getString(R.string.TwitterAuthFail),
                            Toast.LENGTH_SHORT
                            ).show();
                }

                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Fetches the request token in doInBackground while a spinner is shown, then either reports
     * failure or opens the authorization screen.
     */
    public class OAuthStarter extends AsyncTask<Void, Void, Void> {

        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {

            // Cancelling the spinner cancels the task with interruption, which routes to
            // onCancelled instead of onPostExecute.
            mProgress = new ProgressDialog(OAuthActivity.this);
            mProgress.setMessage(getString(R.string.TwitterAuthWait));
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            mProgress.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            //Twitterへ渡すApp情報(SSL利用)
            Configuration conf = new ConfigurationBuilder().setUseSSL(true)
            .setOAuthConsumerKey("YOUR_CONSUMER_KEY")
            .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
            .build();

            // A fresh instance is built for each run and kept in the outer field for
            // onActivityResult.
            twitter = new TwitterFactory(conf).getInstance();

            // Clears any access token on the instance before a request token is asked for.
            twitter.setOAuthAccessToken(null);

            try {
                // A TwitterException leaves requestToken null, which onPostExecute reports as
                // failure.
                requestToken = twitter.getOAuthRequestToken("myapp://oauth");
            } catch (TwitterException e) {
                requestToken = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The spinner is closed first on both outcomes.
            mProgress.dismiss();

            if (requestToken == null) {

                Toast.makeText(OAuthActivity.this,
                        getString(R.string.TwitterAuthFail),
                        Toast.LENGTH_SHORT
                        ).show();
                finish();
            } else {
                //認証URLを渡してoauth認証画面に飛ぶ
                Intent intent = new Intent(OAuthActivity.this, TwitterOAuthActivity.class);
                // TwitterOAuthActivity reads the URL from "auth_url" and returns the verifier in
                // its result extras.
                intent.putExtra("auth_url", requestToken.getAuthorizationURL());

                startActivityForResult(intent, 999);
            }
        }

        /**
         * Runs instead of onPostExecute after cancellation; it closes the spinner and leaves the
         * screen.
         */
        @Override
        protected void onCancelled() {

            if (mProgress != null) {mProgress.dismiss();}
            finish();
        }
    }
}
