/*
 * Shows an exception in an ExtraMessageDialog with a generic title and a message built from its
 * localized text, or from toString when there is none. The top stack frame sits behind the reveal
 * button.
 */
package org.norrilio.android;

import android.app.Activity;

public class ErrorDialogs {
	public static void showException(Activity activity, Exception e) {
		ExtraMessageDialog dialog = new ExtraMessageDialog(activity);
		dialog.setTitleResource(R.string.unknown_exception_title);
		if (e.getLocalizedMessage() != null)
			dialog.setMessage(activity.getString(R.string.unknown_exception_message, e.getLocalizedMessage()));
		else
			dialog.setMessage(activity.getString(R.string.unknown_exception_message, e.toString()));
		StackTraceElement[] stack = e.getStackTrace();
		// Only the innermost frame, the throw site, is shown. An exception with an empty stack
		// gets no extra text and so no reveal button.
		if (stack.length > 0) dialog.setExtraMessage(stack[0].toString());
		dialog.show();
	}
}
