/*
 * Lets the user review up to three prefilled texts (an event and two comments passed as intent
 * extras), tick the ones to post, and send each one as its own status through twitter4j. onCreate
 * formats each extra with a string resource and trims it to 140 characters. It fills a field only
 * when its extra has text, then restores the checkbox states from default shared preferences. The
 * tweet button starts TweetStarter, which reads the fields, saves the checkbox states back under
 * the same keys, and posts using the access token and secret stored under OAuthActivity's keys.
 * Two static helpers let other AgeDiaryBaseActivity screens start the OAuth screen or clear the
 * stored account.
 */
package jp.co.velbemex.android.agediary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends AgeDiaryBaseActivity {

	/**
	 * Passed by showTwitterAlert to startActivityForResult, so the calling activity can recognise
	 * the OAuthActivity result in its own onActivityResult.
	 */
	public static int		REQUEST_CODE		= 1212;

	private Button			tweetButton;
	private Button			cancelButton;
	private EditText		editEvent;
	private EditText		editCommentUp;
	private EditText		editCommentDown;
	private CheckBox		chkEvent;
	private CheckBox		chkCommentUp;
	private CheckBox		chkCommentDown;
	/**
	 * Assigned in onCreate and used later by TweetStarter, both to remember the checkbox states
	 * and to read the OAuth token and secret.
	 */
	SharedPreferences		defPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_act);
		editEvent = (EditText) findViewById(R.id.edit_event);
		editCommentUp = (EditText) findViewById(R.id.edit_commentup);
		editCommentDown = (EditText) findViewById(R.id.edit_commentdown);
		chkEvent = (CheckBox) findViewById(R.id.chk_event);
		chkCommentUp = (CheckBox) findViewById(R.id.chk_comment_up);
		chkCommentDown = (CheckBox) findViewById(R.id.chk_comment_down);

		Intent myIntent = getIntent();

		// Each extra is substituted into its own format resource, so any fixed text in the format
		// also counts toward the length limit.
		String eventStr = getString(R.string.twitter_base_event_txt, myIntent.getStringExtra("event"));
		String commentUpStr = getString(R.string.twitter_base_agecomment_txt, myIntent.getStringExtra("comment_up"));
		String commentDownStr = getString(R.string.twitter_base_sagecomment_txt, myIntent.getStringExtra("comment_down"));
		String backup;
		int count;
		// shorten the inserted text so each tweet fits in 140 characters
		if (eventStr.length() > 140) {
			// Example: a formatted length of 150 gives count 10, so the raw extra loses its last
			// 10 characters and, when the format inserts it once, the re-formatted text is exactly
			// 140.
			count = eventStr.length() - 140;
			backup = myIntent.getStringExtra("event");
			eventStr = getString(R.string.twitter_base_event_txt, backup.substring(0, backup.length() - count));
		}
		if (commentUpStr.length() > 140) {
			count = commentUpStr.length() - 140;
			backup = myIntent.getStringExtra("comment_up");
			commentUpStr = getString(R.string.twitter_base_agecomment_txt,
					backup.substring(0, backup.length() - count));
		}
		if (commentDownStr.length() > 140) {
			count = commentDownStr.length() - 140;
			backup = myIntent.getStringExtra("comment_down");
			commentDownStr = getString(R.string.twitter_base_sagecomment_txt, backup.substring(0,
					backup.length() - count));
		}
		// A field is filled only when its extra has text; otherwise it keeps the layout's content
		// instead of a template with an empty slot.
		if (!TextUtils.isEmpty(myIntent.getStringExtra("event"))) {
			editEvent.setText(eventStr);
		}
		if (!TextUtils.isEmpty(myIntent.getStringExtra("comment_up"))) {
			editCommentUp.setText(commentUpStr);
		}
		if (!TextUtils.isEmpty(myIntent.getStringExtra("comment_down"))) {
			editCommentDown.setText(commentDownStr);
		}

		defPref = PreferenceManager.getDefaultSharedPreferences(this);

		// Each box defaults to checked until TweetStarter has saved a choice; these keys must
		// match the ones written in doInBackground exactly.
		chkEvent.setChecked(defPref.getBoolean("is_tweet_event", true));
		chkCommentUp.setChecked(defPref.getBoolean("is_tweet_commentup", true));
		chkCommentDown.setChecked(defPref.getBoolean("is_chk_commentdown", true));

		tweetButton = (Button) findViewById(R.id.btn_tweet);
		tweetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With nothing ticked, a toast is shown and no task starts, so the activity stays
				// open and nothing is sent.
				if (!chkEvent.isChecked() && !chkCommentUp.isChecked() && !chkCommentDown.isChecked()) {
					Toast.makeText(TwitterActivity.this, getString(R.string.alert_twitter_msg), Toast.LENGTH_LONG)
							.show();
					return;
				}
				// A new task is created on every tap because an AsyncTask instance can be executed
				// only once.
				TweetStarter tweetStarter = new TweetStarter();
				tweetStarter.execute();
			}
		});

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Only forwards to the base class; this activity handles no result itself.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts OAuthActivity for a result tagged with REQUEST_CODE; ctx receives the outcome in its
	 * own onActivityResult.
	 */
	public static void showTwitterAlert(final AgeDiaryBaseActivity ctx) {
		Intent intent = new Intent(ctx, OAuthActivity.class);
		ctx.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * On yes, the token, secret and account name are blanked, committed, and
	 * ctx.updatePreferenceList is called so the caller's list shows the change. Empty values are
	 * what TweetStarter treats as having no account. setCancelable(false) makes the user pick yes
	 * or no.
	 */
	public static void showTwitterDeleteAlert(final AgeDiaryBaseActivity ctx) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.sPreferenceTwitterAccount))
				.setMessage(ctx.getString(R.string.sDialogDeleteAccountMessage)).setCancelable(false)
				.setPositiveButton(ctx.getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
						SharedPreferences.Editor edit = pref.edit();
						edit.putString(OAuthActivity.TWEET_ACCESS_TOKEN, "");
						edit.putString(OAuthActivity.TWEET_ACCESS_TOKEN_SECRET, "");
						edit.putString(OAuthActivity.TWEET_ACCOUNT, "");
						edit.commit();
						ctx.updatePreferenceList();
					}
				}).setNegativeButton(R.string.no, null);
		if (dlg != null) {
			dlg.create();
			dlg.show();
		}
	}

	/**
	 * Posts the checked texts in the background behind a cancellable spinner. The activity
	 * finishes when posting completes or is cancelled; when a post fails it says so and stays.
	 */
	public class TweetStarter extends AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in either onPostExecute or onCancelled.
		 */
		private ProgressDialog	mProgress;
		/**
		 * Set on the background thread when any post throws; onPostExecute runs after
		 * doInBackground returns, so it sees the final value.
		 */
		private boolean failed;

		@Override
		protected void onPreExecute() {

			mProgress = new ProgressDialog(TwitterActivity.this);
			mProgress.setMessage(getString(R.string.msg_sending));
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling the spinner calls cancel(true), which sends completion to onCancelled
			// instead of onPostExecute. The activity then finishes without reporting failures, and
			// statuses already sent are not undone.
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					TweetStarter.this.cancel(true);
				}
			});
			mProgress.show();

			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Fixed order: event, up comment, down comment. An unticked entry becomes an empty
			// string, which the posting loop skips.
			String[] messages = new String[3];

			if (chkEvent.isChecked()) {
				messages[0] = editEvent.getText().toString();
			} else {
				messages[0] = "";
			}
			if (chkCommentUp.isChecked()) {
				messages[1] = editCommentUp.getText().toString();
			} else {
				messages[1] = "";
			}
			if (chkCommentDown.isChecked()) {
				messages[2] = editCommentDown.getText().toString();
			} else {
				messages[2] = "";
			}

			// The ticks are saved before any network call, so the choice is remembered even if
			// posting fails or no account is stored. commit writes synchronously, which here
			// happens off the UI thread.
			SharedPreferences.Editor edit = defPref.edit();
			edit.putBoolean("is_tweet_event", chkEvent.isChecked());
			edit.putBoolean("is_tweet_commentup", chkCommentUp.isChecked());
			edit.putBoolean("is_chk_commentdown", chkCommentDown.isChecked());
			edit.commit();

			String accessToken = defPref.getString(OAuthActivity.TWEET_ACCESS_TOKEN, "");
			String accessTokenSecret = defPref.getString(OAuthActivity.TWEET_ACCESS_TOKEN_SECRET, "");
			// If the token or secret is empty (never set, or cleared by showTwitterDeleteAlert),
			// nothing is posted and failed stays false, so onPostExecute simply closes the screen
			// with no message.
			if (!accessToken.equals("") && !accessTokenSecret.equals("")) {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				// The consumer key and secret identify the application; the stored access token
				// and secret identify the user's account.
				builder.setUseSSL(true);
				builder.setOAuthConsumerKey("YOUR_CONSUMER_KEY");
				builder.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
				builder.setOAuthAccessToken(accessToken);
				builder.setOAuthAccessTokenSecret(accessTokenSecret);
				Configuration config = builder.build();
				Twitter twitter = new TwitterFactory(config).getInstance();

				// Each text is sent as its own status. A failure is noted, and the remaining
				// texts are still attempted.
				for (int i = 0; i < messages.length; i++) {
					// Example: with only the up comment ticked, only messages[1] is non-empty and
					// updateStatus is called once.
					if (!TextUtils.isEmpty(messages[i])) {
						try {
							twitter.updateStatus(messages[i]);
						} catch (TwitterException e) {
							e.printStackTrace();
							failed = true;
						}
					}
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On failure the screen stays open with its texts, and a new tap posts every ticked
			// text again, including any that already went out.
			mProgress.dismiss();
			if (failed) {
				Toast.makeText(TwitterActivity.this, getString(R.string.tweet_failed), Toast.LENGTH_LONG).show();
				return;
			}
			finish();
		}

		@Override
		protected void onCancelled() {
			// The null check covers cancellation before onPreExecute has created the dialog.
			if (mProgress != null) {
				mProgress.dismiss();
			}
			finish();
		}

	};

}
