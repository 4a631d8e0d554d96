/*
 * Static helpers for screen and query work: hiding the soft keyboard, checking for a connected
 * network, escaping text for a SQL LIKE pattern and reading a color resource.
 */
package org.norrilio.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

public class InputUtil {

	public static void hideKeyboard(Activity activity) {
		if (activity == null)
			return;
		View focus = activity.getCurrentFocus();
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to pass, so the call is skipped and the
		// keyboard is left as it is.
		if (focus != null && manager != null)
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo network = (manager == null) ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * Escapes the LIKE wildcards % and _, and the escape character itself, with escapeChar.
	 */
	public static String escape(String text, char escapeChar) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			// Example with '!' as escapeChar: "5%_!" becomes "5!%!_!!". The query must name the
			// same character in its ESCAPE clause, and text must not be null.
			if (c == '%' || c == '_' || c == escapeChar)
				escaped.append(escapeChar);
			escaped.append(c);
		}
		return escaped.toString();
	}

	public static int getColor(Context context, int colorResId) {
		return ContextCompat.getColor(context, colorResId);
	}
}
