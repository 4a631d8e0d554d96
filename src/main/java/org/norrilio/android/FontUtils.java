/*
 * Loads a Typeface from the app's assets by path and applies it only to views that are TextViews.
 */
package org.norrilio.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class FontUtils {
	
	public static Typeface loadTypeface(Context context, String fontPath) {
		return Typeface.createFromAsset(context.getAssets(), fontPath);
	}
	
	public static void applyTypeface(View v, Typeface typeface) {
		if (v instanceof TextView) {
			((TextView) v).setTypeface(typeface);
		}
	}
}
