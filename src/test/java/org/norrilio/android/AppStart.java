/*
 * Starts the app the way the launcher would: it resolves the package's launch intent, builds and
 * sets up that activity under Robolectric, and lets posted work run. It then prints the visible
 * texts of the window and of any showing dialog. The test passes only when the login button exists
 * and no showing dialog carries the startup error title. An optional norrilio.host property is
 * saved into the settings before launch, so the first screen already sees it.
 */
package org.norrilio.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the manifest's launcher activity as Android would on a fresh install and prints
 * the texts of the screen it shows. -Dnorrilio.host=URL sets the host setting first.
 */
public class AppStart extends AppTestCase {

	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
		// and the next line would then throw a NullPointerException.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() drives create, start, resume and visible, so the returned activity has an
		// attached, laid-out window.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		String host = System.getProperty("norrilio.host");
		if (host != null && !host.isEmpty())
			useHost(host);
		Activity activity = launch();
		// A condition that is already true makes waitFor idle the main looper exactly once, which
		// runs whatever the launch posted.
		waitFor(() -> true);
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		System.out.print(texts(activity.getWindow().getDecorView()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("=== dialog ===");
			System.out.print(texts(dialog.getWindow().getDecorView()));
		}
		assertNotNull(activity.findViewById(R.id.login_button));
		// When no dialog is showing, the empty string keeps the assertion message blank and makes
		// contains() false.
		String dialogText = (dialog != null && dialog.isShowing()) ? texts(dialog.getWindow().getDecorView()) : "";
		assertFalse(dialogText, dialogText.contains(activity.getString(R.string.startup_error_title)));
	}
}
