/*
 * Robolectric tests of the login screen, the account list, offline and biometric login, and
 * logout, run against the stub server. Before each test, the app's host is pointed at the server;
 * typeAndLogin launches a fresh login screen, fills in the two fields and taps Login. Robolectric
 * only records the activity a successful login starts, so openAccountList builds the AccountList
 * from that intent and waits until it has loaded rows. The offline and biometric tests first log
 * in online so that credentials are stored, and then call installDevice before launching again.
 * Tests that check leaving a screen early hold the server's state lock so that its answers are
 * held back meanwhile.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;

public class LoginTest extends ServerTestCase {

	@Before
	public void pointTheHostAtTheServer() {
		// Runs before every test; serverNotRunningIsAConnectionFault later points the host
		// elsewhere.
		useHost(server.url());
	}

	static Activity typeAndLogin(String username, String password) throws Exception {
		Activity login = AppStart.launch();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Logs in online and opens the account list the login starts, once it has loaded. */
	static AccountList loginToAccountList(String username, String password) throws Exception {
		Activity login = typeAndLogin(username, password);
		// Login runs in the background; its success shows up as a recorded activity start, peeked
		// here without being consumed.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return openAccountList(login);
	}

	static AccountList openAccountList(Activity login) {
		Intent next = shadowOf(login).getNextStartedActivity();
		// The login must have started AccountList and not some other screen.
		assertEquals(AccountList.class.getName(), next.getComponent().getClassName());
		AccountList list = Robolectric.buildActivity(AccountList.class, next).setup().get();
		ListView accounts = list.findViewById(R.id.accountList);
		// The list loads its accounts asynchronously, so it is ready once the adapter has at least
		// one row.
		waitFor(() -> accounts.getAdapter().getCount() > 0);
		return list;
	}

	static String dialogText(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception {
		Activity login = typeAndLogin("alice", "");
		Dialog dialog = waitForDialog(login.getString(R.string.login_failed_empty));
		// The refusal dialog shows both the message and the login-failed title.
		assertTrue(dialogText(dialog).contains(login.getString(R.string.login_failed_title)));
	}

	@Test
	public void onlineLoginListsTheUsersAccountsWithIcons() throws Exception {
		AccountList list = loginToAccountList("alice", "alice-pw");
		String shown = texts(list.findViewById(R.id.accountList));
		// On failure, the assertion message shows the list's whole text.
		assertTrue(shown, shown.contains("Head Office") && shown.contains("Warehouse North") && shown.contains("Archive"));
		// The login also downloads account icons into the icons directory; a file of length 0
		// would mean it is empty or absent.
		assertTrue(new File(AppSettings.getInstance(list).getIconsDir(), "icon_1000.png").length() > 0);
		assertEquals(Integer.valueOf(101), AppSettings.getInstance(list).getUserId());
	}

	@Test
	public void wrongPasswordIsReportedAsIncorrectCredentials() throws Exception {
		Activity login = typeAndLogin("alice", "wrong");
		waitForDialog(login.getString(R.string.login_failed_incorrect));
		// A failed login starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void serverNotRunningIsAConnectionFault() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening on it,
		// so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		useHost("http://127.0.0.1:" + port);
		Activity login = typeAndLogin("alice", "alice-pw");
		waitForDialog(login.getString(R.string.login_failed_connection_fault));
	}

	@Test
	public void serverFaultIsShownWithItsText() throws Exception {
		// The stub sends this fault text, which the dialog shows only in its details.
		server.state().fault = "Server under maintenance";
		Activity login = typeAndLogin("alice", "alice-pw");
		Dialog dialog = waitForDialog(login.getString(R.string.login_failed_server_fault));
		dialog.findViewById(R.id.extra_show_button).performClick();
		assertTrue(dialogText(dialog).contains("Server under maintenance"));
	}

	/** An online login, then the cached token of a refreshed account, then a restart. */
	void storeCredentialsAndCachedAccount() throws Exception {
		loginToAccountList("alice", "alice-pw");
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		HashMap<String, String> stored = new HashMap<>();
		// The key is put into the map before readSettings, and its value is read back from the map
		// afterwards.
		stored.put("password_enc", "");
		SettingsDatabase.readSettings(db, stored);
		// "2:iv:cipher", with no digest of the plain password beside it
		assertEquals(3, stored.get("password_enc").split(":").length);
		// A token and name are written into the cache info, so that an offline login has a cached
		// account to list.
		SettingsDatabase.CacheInfo info = SettingsDatabase.readCacheInfo(db);
		info.token = "tok-headoffice";
		info.name = "Head Office";
		SettingsDatabase.writeCacheInfo(db, info);
		db.close();
		// The stored settings and cache survive the installDevice call that the tests make next.
		installDevice();
	}

	@Test
	public void backDuringTheLoginReleasesTheScreen() throws Exception {
		NorriLio login;
		// While the lock is held the server cannot answer, so cancelling the progress dialog and
		// idling the main looper happen while the login is still pending.
		synchronized (server.state()) { // the server holds its answer
			login = (NorriLio) typeAndLogin("alice", "alice-pw");
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> login.loginTask.getStatus() == AsyncTask.Status.FINISHED);
		// Even after a cancelled login, the keep-screen-on flag must be cleared once the task
		// ends.
		assertEquals(0, login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The cancelled login opens no account list.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void leavingTheListWhileItLoadsClosesItsProgressDialog() throws Exception {
		Activity login = typeAndLogin("alice", "alice-pw");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		ActivityController<AccountList> controller;
		Dialog loading;
		synchronized (server.state()) {
			// The list is set up while its first load is held back by the lock; pausing and
			// resuming starts a second load before the first one ends.
			controller = Robolectric.buildActivity(AccountList.class, shadowOf(login).getNextStartedActivity()).setup();
			loading = ShadowDialog.getLatestDialog();
			controller.pause().resume(); // the resumed list loads again
		}
		AccountList list = controller.get();
		waitFor(() -> list.loadTask.getStatus() == AsyncTask.Status.FINISHED);
		// The progress dialog from the first load must not stay on screen after the list loads.
		assertFalse(loading.isShowing());
		assertTrue(texts(list.findViewById(R.id.accountList)).contains("Head Office"));
	}

	@Test
	public void offlineLoginOpensTheCachedAccountOnly() throws Exception {
		storeCredentialsAndCachedAccount();
		// With the server stopped, only the offline path can succeed.
		server.stop();
		Activity login = AppStart.launch();
		Switch offline = login.findViewById(R.id.login_offline);
		// The offline switch is shown because credentials were stored by the earlier login.
		assertEquals(View.VISIBLE, offline.getVisibility());
		offline.setChecked(true);
		((EditText) login.findViewById(R.id.username)).setText("alice");
		((EditText) login.findViewById(R.id.password)).setText("alice-pw");
		login.findViewById(R.id.login_button).performClick();
		AccountList list = openAccountList(login);
		// Offline, the list holds only the one account whose token was cached.
		assertEquals(1, ((ListView) list.findViewById(R.id.accountList)).getAdapter().getCount());
		assertTrue(texts(list.findViewById(R.id.accountList)).contains("Head Office"));
	}

	@Test
	public void offlineLoginWithAnotherPasswordIsRefused() throws Exception {
		storeCredentialsAndCachedAccount();
		Activity login = AppStart.launch();
		((Switch) login.findViewById(R.id.login_offline)).setChecked(true);
		((EditText) login.findViewById(R.id.password)).setText("other");
		login.findViewById(R.id.login_button).performClick();
		waitForDialog(login.getString(R.string.login_failed_offline));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void biometricLoginUsesTheStoredCredentials() throws Exception {
		loginToAccountList("alice", "alice-pw");
		installDevice();
		// The shadow manager is told that biometrics can authenticate, so the login screen shows
		// the biometric button.
		ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
		biometrics.setCanAuthenticate(true);
		Activity login = AppStart.launch();
		View biometric = login.findViewById(R.id.biometric_login_button);
		assertEquals(View.VISIBLE, biometric.getVisibility());
		biometric.performClick();
		// The prompt appears asynchronously, so the test waits for it before accepting the
		// fingerprint.
		waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		// A success logs in with the stored credentials and starts the account list like a typed
		// login.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		openAccountList(login);
	}

	@Test
	public void inaccessibleAccountShowsItsMessageAndDoesNotOpen() throws Exception {
		AccountList list = loginToAccountList("alice", "alice-pw");
		ListView accounts = list.findViewById(R.id.accountList);
		// The archived account is found by name, as the test does not rely on the list's order.
		int archive = 0;
		while (!((Account) accounts.getItemAtPosition(archive)).accountName.equals("Archive"))
			archive++;
		shadowOf(accounts).performItemClick(archive);
		waitForDialog("This account has been archived.");
		// The inaccessible account opens nothing.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void logoutAsksAndReturnsToTheLoginScreen() throws Exception {
		AccountList list = loginToAccountList("alice", "alice-pw");
		list.findViewById(R.id.logout_button).performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) waitForDialog(list.getString(R.string.accountlist_logout_message));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		// Confirming logout starts the login activity and finishes the list.
		assertEquals(NorriLio.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	@Test
	public void manualButtonOpensTheManualInABrowser() throws Exception {
		Activity login = AppStart.launch();
		login.findViewById(R.id.manual_button).performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The manual link comes from OptionValues, viewed with ACTION_VIEW.
		assertEquals(OptionValues.manualUrl, browser.getDataString());
	}

	@Test
	public void plainHttpHostWarnsOnce() throws Exception {
		// The host set before each test is plain http, so the first launch warns.
		Activity login = AppStart.launch();
		Dialog warning = waitForDialog(login.getString(R.string.security_warning_message_nothttps));
		warning.dismiss();
		// The count of dialogs shown so far; the same count after a second launch means no second
		// warning.
		int shown = ShadowDialog.getShownDialogs().size();
		AppStart.launch();
		waitFor(() -> true);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
