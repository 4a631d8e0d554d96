/*
 * Wraps an AlertDialog.Builder around an inflated layout holding a main message, a hidden
 * secondary message and a button that reveals it. Callers set texts, title and buttons, then call
 * create or show. The reveal button becomes visible once setExtraMessage is called, and create
 * attaches its click handler.
 */
package org.norrilio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

@SuppressWarnings("UnusedDeclaration")
public class ExtraMessageDialog {
	AlertDialog.Builder builder;
	TextView messageText;
	View extraButton;
	TextView extraMessageText;
	View layout;
	/**
	 * Becomes true on the first setExtraMessage call and never goes back to false.
	 */
	boolean extraShown;

	@SuppressLint("InflateParams")
	public ExtraMessageDialog(final Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.dialog_extramessage, null);
		messageText = (TextView)layout.findViewById(R.id.message_text);
		extraButton = layout.findViewById(R.id.extra_show_button);
		extraMessageText = (TextView)layout.findViewById(R.id.extra_message_text);

		extraButton.setVisibility(View.GONE);
		extraMessageText.setVisibility(View.GONE);
		extraShown = false;

		builder = new AlertDialog.Builder(context).setView(layout);
		builder.setCancelable(true);
	}

	public AlertDialog create() {
		// The handler is attached only when extra text was set before create. On click it finds
		// the text through the root view, shows it and hides the button itself, so the reveal
		// works once.
		if (extraShown)
			extraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = v.getRootView();
					@SuppressWarnings("all") View extraText = view != null ? view.findViewById(R.id.extra_message_text) : null;
					if (extraText != null) {
						extraText.setVisibility(View.VISIBLE);
					}
					v.setVisibility(View.GONE);
				}
			});

		AlertDialog alert = builder.create();
		Window window = alert.getWindow();
		// Full width with wrap-content height. The window can be null, so it is checked first.
		if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return alert;
	}

	public AlertDialog.Builder getBuilder() {
		return builder;
	}

	public void setExtraMessage(CharSequence text) {
		extraMessageText.setText(text);
		if (!extraShown) {
			extraButton.setVisibility(View.VISIBLE);
			extraShown = true;
		}
	}

	public void setMessageResource(int resId) {
		messageText.setText(resId);
	}

	public void setMessage(CharSequence text) {
		messageText.setText(text);
	}

	/**
	 * Without this call the dialog has no buttons and closes only by cancelling, which
	 * setCancelable(true) allows.
	 */
	public void addOkButton() {
		builder.setPositiveButton(android.R.string.ok, null);
	}

	public void setTitleResource(int resId) {
		builder.setTitle(resId);
	}

	public void show() {
		create().show();
	}
}
