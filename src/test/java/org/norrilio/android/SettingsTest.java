/*
 * Exercises the Settings tabs and the About screen through Robolectric, opening Settings from the
 * login screen the way a user does. Edits are committed by pressing back. Persistence is then
 * checked with restart(), which rebuilds the device and relaunches the app so that AppSettings is
 * loaded from storage instead of reused from memory. Each interaction helper ends with waitFor(()
 * -> true) as a settle step before the next assertion. Tests that need a server start their own
 * StubServer, and the @After stops it and closes the shared DatabaseHelper.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.norrilio.android.activity.SettingTabActivity;
import org.norrilio.stub.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** The Settings screen (tabs Options, Proxy, Advanced) and the About screen, opened from the login screen. */
public class SettingsTest extends AppTestCase {
	/**
	 * The order here pairs index by index with the chosen array and the getter assertions in
	 * optionsSavedAndShownAgain. Reordering one without the other breaks that test.
	 */
	static final int[] SPINNERS = { R.id.option_thumbnails_with_account, R.id.option_thumbnails_with_asset,
			R.id.option_images_when_clicked, R.id.option_localise_costs, R.id.option_warn_when_repairing,
			R.id.option_camera, R.id.option_image_size, R.id.option_helpdesk };

	/**
	 * Set only by the ping tests, which is why stopServer checks it for null.
	 */
	StubServer server;
	Activity login;
	/**
	 * Kept so that a test can recreate the activity to simulate a rotation.
	 */
	ActivityController<SettingTabActivity> controller;
	/**
	 * Created lazily by database() and shared by every call in one test, then closed in
	 * stopServer.
	 */
	DatabaseHelper helper;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		if (helper != null)
			helper.close();
	}

	/** Opens Settings from the login screen, as the user does. */
	SettingTabActivity openSettings() throws Exception {
		login = AppStart.launch();
		login.findViewById(R.id.settings_button).performClick();
		// The settings button only queues an intent under Robolectric, so the activity is built
		// from that intent through a controller kept for recreate().
		Intent next = shadowOf(login).getNextStartedActivity();
		controller = Robolectric.buildActivity(SettingTabActivity.class, next).setup();
		SettingTabActivity settings = controller.get();
		// Tests type into the host and proxy fields without first switching to their tabs, so both
		// fields must be inflated before returning.
		waitFor(() -> settings.findViewById(R.id.hostname) != null && settings.findViewById(R.id.proxy_url) != null);
		return settings;
	}

	/**
	 * Clicks the tab header rather than setting the pager directly, so the same listener a user
	 * triggers runs.
	 */
	static void showTab(Activity activity, int tab) {
		((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).view.performClick();
		waitFor(() -> true);
	}

	static int currentTab(Activity activity) {
		return ((ViewPager2) activity.findViewById(R.id.viewpager)).getCurrentItem();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String field(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		waitFor(() -> true);
	}

	/** Back, as the system delivers it to the activity. */
	static void pressBack(Activity activity) {
		// Calling onBackPressed directly runs the activity's own validate-and-save path for the
		// back action.
		activity.onBackPressed();
		waitFor(() -> true);
	}

	/** The alert dialog showing with this title (not the wait dialog before it). */
	static AlertDialog alert(Activity activity, int title) {
		// The title string is resolved first. The wait then only accepts the latest alert once it
		// is showing with that exact title, skipping any earlier wait dialog.
		String wanted = activity.getString(title);
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && wanted.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		waitFor(() -> true);
	}

	static String shown(Dialog dialog) {
		// Collects the text of every view in the dialog's window, including a custom message
		// layout.
		return texts(dialog.getWindow().getDecorView());
	}

	/**
	 * Uses one writable connection per test, created on the first call and reused afterwards.
	 */
	SQLiteDatabase database() {
		if (helper == null)
			helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		return helper.getWritableDatabase();
	}

	/** A new process: fresh statics, then the login screen (which opens the key store). */
	static AppSettings restart() throws Exception {
		// installDevice is an instance method, so a throwaway instance is created to reach it from
		// this static helper.
		new SettingsTest().installDevice();
		AppStart.launch();
		return AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	static int deadPort() throws Exception {
		// Port 0 yields a free port. The socket is closed on return, so nothing listens there and
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void hostChangeSavedAfterErasingAccountCache() throws Exception {
		// Seeds a cached account token so the test can check that a confirmed host change clears
		// it.
		SettingsDatabase.CacheInfo cache = new SettingsDatabase.CacheInfo();
		cache.token = "tok-headoffice";
		SettingsDatabase.writeCacheInfo(database(), cache);
		SettingTabActivity settings = openSettings();
		showTab(settings, 2);
		type(settings, R.id.hostname, "http://127.0.0.1:8081/");
		type(settings, R.id.service, "svc/mobile");
		pressBack(settings);
		press(alert(settings, R.string.configuration_warning_hostname_change_title), AlertDialog.BUTTON_POSITIVE);

		assertTrue(settings.isFinishing());
		// After the confirmation, Settings finishes and starts the NorriLio activity.
		assertEquals(NorriLio.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", SettingsDatabase.readCacheInfo(database()).token);
		AppSettings after = restart();
		assertEquals("http://127.0.0.1:8081", after.getHostname());
		assertEquals("/svc/mobile", after.getService());
	}

	@Test
	public void revertRestoresHostFields() throws Exception {
		SettingTabActivity settings = openSettings();
		String host = field(settings, R.id.hostname);
		type(settings, R.id.hostname, "http://127.0.0.1:8081");
		showTab(settings, 0);
		// Back is pressed from the Options tab. Declining then restores the host field and returns
		// the pager to tab 2, where the host field is.
		pressBack(settings);
		press(alert(settings, R.string.configuration_warning_hostname_change_title), AlertDialog.BUTTON_NEGATIVE);

		assertEquals(host, field(settings, R.id.hostname));
		assertEquals(2, currentTab(settings));
		assertFalse(settings.isFinishing());
		assertEquals(host, restart().getHostname());
	}

	@Test
	public void invalidHostShowsErrorOnAdvancedTab() throws Exception {
		SettingTabActivity settings = openSettings();
		// The space makes the host an invalid URI, which produces the configuration error on back
		// instead of the change warning.
		type(settings, R.id.hostname, "http://bad host");
		showTab(settings, 0);
		pressBack(settings);
		AlertDialog dialog = alert(settings, R.string.configuration_error_title);
		assertTrue(shown(dialog).contains(settings.getString(R.string.configuration_error_uri)));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);

		assertEquals(2, currentTab(settings));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void proxySaved() throws Exception {
		SettingTabActivity settings = openSettings();
		showTab(settings, 1);
		type(settings, R.id.proxy_url, "http://proxy.example");
		type(settings, R.id.proxy_port, "3128");
		type(settings, R.id.proxy_username, "carol");
		type(settings, R.id.proxy_password, "s3cret");
		pressBack(settings);

		assertTrue(settings.isFinishing());
		AppSettings after = restart();
		assertEquals("http://proxy.example", after.getProxyUrl());
		assertEquals("3128", after.getProxyPort());
		assertEquals("carol", after.getProxyUsername());
		assertEquals("s3cret", after.getProxyPassword());
	}

	@Test
	public void proxyTypedBeforeARotationIsSaved() throws Exception {
		SettingTabActivity settings = openSettings();
		String host = field(settings, R.id.hostname);
		showTab(settings, 1);
		type(settings, R.id.proxy_url, "http://proxy.example");
		// recreate() destroys and rebuilds the activity as a rotation does. The test expects the
		// proxy URL typed before it, and the untouched host, to survive and be saved.
		settings = controller.recreate().get();
		waitFor(() -> true);
		pressBack(settings);

		assertTrue(settings.isFinishing());
		AppSettings after = restart();
		assertEquals("http://proxy.example", after.getProxyUrl());
		assertEquals(host, after.getHostname());
	}

	@Test
	public void badProxyPortShowsErrorOnProxyTab() throws Exception {
		SettingTabActivity settings = openSettings();
		showTab(settings, 1);
		type(settings, R.id.proxy_url, "http://proxy.example");
		// 70000 is above the largest TCP port, 65535. Back therefore reports a proxy error, and
		// the port is never saved, reading back as an empty string.
		type(settings, R.id.proxy_port, "70000");
		showTab(settings, 2);
		pressBack(settings);
		AlertDialog dialog = alert(settings, R.string.configuration_error_title);
		assertTrue(shown(dialog).contains(settings.getString(R.string.configuration_error_proxy)));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);

		// The error sends the user to the Proxy tab even though back was pressed from tab 2.
		assertEquals(1, currentTab(settings));
		assertEquals("", restart().getProxyPort());
	}

	@Test
	public void moreButtonsExplainTheirField() throws Exception {
		SettingTabActivity settings = openSettings();
		// Each pair holds a help button's id and the string resource its dialog must show.
		int[][] helps = { { R.id.proxy_url_more, R.string.configuration_summary_proxy_url },
				{ R.id.proxy_port_more, R.string.configuration_summary_proxy_port },
				{ R.id.proxy_username_more, R.string.configuration_summary_proxy_username },
				{ R.id.proxy_password_more, R.string.configuration_summary_proxy_password },
				{ R.id.host_more, R.string.configuration_summary_host },
				{ R.id.service_more, R.string.configuration_summary_service } };
		for (int[] help : helps) {
			click(settings, help[0]);
			Dialog dialog = waitForDialog();
			assertEquals(settings.getString(help[1]), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
			// Dismissing each dialog means the next waitForDialog picks up the next help dialog,
			// not this one.
			dialog.dismiss();
		}
	}

	@Test
	public void pingFromAdvancedTabReachesServer() throws Exception {
		server = StubServer.start(0);
		SettingTabActivity settings = openSettings();
		// Points the host at the stub server, so the Advanced tab's ping reaches a live endpoint.
		type(settings, R.id.hostname, server.url());
		click(settings, R.id.ping_test2);
		assertTrue(shown(alert(settings, R.string.ping_success)).contains(settings.getString(R.string.ping_success_text)));
	}

	@Test
	public void pingFromProxyTabGoesThroughProxy() throws Exception {
		server = StubServer.start(0);
		SettingTabActivity settings = openSettings();
		// A .invalid host never resolves, so a successful ping proves the request went through the
		// proxy set to the stub server's port.
		type(settings, R.id.hostname, "http://assets.invalid");
		showTab(settings, 1);
		type(settings, R.id.proxy_url, "http://127.0.0.1");
		type(settings, R.id.proxy_port, Integer.toString(server.port()));
		click(settings, R.id.ping_test);
		alert(settings, R.string.ping_success);
	}

	@Test
	public void pingToClosedPortShowsError() throws Exception {
		SettingTabActivity settings = openSettings();
		type(settings, R.id.hostname, "http://127.0.0.1:" + deadPort());
		click(settings, R.id.ping_test2);
		AlertDialog dialog = alert(settings, R.string.ping_failure);
		// The error detail is hidden until this button is pressed. The refused-connection text
		// appears only after it.
		dialog.findViewById(R.id.extra_show_button).performClick();
		String text = shown(dialog);
		assertTrue(text, text.contains(settings.getString(R.string.ping_error_io)));
		assertTrue(text, text.contains("refused"));
	}

	@Test
	public void optionsSavedAndShownAgain() throws Exception {
		// The device is given a camera before Settings opens, and the camera spinner's choice of 1
		// is later read back as camera state 1.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// chosen[i] is applied to SPINNERS[i]. For example, image-size position 3 comes back as
		// getImageMaxDimension 2480.
		int[] chosen = { 3, 2, 1, 1, 0, 1, 3, 1 };
		SettingTabActivity settings = openSettings();
		for (int i = 0; i < SPINNERS.length; i++)
			((Spinner) settings.findViewById(SPINNERS[i])).setSelection(chosen[i]);
		pressBack(settings);

		AppSettings after = restart();
		assertEquals(3, after.getThumbnailsWithAccount());
		assertEquals(2, after.getThumbnailsWithAsset());
		assertEquals(1, after.getImagesWhenClicked());
		assertEquals(1, after.getLocaliseCosts());
		assertEquals(0, after.getWarnWhenRepairing());
		assertEquals(1, after.getCameraState());
		assertEquals(2480, after.getImageMaxDimension());
		assertEquals(1, after.getHelpdeskOption());
		// Reopening Settings checks that each spinner loads its saved position again, not just
		// that the values were stored.
		SettingTabActivity again = openSettings();
		for (int i = 0; i < SPINNERS.length; i++)
			assertEquals(chosen[i], ((Spinner) again.findViewById(SPINNERS[i])).getSelectedItemPosition());
	}

	@Test
	public void resetSettingsRestoresDefaults() throws Exception {
		AppSettings before = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		before.setProxyUrl("http://proxy.example");
		// Stores a non-default image size and proxy, so the reset has something to restore. The
		// image size should return to 2.
		before.setImageSize(0);
		before.saveServerSettings();
		before.saveOptions();
		SettingTabActivity settings = openSettings();
		click(settings, R.id.reset_settings);
		press(alert(settings, R.string.configuration_warning_reset_title), AlertDialog.BUTTON_POSITIVE);
		// The reset must also clear the visible field at once, not only the stored value.
		assertEquals("", field(settings, R.id.proxy_url));
		pressBack(settings);

		assertTrue(settings.isFinishing());
		AppSettings after = restart();
		assertEquals("", after.getProxyUrl());
		assertEquals(2, after.getImageSize());
		assertEquals("https://app.assethub.example", after.getHostname());
	}

	/**
	 * A type icon file created by openSettingsWithCaches. The erase tests check whether it
	 * survives.
	 */
	File icon;

	/** Caches the Head Office account, knowledge tree version 7 and a type icon, then opens the settings. */
	SettingTabActivity openSettingsWithCaches() throws Exception {
		SettingsDatabase.CacheInfo cache = new SettingsDatabase.CacheInfo();
		cache.token = "tok-headoffice";
		SettingsDatabase.writeCacheInfo(database(), cache);
		SettingsDatabase.setKtVersion(database(), 7);
		icon = new File(AppSettings.getInstance(RuntimeEnvironment.getApplication()).getIconsDir(), "1201.png");
		icon.getParentFile().mkdirs();
		// Asserting true shows the file did not exist beforehand, so its later presence or absence
		// comes from this test alone.
		assertTrue(icon.createNewFile());
		return openSettings();
	}

	@Test
	public void eraseAccountCacheKeepsKnowledgeTree() throws Exception {
		SettingTabActivity settings = openSettingsWithCaches();
		click(settings, R.id.erase_account_cache);
		press(alert(settings, R.string.configuration_warning_erase_account_title), AlertDialog.BUTTON_POSITIVE);

		assertEquals("", SettingsDatabase.readCacheInfo(database()).token);
		assertEquals(7, SettingsDatabase.getKtVersion(database()));
	}

	@Test
	public void eraseKnowledgeTreeKeepsAccountCache() throws Exception {
		SettingTabActivity settings = openSettingsWithCaches();
		click(settings, R.id.erase_kt_cache);
		press(alert(settings, R.string.configuration_warning_erase_knowledgetree_title), AlertDialog.BUTTON_POSITIVE);

		assertEquals(0, SettingsDatabase.getKtVersion(database()));
		assertFalse(icon.exists());
		assertEquals("tok-headoffice", SettingsDatabase.readCacheInfo(database()).token);
	}

	@Test
	public void declinedKnowledgeTreeEraseKeepsTreeAndIcons() throws Exception {
		SettingTabActivity settings = openSettingsWithCaches();
		click(settings, R.id.erase_kt_cache);
		press(alert(settings, R.string.configuration_warning_erase_knowledgetree_title), AlertDialog.BUTTON_NEGATIVE);

		assertTrue(icon.exists());
		assertEquals(7, SettingsDatabase.getKtVersion(database()));
	}

	@Test
	public void compactDatabaseFreesPages() throws Exception {
		SQLiteDatabase db = database();
		// Turning auto-vacuum off and rebuilding with VACUUM, which applies the new mode, keeps
		// deleted pages on the freelist. Without this, the free-page count could already be 0
		// before compaction.
		db.execSQL("PRAGMA auto_vacuum = NONE");
		db.execSQL("VACUUM");
		for (int i = 0; i < 200; i++)
			SettingsDatabase.insertSetting(db, "filler" + i, new String(new char[500]).replace('\0', 'x'));
		db.execSQL("DELETE FROM Setting WHERE name LIKE 'filler%'");
		assertTrue(freePages(db) > 0);
		SettingTabActivity settings = openSettings();
		click(settings, R.id.compact_database);
		alert(settings, R.string.configuration_complete_compact_database_title);

		// Compaction must leave no free pages. The check reads through database(), which returns
		// the same shared connection.
		assertEquals(0, freePages(database()));
	}

	static long freePages(SQLiteDatabase db) {
		return android.database.DatabaseUtils.longForQuery(db, "PRAGMA freelist_count", null);
	}

	@Test
	public void hostPickerFillsHost() throws Exception {
		SettingTabActivity settings = openSettings();
		click(settings, R.id.debug_select_host);
		// The host picker is a popup window, not a dialog, so its list is found inside the popup's
		// content view.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = find(popup, ListView.class);
		// Clicking row 1 must copy entry 1 of the host array into the host field.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitFor(() -> true);

		assertEquals(settings.getResources().getStringArray(R.array.configuration_select_host_host)[1], field(settings, R.id.hostname));
	}

	@Test
	public void aboutShowsVersionAndPage() throws Exception {
		login = AppStart.launch();
		login.findViewById(R.id.about_button).performClick();
		Activity about = Robolectric.buildActivity(About.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// The two labels are joined so the check passes whichever label holds the version and
		// whichever holds the year.
		String version = field(about, R.id.version_label) + field(about, R.id.copyright_label);
		assertTrue(version, version.contains("1.0") && version.contains("2020"));

		WebView web = about.findViewById(R.id.about_tab2);
		assertTrue(shadowOf(web).getWebViewClient() instanceof AboutWebViewClient);
		assertEquals("file:///android_asset/about/index.html", shadowOf(web).getLastLoadedUrl());
		// open() throws if the asset is missing, so this proves the loaded URL points at a page
		// packaged with the app.
		about.getAssets().open("about/index.html").close();
	}
}
