/*
 * Base for the Robolectric tests. Before each test it installs the stub key store provider, writes
 * fresh values into the app's static fields by reflection, and clears the HTTP caches, warnings
 * and FileProvider's path cache. After each test it closes the database helper. Subclasses use the
 * static helpers to point the app at a host, pump the main looper until a condition holds, wait
 * for dialogs, find views by type and flatten visible texts for assertions.
 */
package org.norrilio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.norrilio.stub.keystore.AndroidKeyStoreProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import org.norrilio.android.helpdesk.HelpdeskConfig;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Common set-up of the app's tests: the device key store, a fresh process state (the app keeps
 * its settings and HTTP state in statics, which Robolectric keeps between tests), and waiting
 * for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void installDevice() throws Exception {
		AndroidKeyStoreProvider.install();
		// Nulling the singleton field keeps settings built in an earlier test from carrying over
		// through it.
		setStatic(AppSettings.class, "instance", null);
		setStatic(HttpClientManager.class, "proxyConfigured", false);
		setStatic(HttpClientManager.class, "proxyHost", null);
		setStatic(HttpClientManager.class, "sessionScope", null);
		setStatic(HttpClientManager.class, "sessionCredentials", null);
		setStatic(HttpClientManager.class, "cookieStore", null);
		HttpClientManager.clearCaches();
		NorriLio.resetWarnings();
		setStatic(HelpdeskConfig.class, "instance", null);
		setStatic(Image.class, "sourcesLoaded", false);
		// FileProvider keeps the folders of the first test that used it; each test has its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// sCache is private, hence setAccessible; the map is cleared in place, so FileProvider
		// keeps using the same map object.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@After
	public void closeDatabase() {
		new DatabaseHelper(RuntimeEnvironment.getApplication()).close();
	}

	/**
	 * Only static fields work here, since the receiver is null; a renamed field throws
	 * NoSuchFieldException, so a reset that no longer matches fails the test rather than being
	 * skipped.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Points the app's host setting at the given server, as the Advanced settings tab does. */
	static void useHost(String url) {
		AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setHostname(url);
		settings.saveServerSettings();
	}

	/** Runs the main looper until the condition holds, while background tasks finish. */
	static void waitFor(BooleanSupplier condition) {
		// The twenty-second budget uses the wall clock, not Robolectric's paused clock, because
		// background threads run in real time while the test thread sleeps.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs every task already due on the main looper, such as results posted back
			// by background work; the condition is checked after it, so even an already-true
			// condition gets one idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The timeout is checked after the condition, so a condition that turns true on the
			// final pass still returns instead of failing.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// The short sleep gives background threads time to progress between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Interruption becomes a test failure, since callers declare no checked exception.
				throw new AssertionError(e);
			}
		}
	}

	/** The dialog shown last, once it is showing. */
	static Dialog waitForDialog() {
		// A dismissed latest dialog keeps the wait going, so a dialog closed before this call is
		// never returned.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The dialog shown last, once it is showing and holds the text. */
	static Dialog waitForDialog(String text) {
		waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// texts() falls back to hints, so a match that appears only in an empty field's hint
			// also ends the wait.
			return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The first view of the type at or below the view, depth first; null when there is none. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		// The loop condition repeats the instanceof test, so a plain View skips the loop; children
		// are searched in index order, so the first match in pre-order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** All visible texts below the view, one per line. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collectTexts(view, out);
		return out.toString();
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A hidden or gone view cuts off its whole subtree, because the recursion stops here.
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty text falls back to the hint, so an empty input field still reports its
			// placeholder; a TextView with neither text nor hint adds no line.
			if (text.length() == 0)
				text = ((TextView) view).getHint();
			if (text != null && text.length() != 0)
				out.append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
