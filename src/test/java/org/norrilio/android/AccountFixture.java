/*
 * Test helpers that bring an activity into a given state by going through the real screens, not by
 * building intents by hand. start waits for the intent that an activity fires, builds the target
 * with Robolectric, and records its controller in a map. recreate and returnTo can later reach the
 * activity only through that map, so they work only on activities made by start. refresh and
 * commit tap a button and then run the main looper through runSync until the sync task has
 * finished, recording the progress messages shown along the way.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.norrilio.stub.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The way into an account, for every test that works inside one: a real login against the stub
 * server (NorriLio), the account list (AccountList) and a tap on the account (AccountDetails),
 * then a refresh through the screen's own button.
 *
 * <pre>
 *   StubServer server = StubServer.start(0);
 *   AccountDetails details = AccountFixture.loginAndRefresh(server);   // Head Office as alice
 *   ... details.findViewById(R.id.viewAccountLinearLayout).performClick() ...
 * </pre>
 */
final class AccountFixture {
	static final String USER = "alice", PASSWORD = "alice-pw", TOKEN = "tok-headoffice";

	private AccountFixture() {
	}

	/** Logs in as alice, refreshes Head Office; the account screen, ready to browse. */
	static AccountDetails loginAndRefresh(StubServer server) throws Exception {
		// The fixture credentials select the account that most tests work in.
		AccountDetails details = open(server, USER, PASSWORD, TOKEN);
		refresh(details);
		assertTrue("refreshed", details.findViewById(R.id.viewAccountLinearLayout).isShown());
		return details;
	}

	/** Logs in and taps the account with this token in the list; its screen, not yet refreshed. */
	static AccountDetails open(StubServer server, String user, String password, String token) throws Exception {
		// The host must be set before the app launches, so that login goes to the stub server.
		AppTestCase.useHost(server.url());
		Activity login = AppStart.launch();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		AccountList list = start(login, AccountList.class);
		ListView view = list.findViewById(R.id.accountList);
		// The list fills in a background task, so items are searched only after it finishes or
		// when none was started.
		AppTestCase.waitFor(() -> list.loadTask == null || list.loadTask.getStatus() == AsyncTask.Status.FINISHED);
		for (int i = 0; i < view.getCount(); i++) {
			Object item = view.getItemAtPosition(i);
			// Accounts are matched by mobile token. Other row objects are skipped, and when no row
			// matches, an AssertionError names the token.
			if (item instanceof Account && token.equals(((Account) item).mobileToken)) {
				shadowOf(view).performItemClick(i);
				return start(list, AccountDetails.class);
			}
		}
		throw new AssertionError("no account " + token + " in the list");
	}

	/** Waits until the activity starts one of this type, then creates and resumes it. */
	static <T extends Activity> T start(Activity from, Class<T> type) {
		// A one-element array lets the lambda keep the intent it took. getNextStartedActivity
		// removes each intent it returns, so intents for other screens are dropped while waiting.
		Intent[] next = new Intent[1];
		AppTestCase.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(type.getName()));
		// setup() takes the activity through create, start and resume with the intent the previous
		// screen sent.
		ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * Answers a scanned dialog's NEW: AssetAdd opens from the screen with the code filled in, and
	 * gets the type and the name; Done adds the asset and closes it.
	 */
	static AssetAdd addScannedAsset(Activity from, String code, int kbpuuid, String name) {
		AssetAdd add = start(from, AssetAdd.class);
		assertEquals(code, ((TextView) add.findViewById(R.id.asset_id)).getText().toString());
		add.findViewById(R.id.set_type).performClick();
		// This answers the type picker's request as if the user had chosen kbpuuid, without
		// building the picker screen.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("kbpuuid", kbpuuid));
		((TextView) add.findViewById(R.id.asset_name)).setText(name);
		add.findViewById(R.id.done_button).performClick();
		// Done must finish the screen, which means the asset was accepted.
		assertTrue(add.isFinishing());
		return add;
	}

	/**
	 * Weak keys let an activity and its controller be collected once a test no longer refers to
	 * it.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

	/** Destroys the screen and makes it anew from its saved state, as on rotating the device. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T recreate(T activity) {
		// The old key is removed and the new one stored, so a later returnTo or recreate finds the
		// rebuilt instance.
		ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
		T recreated = controller.recreate().get();
		controllers.put(recreated, controller);
		return recreated;
	}

	/** Pauses and resumes the screen, as on returning to it from another (say, after an edit). */
	static void returnTo(Activity activity) {
		// controllers.get returns null for an activity that was not built by start or recreate,
		// and the chained call then fails.
		controllers.get(activity).pause().resume();
		if (activity instanceof AccountDetails)
			waitForHelpDeskCheck((AccountDetails) activity);
	}

	/** Waits until the screen's help-desk check (if one runs) has finished. */
	static void waitForHelpDeskCheck(AccountDetails details) {
		AppTestCase.waitFor(() -> details.helpDeskTask == null
				|| details.helpDeskTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Taps Refresh and runs the task; the progress messages it showed. */
	static List<String> refresh(AccountDetails details) {
		details.findViewById(R.id.refreshBtn).performClick();
		return runSync(details);
	}

	/** Taps Commit (which uploads, then refreshes) and runs the task; the progress messages it showed. */
	static List<String> commit(AccountDetails details) {
		details.findViewById(R.id.commitBtn).performClick();
		return runSync(details);
	}

	/**
	 * Runs the main looper one message at a time until the sync task has finished, noting each
	 * message its progress dialog shows.
	 */
	static List<String> runSync(AccountDetails details) {
		List<String> seen = new ArrayList<>();
		assertNotNull("a sync task runs", details.syncTask);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A 30 second limit keeps a stuck sync from hanging the run. The error lists the messages
		// seen so far.
		long end = System.currentTimeMillis() + 30000;
		// The loop continues until the task is finished and also no main-thread messages remain,
		// so results the task posted are processed too.
		while (details.syncTask.getStatus() != AsyncTask.Status.FINISHED || !looper.isIdle()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("sync timed out; seen " + seen);
			// An idle looper with an unfinished task means background work is still running, so a
			// short sleep avoids a busy loop.
			if (looper.isIdle()) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				continue;
			}
			// The status is taken before the message runs, so a message that finishes the task can
			// still record what its dialog showed.
			boolean running = details.syncTask.getStatus() != AsyncTask.Status.FINISHED;
			looper.runOneTask();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (running && dialog instanceof ProgressDialog && dialog.isShowing()) {
				String message = String.valueOf(shadowOf((ProgressDialog) dialog).getMessage());
				// Only changes are recorded. The same message over three turns is kept once, while
				// A, B, A gives three entries.
				if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(message))
					seen.add(message);
			}
		}
		// The sync may leave a help-desk check running, so callers get a settled screen.
		waitForHelpDeskCheck(details);
		return seen;
	}
}
