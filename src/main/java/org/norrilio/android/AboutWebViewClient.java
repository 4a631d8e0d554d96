/*
 * Keeps bundled asset pages loading inside the About web view and hands every other address, of
 * any scheme, to an outside app through a view intent.
 */
package org.norrilio.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the bundled pages in the About web view and opens any other link in the browser.
 */
public class AboutWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("file:///android_asset/"))
			return false;
		try {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// Nothing can show it.
		}
		// Returning true stops the web view from loading the link itself, even when no app could
		// take it.
		return true;
	}
}
