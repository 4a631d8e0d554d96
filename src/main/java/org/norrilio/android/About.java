package org.norrilio.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set up views
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		 TabHost tabHost = (TabHost)  findViewById(android.R.id.tabhost);   

		 // Make sure the tabHost exists before we try to configure it.
		 if (tabHost != null) {
			 // setup() must run before addTab because this TabHost is found with findViewById and
			 // not hosted by a TabActivity.
			 tabHost.setup();
	         TabHost.TabSpec spec1 = tabHost.newTabSpec("about");
	         spec1.setContent(R.id.about_tab1); 
	         spec1.setIndicator(getString(R.string.about_tab1_title));  
	         tabHost.addTab(spec1);    

	         TabHost.TabSpec spec2 = tabHost.newTabSpec("website");
	         spec2.setContent(R.id.about_tab2);  
	         spec2.setIndicator(getString(R.string.about_tab2_title));  
	         tabHost.addTab(spec2);    

			 // Restores the tab saved by onSaveInstanceState, falling back to the first tab (index
			 // 0).
			 if (savedInstanceState != null)
				 tabHost.setCurrentTab(savedInstanceState.getInt("CurrentTag", 0));
		 }
		 
		// Build the version number string
		Date buildDate = new Date(1599137727962L);
		// Starts empty, so the separator checks below add no leading space.
		StringBuilder version = new StringBuilder();

		// Get the version name
		Context ctx = getApplicationContext();
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (pinfo.versionName != null) {
				if (version.length() != 0)
					version.append(" ");
				version.append(pinfo.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {}
		
		// Put the build date after the version name
		if (version.length() != 0)
			version.append(" ");
		// Locale.ROOT keeps the digits and pattern the same whatever the device locale.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		version.append("(Build ").append(df.format(buildDate)).append(")");
		
		// Set up the version text view
		TextView v = (TextView) findViewById(R.id.version_label);
		// The build date is always appended, so only a missing label skips this.
		if ((v != null) && (version.length() != 0))
			v.setText(String.format(getString(R.string.about_tab1_version), version.toString()));

		// Set up the copyright text view
		v = (TextView) findViewById(R.id.copyright_label);
		if (v != null) {
			// Uses only the year of the build date.
			DateFormat copyrightDateFormat = new SimpleDateFormat("yyyy", Locale.ROOT);
			String copyright = copyrightDateFormat.format(buildDate);
			v.setText(String.format(getString(R.string.about_tab1_copyright), copyright));
		}
		
		// Set up the web view
		WebView wv = (WebView) findViewById(R.id.about_tab2);
		if (wv != null) {
			// The client is set before loadUrl so it applies to this first load.
			wv.setWebViewClient(new AboutWebViewClient());
			wv.loadUrl("file:///android_asset/about/index.html");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		TabHost tabHost = (TabHost)  findViewById(android.R.id.tabhost);
		if (tabHost != null)
			outState.putInt("CurrentTag", tabHost.getCurrentTab());
	}
}
