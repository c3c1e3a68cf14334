package jp.co.velbemex.android.agediary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.*;
import javax.net.ssl.*;

import jp.co.velbemex.android.agediary.container.DiaryData;
import jp.co.velbemex.android.library.backup.util.BackupFileManager;

/** Backup to Google Drive and restore from it, through stubs/servers/DriveServer run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private static final String ACCOUNT = "diary.owner@gmail.com", FOLDER = "application/vnd.google-apps.folder";
	private static java.io.File keystore;
	private static StubServer drive;
	private static int otherPort;
	private SSLSocketFactory oldTls;

	@BeforeClass
	public static void makeKeystoreAndStartDrive() throws Exception {
		keystore = new java.io.File(Files.createTempDirectory("drive").toFile(), "drive.p12");
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "drive", "-keyalg",
				"RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.googleapis.com", "-ext", "san=dns:www.googleapis.com",
				"-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start().waitFor());
		// The server shared by all tests; its port is where each test's proxy points unless
		// startDrive switches it.
		drive = new StubServer("DriveServer", keystore.getPath(), "changeit");
	}

	@AfterClass
	public static void stopDrive() {
		drive.stop();
	}

	@Before
	public void reachDriveAndGiveTheDeviceRoom() throws Exception {
		// The default factory is JVM-wide, so the previous one is kept for clearDriveSettings to
		// put back.
		oldTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		useDrive(drive.port);
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// the JVM keeps the default SSLContext it made first, so the https connections get the trust store here too
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// KeyStore.getInstance(File, char[]) detects the PKCS12 type from the file itself.
		trust.init(KeyStore.getInstance(keystore, "changeit".toCharArray()));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// 1L << 30 is 1 GiB of free external storage.
		room(1L << 30);
		shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void clearDriveSettings() {
		HttpsURLConnection.setDefaultSSLSocketFactory(oldTls);
		for (String key : new String[] { "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" })
			System.clearProperty(key);
	}

	@Test
	public void accountIsPickedShownAndClearedAfterConfirming() throws Exception {
		// Row 2 of the backup menu opens the account screen.
		Activity screen = Screens.next(backupMenu(2));
		ListView list = (ListView) screen.findViewById(R.id.pref_list);
		tap(list, 0);
		pick(screen);
		// Waits until both the preference and the screen show the account.
		waitFor(() -> ACCOUNT.equals(prefs().getString("CHOSEN_GOOGLE_ACCOUNT", null)) && Screens.texts(screen).contains(ACCOUNT));
		tap(list, 0);
		// Tapping the row again with an account set raises a confirmation; its neutral button
		// clears the choice, leaving an empty string rather than removing the key.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> !Screens.texts(screen).contains(ACCOUNT));
		assertEquals("", prefs().getString("CHOSEN_GOOGLE_ACCOUNT", null));
	}

	@Test
	public void backupZipsDatabasesAndPrefsIntoVelbemexAgeDiaryBackup() throws Exception {
		writeDiary("a day at the sea");
		Activity backup = Screens.next(backupMenu(0));
		View next = backup.findViewById(R.id.backupNext);
		// Next stays disabled until an account is picked.
		assertFalse(next.isEnabled());
		pick(backup);
		waitFor(next::isEnabled);
		String name = ((EditText) backup.findViewById(R.id.backup_file_name)).getText().toString();
		// The default name is a timestamp of eight digits, an underscore and six digits.
		assertTrue(name, name.matches("\\d{8}_\\d{6}"));
		// One diary gives a size shown as 0.01 to 0.09 MB.
		assertTrue(((TextView) backup.findViewById(R.id.tv_backup_free_size)).getText().toString().matches("Backup size: 0\\.0[1-9] MB"));
		assertTrue(Screens.texts(runBackup(backup, null)).contains(name));

		// The result is checked in the server's own store, not through the app.
		FileList files = driveFiles(drive.port);
		File eba = byTitle(files, name + ".eba").get(0);
		assertEquals("VELBEMEX/AgeDiary/Backup/" + name + ".eba", path(files, eba));
		// Padding with spaces lets contains match whole entry names only.
		String entries = " ";
		// alt=media returns the file's content, read here as a zip.
		ZipInputStream zip = new ZipInputStream(get(drive.port, "/drive/v2/files/" + eba.getId() + "?alt=media"));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;)
			entries += e.getName() + " ";
		assertTrue(entries, entries.contains(" private/databases/age_database.db ") && entries.contains(" private/shared_prefs/"));
		// No local copy of the .eba is left after the upload.
		assertFalse(new java.io.File(BackupFileManager.getBackupSdcardPath(app()) + name + ".eba").exists());
	}

	@Test
	public void aDiaryWrittenBackedUpAndDeletedIsBackAfterRestoreAndACopyThatFailsIsReported() throws Exception {
		DiaryData diary = signedInWithDiary("first snow");
		String name = "snow" + System.currentTimeMillis();
		runBackup(Screens.next(backupMenu(0)), name);
		diary.delete();
		// The diary is confirmed gone before the restore brings it back.
		assertFalse(new DiaryData(app(), day()).isSaved());

		// The database path is replaced by a directory holding a subdirectory, so writing the
		// restored database there fails.
		java.io.File db = app().getDatabasePath("age_database.db"), inTheWay = new java.io.File(db, "in the way");
		db.delete();
		inTheWay.mkdirs(); // the database cannot be written
		restore(name);
		assertDialog("The download from Google Drive failed.");
		// The child goes first because File.delete removes only empty directories.
		inTheWay.delete();
		db.delete();

		// With the path free again, the same backup restores and the diary text is read back.
		assertTrue(Screens.texts(Screens.next(restore(name))).contains("Restore finished."));
		assertEquals("first snow", new DiaryData(app(), day()).getEventText());
	}

	@Test
	public void emptyOrSpacedNameFallsBackToTheTimestampAndDeviceNeedsThreeTimesTheSize() throws Exception {
		signedInWithDiary("x");
		// Both an empty name and one with a space are replaced by the timestamp the field started
		// with, seen in the intent to the next screen.
		for (String typed : new String[] { "", "my diary" }) {
			Activity backup = Screens.next(backupMenu(0));
			EditText field = (EditText) backup.findViewById(R.id.backup_file_name);
			String stamp = field.getText().toString();
			field.setText(typed);
			backup.findViewById(R.id.backupNext).performClick();
			assertEquals(stamp, Screens.nextIntent(backup).getStringExtra("BACKUP_FILE_NAME"));
		}
		Activity backup = Screens.next(backupMenu(0));
		// Free space of twice the total backup size is not enough, so Next shows a dialog and
		// starts no screen.
		room(2 * BackupFileManager.getTotalFileSizeByName(BackupFileManager.getBackupFileList(app())));
		backup.findViewById(R.id.backupNext).performClick();
		assertDialog("There is not enough free storage on this device.");
		assertNull(Screens.nextIntent(backup));
	}

	@Test
	public void noRoomForTheDownloadNoNetworkAndFullDriveEachShowTheirDialog() throws Exception {
		signedInWithDiary("rain");
		String name = "rain" + System.currentTimeMillis();
		runBackup(Screens.next(backupMenu(0)), name);
		// Far less free space than the download needs.
		room(1000);
		Activity select = openRestoreList();
		tapRow(select, name);
		waitForNext(Screens.next(select));
		assertDialog("There is not enough free storage on this device.");
		room(1L << 30);

		ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the backup reports no connection; the old network is set back
		// afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		runBackup(Screens.next(backupMenu(0)), "offline");
		assertDialog("No network connection. Try again later.");
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// A server with a 100-byte quota refuses the upload, and no full.eba is stored.
		Process full = startDrive("-Ddrive.quotaBytesTotal=100");
		try {
			runBackup(Screens.next(backupMenu(0)), "full");
			assertDialog("There is not enough space on Google Drive.");
			assertTrue(byTitle(driveFiles(otherPort), "full.eba").isEmpty());
		} finally {
			full.destroy();
		}

		// room for two backups: the second fits beside the first
		Process roomy = startDrive("-Ddrive.quotaBytesTotal=" + byTitle(driveFiles(drive.port), name + ".eba").get(0).getFileSize() * 5 / 2);
		try {
			for (String fits : new String[] { "fits1", "fits2" })
				assertTrue(fits, Screens.texts(runBackup(Screens.next(backupMenu(0)), fits)).contains(fits));
		} finally {
			roomy.destroy();
		}
	}

	@Test
	public void backupFolderIsFoundByItsParentAndOnlyEbaFilesAreListedAcrossListingPages() throws Exception {
		signedInWithDiary("sun");
		// A page size of 2 splits every listing, so both the app and driveFiles have to follow
		// nextPageToken.
		Process own = startDrive("-Ddrive.pageSize=2");
		try {
			int port = otherPort;
			// Seeds OtherApp/Backup/old.eba: a folder titled Backup under another parent, which
			// the app must not take for its own.
			insert(port, "old.eba", "application/zip", insert(port, "Backup", FOLDER, insert(port, "OtherApp", FOLDER, null)));
			runBackup(Screens.next(backupMenu(0)), "one");
			// A non-.eba file in the app's own backup folder, which the restore list must leave
			// out.
			insert(port, "notes.txt", "text/plain", byTitle(driveFiles(port), "one.eba").get(0).getParents().get(0).getId());
			runBackup(Screens.next(backupMenu(0)), "two");
			FileList files = driveFiles(port);
			assertEquals("VELBEMEX/AgeDiary/Backup/two.eba", path(files, byTitle(files, "two.eba").get(0)));
			// The second backup reuses the folders: one VELBEMEX and one AgeDiary in all.
			assertEquals(2, byTitle(files, "VELBEMEX").size() + byTitle(files, "AgeDiary").size());
			// Only the app's two backups are listed, shown without the .eba suffix.
			assertEquals("[one, two]", restoreRows(openRestoreList()).toString());
		} finally {
			own.destroy();
		}
	}

	@Test
	public void zipEntriesPointingOutsideTmpAreNotExtracted() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// One entry climbs out of the target folder with "..", the other stays inside it.
		for (String entry : new String[] { "../outside.txt", "private/shared_prefs/kept.xml" }) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(1);
		}
		zip.close();
		// Extraction still reports success while writing only the entry that stays inside the temp
		// folder.
		assertTrue(BackupFileManager.extractZip(app(), new ByteArrayInputStream(bytes.toByteArray())));
		String tmp = BackupFileManager.getTmpFolderPath(app());
		assertTrue(new java.io.File(tmp + "private/shared_prefs/kept.xml").exists());
		assertFalse(new java.io.File(tmp + "../outside.txt").exists());
	}

	/** Another Drive server with the given JVM setting (which StubServer does not pass), reached from now on. */
	private static Process startDrive(String setting) throws IOException {
		// Binding port 0 lets the system pick a free port, which is released for the new server to
		// take.
		ServerSocket probe = new ServerSocket(0);
		otherPort = probe.getLocalPort();
		probe.close();
		// The setting is passed as a JVM option; the arguments are the port, the keystore and its
		// password.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", setting, "-cp",
				System.getProperty("classes.dir", "target/classes"), "servers.DriveServer", "" + otherPort, keystore.getPath(), "changeit")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints a line containing "listening", or its output ends.
		for (String line; (line = out.readLine()) != null && !line.contains("listening");) {
		}
		useDrive(otherPort);
		return server;
	}

	private static void useDrive(int port) {
		// The app's https requests go through this proxy, so they reach the local server as
		// tunnels.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + port);
	}

	/** Settings, as the monthly calendar's menu opens them > Backup / restore > the given row. */
	private static Activity backupMenu(int row) {
		Activity settings = Screens.start(new Intent(app(), FullPreferenceActivity.class).putExtra("view_type", 0));
		// Row 8 of settings opens the backup menu, whose rows the tests use as 0 backup, 1 restore
		// and 2 account.
		tap((ListView) settings.findViewById(R.id.pref_list), 8);
		Activity menu = Screens.next(settings);
		tap((ListView) menu.findViewById(R.id.pref_list), row);
		return menu;
	}

	/** The device's account chooser answers with the Google account. */
	private static void pick(Activity screen) {
		Intent chooser = Screens.nextIntent(screen);
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
		// Delivers the account name as the chooser's result, as the device's chooser would.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
	}

	/** Next (with the name typed, if given) > the notice > Execute; the screen after the progress, or the progress. */
	private static Activity runBackup(Activity backup, String name) throws Exception {
		if (name != null)
			((EditText) backup.findViewById(R.id.backup_file_name)).setText(name);
		backup.findViewById(R.id.backupNext).performClick();
		Activity notice = Screens.next(backup);
		// The notice is a bundled asset page shown in a WebView.
		assertEquals("file:///android_asset/backup_googledrive.html", shadowOf((WebView) notice.findViewById(R.id.webView1)).getLastLoadedUrl());
		notice.findViewById(R.id.backupExecute).performClick();
		Activity progress = waitForNext(Screens.next(notice));
		// A successful run starts the next screen; otherwise a dialog is up and the progress
		// screen itself is returned.
		return shadowOf(progress).peekNextStartedActivity() != null ? Screens.next(progress) : progress;
	}

	/** The restore list > the named backup > the notice > Execute; the copy's screen. */
	private static Activity restore(String name) throws Exception {
		Activity select = openRestoreList();
		tapRow(select, name);
		// Tapping a row starts a screen that must itself start the notice before the notice can be
		// reached.
		Activity notice = Screens.next(waitForNext(Screens.next(select)));
		assertEquals("file:///android_asset/restore_googledrive.html", shadowOf((WebView) notice.findViewById(R.id.webView1)).getLastLoadedUrl());
		notice.findViewById(R.id.backupExecute).performClick();
		return waitForNext(Screens.next(notice));
	}

	private static Activity openRestoreList() throws Exception {
		Activity select = Screens.next(backupMenu(1));
		// The adapter is set only once the listing from the server has arrived.
		waitFor(() -> ((ListView) select.findViewById(R.id.restore_file_list)).getAdapter() != null);
		return select;
	}

	/** The names the restore list shows; each row also shows a date. */
	private static List<String> restoreRows(Activity select) {
		ListView list = (ListView) select.findViewById(R.id.restore_file_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.restore_file_name)).getText().toString());
			assertTrue(((TextView) row.findViewById(R.id.backup_file_timestamp)).getText().length() > 0);
		}
		return names;
	}

	private static void tapRow(Activity select, String name) {
		int row = restoreRows(select).indexOf(name);
		assertTrue(name, row >= 0);
		tap((ListView) select.findViewById(R.id.restore_file_list), row);
	}

	private static void tap(ListView list, int row) {
		// A freshly made row view is clicked, with both position and id equal to the row.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Lets the app's threads and tasks run until the screen starts another one or shows a dialog. */
	private static Activity waitForNext(Activity screen) throws Exception {
		// Either a started screen or any dialog ends the wait.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		return screen;
	}

	private static void waitFor(Callable<Boolean> check) throws Exception {
		// Up to 3000 rounds of 10 ms main-looper time plus 10 ms real sleep, so background threads
		// progress while posted main-thread work runs.
		for (int i = 0; i < 3000 && !check.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// One last check, so a timeout fails with the message "timed out".
		assertTrue("timed out", check.call());
	}

	private static void assertDialog(String message) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Reset, so the next wait for a dialog does not see this one.
		ShadowAlertDialog.reset();
	}

	private static void room(long bytes) {
		// The bytes become whole ShadowStatFs blocks, with total, free and available counts all
		// equal.
		int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** As an earlier run leaves it: the account chosen, and a diary written. */
	private static DiaryData signedInWithDiary(String event) {
		prefs().edit().putString("CHOSEN_GOOGLE_ACCOUNT", ACCOUNT).commit();
		return writeDiary(event);
	}

	private static DiaryData writeDiary(String event) {
		DiaryData diary = new DiaryData(app(), day());
		diary.setEventText(event);
		diary.save();
		return diary;
	}

	private static Time day() {
		Time day = new Time();
		// Time.set takes the month zero-based, so 4 is the fifth month.
		day.set(15, 4, 2024); // 15 May 2024
		return day;
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	// the Drive server's store, looked at directly over plain HTTP (no tunnel)

	private static InputStream get(int port, String path) throws IOException {
		// NO_PROXY keeps these direct requests out of the https proxy settings.
		return new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY).getInputStream();
	}

	private static FileList driveFiles(int port) throws IOException {
		FileList files = new GsonFactory().fromInputStream(get(port, "/drive/v2/files"), FileList.class);
		// Each next page is read and its items appended to the first page's list until a page has
		// no token; with five files and page size 2, pages of 2, 2 and 1 give one list of 5.
		for (FileList page = files; page.getNextPageToken() != null; files.getItems().addAll(page.getItems()))
			page = new GsonFactory().fromInputStream(get(port, "/drive/v2/files?pageToken=" + page.getNextPageToken()), FileList.class);
		return files;
	}

	private static String insert(int port, String title, String type, String parent) throws IOException {
		URLConnection post = new URL("http://127.0.0.1:" + port + "/drive/v2/files").openConnection(Proxy.NO_PROXY);
		post.setDoOutput(true);
		// The JSON is built by concatenation, which holds for the plain titles used here.
		post.getOutputStream().write(("{\"title\":\"" + title + "\",\"mimeType\":\"" + type + "\""
				+ (parent == null ? "" : ",\"parents\":[{\"id\":\"" + parent + "\"}]") + "}").getBytes("UTF-8"));
		// Returns the id the server gave the new file, so calls can nest to build a folder chain.
		return new GsonFactory().fromInputStream(post.getInputStream(), File.class).getId();
	}

	private static List<File> byTitle(FileList files, String title) {
		List<File> found = new ArrayList<File>();
		for (File f : files.getItems())
			if (f.getTitle().equals(title))
				found.add(f);
		return found;
	}

	/** Folder titles from the root down to the file. */
	private static String path(FileList files, File file) {
		String path = file.getTitle();
		// Climbs first parents until "root", prefixing each title: two.eba under Backup, AgeDiary
		// and VELBEMEX gives VELBEMEX/AgeDiary/Backup/two.eba.
		while (!file.getParents().get(0).getId().equals("root")) {
			String parent = file.getParents().get(0).getId();
			for (File f : files.getItems())
				if (f.getId().equals(parent))
					file = f;
			// Fails when a parent id is missing from the listing.
			assertEquals(parent, file.getId());
			path = file.getTitle() + "/" + path;
		}
		return path;
	}
}
