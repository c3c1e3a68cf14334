/*
 * Drives the Twitter features against a local stub server: linking an account through OAuth from
 * the settings, tweeting a day's texts from the daily view, and unlinking. One StubServer serves
 * the whole class, and twitter4j's REST and OAuth URLs point at it through system properties. To
 * make a single call fail, a test moves one property to a closed port and restores it in finally.
 * Each test empties the server's /posted list and routes the app's AsyncTasks into a paused
 * executor, so background work runs only inside runBackground(). Results between screens are
 * handed over with receiveResult, and the account lives in three preferences named by
 * OAuthActivity's constants.
 */
package jp.co.velbemex.android.agediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.agediary.container.DiaryData;

/** Twitter: link an account from the settings, tweet a day from the daily view, unlink; against stubs' TwitterServer. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	/**
	 * Paired by index with PATHS: each property is set to base plus the path at the same index, so
	 * requestTokenURL becomes base + "/oauth/request_token".
	 */
	private static final String[] PROPS = { "twitter4j.restBaseURL", "twitter4j.oauth.requestTokenURL",
			"twitter4j.oauth.authorizationURL", "twitter4j.oauth.accessTokenURL" };
	private static final String[] PATHS = { "/1.1/", "/oauth/request_token", "/oauth/authorize", "/oauth/access_token" };

	/**
	 * One server for the class: twitter4j keeps the configuration it first reads from the system properties
	 * (ConfigurationContext, which gives RequestToken its authorization URL) for the life of the sandbox.
	 */
	private static StubServer server;
	private static String base;
	/** AsyncTasks of the app queue here; runAll() runs them on a background thread. */
	private final PausedExecutorService background = new PausedExecutorService();
	private Intent oauthRequest;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer("TwitterServer");
		base = "http://127.0.0.1:" + server.port;
		for (int i = 0; i < PROPS.length; i++) {
			System.setProperty(PROPS[i], base + PATHS[i]);
		}
	}

	@AfterClass
	public static void stopServer() {
		for (String p : PROPS) {
			// Clearing the properties keeps these URLs from outliving this class.
			System.clearProperty(p);
		}
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		// The server outlives single tests, so each test starts with an empty record of posted
		// tweets.
		http("DELETE", "/posted");
		// The app's AsyncTasks now wait in the paused executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		prefs().edit().putBoolean("user_permission_accept", true).putBoolean("isFirstChkFinished", true).commit();
	}

	@After
	public void tearDown() {
		// Drops any task that was never run so it cannot spill into the next test.
		background.shutdownNow();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void runBackground() {
		// The first idle lets main-thread work enqueue its tasks; runAll runs them; the second
		// idle delivers what they post back, such as toasts and finishes.
		ShadowLooper.idleMainLooper();
		background.runAll();
		ShadowLooper.idleMainLooper();
	}

	private static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String row(Activity settings, int position) {
		ListView list = (ListView) settings.findViewById(R.id.pref_list);
		// populateItems lays out the rows so getChildAt finds a view; text2 holds the row's
		// summary, such as the account name or "Not linked".
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(position).findViewById(R.id.text2)).getText().toString();
	}

	private static void clickRow(Activity settings, int position) {
		ListView list = (ListView) settings.findViewById(R.id.pref_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the whole body as UTF-8; getInputStream throws on an error status, which fails the
	 * test.
	 */
	private static String http(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private List<String> posted() throws Exception {
		String text = http("GET", "/posted");
		// The stub answers one posted text per line; an empty body is turned into an empty list,
		// because splitting "" gives one empty element.
		return text.length() == 0 ? Arrays.<String>asList() : Arrays.asList(text.split("\n"));
	}

	/** The settings screen as a person reaches it: the monthly calendar's menu. */
	private static Activity settingsFromMonthly() {
		Activity monthly = Screens.settle(Screens.launch());
		ShadowLooper.idleMainLooper();
		// Guards that the launch reached the monthly calendar and not a passcode or first-run
		// screen.
		assertEquals(MonthlyCalendarActivity.class, monthly.getClass());
		shadowOf(monthly).clickMenuItem(R.id.option_menu_viewsetting);
		return Screens.next(monthly);
	}

	/**
	 * Taps the Twitter row, answers yes and lets the request token come; then does what the browser does with the
	 * authorization page and hands the callback URL (its verifier replaced when one is given) to the page's client.
	 * Returns OAuthActivity after it got TwitterOAuthActivity's result.
	 */
	private Activity link(Activity settings, int rowIndex, String verifier) throws Exception {
		// The row opens OAuthActivity, which asks first; yes queues the request-token task, and
		// once it runs, the sign-in page is started with an auth_url extra.
		clickRow(settings, rowIndex);
		oauthRequest = Screens.nextIntent(settings);
		Activity oauth = Screens.start(oauthRequest);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		runBackground();
		Intent pageIntent = Screens.nextIntent(oauth);
		Activity page = Screens.start(pageIntent);
		// The test fetches the authorization URL as a browser would, without following redirects,
		// so the 302's Location, the callback URL carrying the verifier, can be read.
		HttpURLConnection c = (HttpURLConnection) new URL(pageIntent.getStringExtra("auth_url")).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		if (verifier != null) {
			// Only the verifier's value is swapped, up to the next & or the end:
			// "oauth_verifier=abc&x=1" becomes "oauth_verifier=wrong&x=1".
			location = location.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=" + verifier);
		}
		WebView web = (WebView) page.findViewById(R.id.oauthWebView);
		// The page's WebViewClient must claim the callback URL and finish with a result, which is
		// then given to OAuthActivity by hand.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
		assertTrue(page.isFinishing());
		shadowOf(oauth).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		ShadowLooper.idleMainLooper();
		return oauth;
	}

	private static void assertNothingStored() {
		// An empty default makes a missing key and an empty value count the same.
		assertEquals("", prefs().getString(OAuthActivity.TWEET_ACCOUNT, ""));
		assertEquals("", prefs().getString(OAuthActivity.TWEET_ACCESS_TOKEN, ""));
		assertEquals("", prefs().getString(OAuthActivity.TWEET_ACCESS_TOKEN_SECRET, ""));
	}

	private static void storeAccount() {
		// Stores an account as if linked earlier, so the tweet and unlink tests skip the OAuth
		// flow.
		prefs().edit().putString(OAuthActivity.TWEET_ACCOUNT, "agediary_test")
				.putString(OAuthActivity.TWEET_ACCESS_TOKEN, "1234567-access2")
				.putString(OAuthActivity.TWEET_ACCESS_TOKEN_SECRET, "accsecret2").commit();
	}

	/** Saves a diary for a fixed day and opens the daily view on it, as the calendars do. */
	private static Activity daily(String event, String up, String down) {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes every field first, so the timestamp is the very start of that day in UTC;
		// the same millis serve as the daily view's selectDate.
		day.clear();
		day.set(2024, Calendar.MAY, 10);
		Time time = new Time(Time.TIMEZONE_UTC);
		time.set(day.getTimeInMillis());
		DiaryData diary = new DiaryData(RuntimeEnvironment.getApplication(), time);
		diary.setEventText(event);
		diary.setAgeComment(up);
		diary.setSageComment(down);
		diary.setTension(DiaryData.TENSION_GOOD);
		diary.save();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyCalendarActivity.class);
		intent.putExtra("selectDate", day.getTimeInMillis());
		Activity daily = Screens.start(intent);
		ShadowLooper.idleMainLooper();
		return daily;
	}

	private static Activity tweetScreen(Activity daily) {
		// The daily view's tweet button opens TwitterActivity with its three fields filled from
		// the diary.
		daily.findViewById(R.id.btn_tweet).performClick();
		ShadowLooper.idleMainLooper();
		Activity twitter = Screens.next(daily);
		assertEquals(TwitterActivity.class, twitter.getClass());
		return twitter;
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static CheckBox box(Activity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	@Test
	public void linkFromTheSettingsStoresTheAccountAndTheRowShowsIt() throws Exception {
		Activity settings = settingsFromMonthly();
		// In the monthly settings the Twitter row is row 4.
		assertEquals("Not linked", row(settings, 4));
		Activity oauth = link(settings, 4, null);
		assertEquals("Twitter account linked.", ShadowToast.getTextOfLatestToast());
		assertEquals("agediary_test", prefs().getString(OAuthActivity.TWEET_ACCOUNT, ""));
		// The tokens are checked by prefix only.
		assertTrue(prefs().getString(OAuthActivity.TWEET_ACCESS_TOKEN, "").startsWith("1234567-access"));
		assertTrue(prefs().getString(OAuthActivity.TWEET_ACCESS_TOKEN_SECRET, "").startsWith("accsecret"));
		assertTrue(oauth.isFinishing());
		// The finished OAuthActivity's result goes back to settings by hand, after which the row
		// shows the account name.
		shadowOf(settings).receiveResult(oauthRequest, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("agediary_test", row(settings, 4));
	}

	@Test
	public void failedSignInShowsTheFailToastAndStoresNothing() throws Exception {
		// A verifier the server never gave: the access token is refused.
		Activity settings = settingsFromMonthly();
		Activity oauth = link(settings, 4, "wrong");
		assertEquals("Twitter authorization failed.", ShadowToast.getTextOfLatestToast());
		assertTrue(oauth.isFinishing());
		assertNothingStored();

		// No server answers: the request token can't be had, and the sign-in page is never opened.
		ServerSocket probe = new ServerSocket(0);
		probe.close();
		System.setProperty(PROPS[1], "http://127.0.0.1:" + probe.getLocalPort() + PATHS[1]);
		ShadowToast.reset();
		clickRow(settings, 4);
		Activity oauth2 = Screens.next(settings);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		try {
			runBackground();
		} finally {
			// Restored in finally so a failure here cannot leave later tests pointing at the
			// closed port.
			System.setProperty(PROPS[1], base + PATHS[1]);
		}
		assertEquals("Twitter authorization failed.", ShadowToast.getTextOfLatestToast());
		assertTrue(oauth2.isFinishing());
		// No next intent: the sign-in page was never started.
		assertNull(Screens.nextIntent(oauth2));
		assertNothingStored();
	}

	@Test
	public void tweetFromTheDailyViewPostsTheDaysTextsOrSaysItFailed() throws Exception {
		storeAccount();
		Activity twitter = tweetScreen(daily("Birthday party", "Cake", "Rain"));
		// Each text is its prefix ("Today: ", "Good: ", "Bad: "), the diary text and " #AgeDiary".
		assertEquals("Today: Birthday party #AgeDiary", text(twitter, R.id.edit_event));
		assertEquals("Good: Cake #AgeDiary", text(twitter, R.id.edit_commentup));
		assertEquals("Bad: Rain #AgeDiary", text(twitter, R.id.edit_commentdown));
		// No server answers: the screen says so and stays with the texts
		ServerSocket probe = new ServerSocket(0);
		probe.close();
		// Only the REST base moves, so the post itself fails while the screen stays open.
		System.setProperty(PROPS[0], "http://127.0.0.1:" + probe.getLocalPort() + PATHS[0]);
		try {
			twitter.findViewById(R.id.btn_tweet).performClick();
			runBackground();
		} finally {
			System.setProperty(PROPS[0], base + PATHS[0]);
		}
		assertEquals("The tweet could not be sent.", ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isFinishing());
		assertEquals("Today: Birthday party #AgeDiary", text(twitter, R.id.edit_event));
		// With the URL restored, the same screen posts all three texts in order and finishes.
		twitter.findViewById(R.id.btn_tweet).performClick();
		runBackground();
		assertEquals(Arrays.asList("Today: Birthday party #AgeDiary", "Good: Cake #AgeDiary", "Bad: Rain #AgeDiary"),
				posted());
		assertTrue(twitter.isFinishing());
	}

	@Test
	public void onlyCheckedTextsCutTo140ArePostedAndTheChoicesAreKept() throws Exception {
		storeAccount();
		StringBuilder longEvent = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			longEvent.append("0123456789");
		}
		Activity daily = daily(longEvent.toString(), "Cake", "Rain");
		Activity twitter = tweetScreen(daily);
		String cut = text(twitter, R.id.edit_event);
		assertEquals(140, cut.length());
		// "Today:  #AgeDiary" is 17 characters, so 123 of the 200 event characters are kept: 7 for
		// "Today: ", 123, and 10 for " #AgeDiary" make 140.
		assertEquals("Today: " + longEvent.substring(0, 140 - "Today:  #AgeDiary".length()) + " #AgeDiary", cut);
		box(twitter, R.id.chk_comment_up).performClick();
		twitter.findViewById(R.id.btn_tweet).performClick();
		runBackground();
		// With the good comment unchecked, only the event and the bad comment are posted, in that
		// order.
		assertEquals(Arrays.asList(cut, "Bad: Rain #AgeDiary"), posted());

		// The next visit opens with the same choices; with nothing checked the tweet button alerts and posts nothing.
		http("DELETE", "/posted");
		twitter = tweetScreen(daily);
		// The boxes open as they were left on the last visit.
		assertTrue(box(twitter, R.id.chk_event).isChecked());
		assertFalse(box(twitter, R.id.chk_comment_up).isChecked());
		assertTrue(box(twitter, R.id.chk_comment_down).isChecked());
		box(twitter, R.id.chk_event).performClick();
		box(twitter, R.id.chk_comment_down).performClick();
		twitter.findViewById(R.id.btn_tweet).performClick();
		runBackground();
		// With nothing checked, the toast appears, the screen stays and nothing is posted.
		assertEquals("Check at least one item to tweet.", ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isFinishing());
		assertEquals(Arrays.<String>asList(), posted());
	}

	@Test
	public void unlinkFromTheDailySettingsClearsTheAccountAndTheRow() throws Exception {
		storeAccount();
		Activity daily = daily("Birthday party", "Cake", "Rain");
		shadowOf(daily).clickMenuItem(R.id.option_menu_viewsetting);
		Activity settings = Screens.next(daily);
		// In the daily settings the Twitter row is row 2 and shows the linked account.
		assertEquals("agediary_test", row(settings, 2));
		clickRow(settings, 2);
		// For a linked account the row starts no screen; it asks in a dialog, and yes clears all
		// three keys and resets the row.
		assertNull(Screens.nextIntent(settings));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertNothingStored();
		assertEquals("Not linked", row(settings, 2));
	}
}
