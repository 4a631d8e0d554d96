/*
 * Edits the app's settings across three tabs (general options, proxy and server connection) and
 * writes them to AppSettings when the user leaves. saveSettings gathers each tab's map and checks
 * the server URI and then the proxy. It warns before a hostname or service change, and only then
 * stores the values, reconfigures the proxy and resets warnings; any failure shows a dialog and
 * returns 0, so Back stays on the screen. onCreate records the starting hostname and service for
 * that comparison. It also asks for storage and camera permissions, whose results update the
 * camera option on the options tab.
 */
package org.norrilio.android.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.norrilio.android.ExtraMessageDialog;
import org.norrilio.android.HttpClientManager;
import org.norrilio.android.AppSettings;
import org.norrilio.android.NorriLio;
import org.norrilio.android.R;
import org.norrilio.android.SettingsDatabase;
import org.norrilio.android.assetui.AdvancedConfigFragment;
import org.norrilio.android.assetui.ConfigOptionsFragment;
import org.norrilio.android.assetui.ConfigProxyFragment;

public class SettingTabActivity extends AppCompatActivity {
  ViewPager2 pager;
  ConfigOptionsFragment optionsFragment;
  ConfigProxyFragment proxyFragment;
  AdvancedConfigFragment advancedFragment;

  /**
   * Hostname and service as loaded in onCreate; saveSettings compares against them, and the
   * confirm button of the change warning nulls them so the retried save skips the warning.
   */
  String originalHostname = null;
  String originalService = null;

    /**
     * Adds each permission still needed to the given set, or to a new one when null, and returns
     * it. Storage permissions are listed only below API 19, and any stored value other than TRUE,
     * null included, counts as not granted. Camera is asked for only when the camera option is 5
     * (also its default) and no result is stored yet; on a device with no camera a denied result
     * (-1) is stored instead of a request.
     */
    public static Set<String> addRequiredPermissions(AppSettings settings, Set<String> set) {
        boolean hasPermission;
        Set<String> result = (set == null) ? new HashSet<>() : set;
        if (Build.VERSION.SDK_INT < 19) {
            hasPermission = settings.getPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == Boolean.TRUE;
            if (!hasPermission) {
                result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            hasPermission = settings.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == Boolean.TRUE;
            if (!hasPermission) {
                result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if ((settings.getOption("opt_camera_state", 5) == 5) && (settings.getPermission(Manifest.permission.CAMERA) == null)) {
            if (Camera.getNumberOfCameras() > 0) {
                result.add(Manifest.permission.CAMERA);
            } else {
                settings.setPermissionResults(new String[]{Manifest.permission.CAMERA}, new int[]{-1});
            }
        }
        return result;
    }

  /**
   * Turns a tab field into an int, using the fallback for null, empty or non-numeric text;
   * Integer.parseInt does not trim, so " 3" gives the fallback while "3" gives 3.
   */
  private int parseIntOrDefault(String value, int fallback) {
    if ( value == null || value.isEmpty() ) {
      return fallback;
    }
    try {
      return Integer.parseInt( value );
    } catch ( NumberFormatException ex ) {
      return fallback;
    } 
  }
  
  /**
   * Returns the map of the tab at the given position (0 options, 1 proxy, 2 connection); an
   * unknown position or a null map from the fragment yields an empty map, so callers never get
   * null.
   */
  public Map<String, String> getTabSettings(int tab) {
    Map<String, String> settings = null;
    switch ( tab ) {
      case 0:
        settings = optionsFragment.collectOptions();
        break;
      case 1:
        settings = proxyFragment.collectProxySettings();
        break;
      case 2:
        settings = advancedFragment.getConnectionParams();
        break;
      default:
          break;
    }
    if ( settings == null ) {
      settings = new HashMap<String, String>();
    }
    return settings;
  }

  public void saveAllTabs() {
    optionsFragment.resetDefaults();
    proxyFragment.clearFields();
    advancedFragment.resetHostFields();
  }
  
  /**
   * Returns 1 once everything is stored and 0 when a dialog was shown instead. Passing true skips
   * the hostname-change warning; the warning's own confirm path instead clears the originals and
   * calls this again with false.
   */
  public int saveSettings(boolean confirmHostnameChange) {
    Map<String, String> optionsMap = optionsFragment.collectOptions();
    Map<String, String> proxyMap = proxyFragment.collectProxySettings();
    Map<String, String> networkMap = advancedFragment.getConnectionParams();

    //Normalise before checking validity
    String hostname = SettingsDatabase.normalizeHostname(networkMap.get("hostname"));
    String service = SettingsDatabase.normalizeServicePath(networkMap.get("service"));
    
    try {
      //This throws an exception if our URI is invalid
      new URI(hostname + service);
    } catch (URISyntaxException ex) {
      // An invalid URI stops the save; the dialog shows the parser's reason, and its OK button
      // moves the pager to the connection tab (2) where hostname and service are edited.
      ExtraMessageDialog dialog = new ExtraMessageDialog(this);
      dialog.setTitleResource(R.string.configuration_error_title);
      dialog.setMessageResource(R.string.configuration_error_uri);
      String reason = ex.getReason();
      if ( reason != null ) {
        dialog.setExtraMessage( reason );
      }
      dialog.getBuilder().setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          pager.setCurrentItem(2);
        }
      });
      dialog.show();
      return 0;
    }
    
    String proxyUrl = proxyMap.get("proxy_url");
    String proxyPort = proxyMap.get("proxy_port");
    String proxyUsername = proxyMap.get("proxy_username");
    String proxyPassword = proxyMap.get("proxy_password");
    
    // Proxy fields are checked before anything is stored, so a bad proxy leaves all settings
    // unchanged; OK then switches to the proxy tab (1).
    try {
      HttpClientManager.validateProxy(proxyUrl, proxyPort, proxyUsername, proxyPassword);
    } catch ( HttpClientManager.ProxyException ex ) {
      ExtraMessageDialog dialog = new ExtraMessageDialog(this);
      dialog.setTitleResource(R.string.configuration_error_title);
      dialog.setMessageResource(R.string.configuration_error_proxy);
      String message = ex.getMessage();
      if ( message != null ) {
        dialog.setExtraMessage( message );
      }
      dialog.getBuilder().setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          pager.setCurrentItem(1);
        }
      });
      dialog.show();
      return 0;
    }

    // Missing or unparsable options fall back to these defaults: all 0 except warn-when-repairing
    // 1, camera 5 and image size 2.
    int showThumbnailsAccount = parseIntOrDefault(optionsMap.get("option_thumbnails_with_account"), 0);
    int showThumbnailsAsset = parseIntOrDefault(optionsMap.get("option_thumbnails_with_asset"), 0);
    int showImagesWhenClicked = parseIntOrDefault(optionsMap.get("option_images_when_clicked"), 0);
    int localiseCosts = parseIntOrDefault(optionsMap.get("option_localise_costs"), 0);
    int warnWhenRepairing = parseIntOrDefault(optionsMap.get("option_warn_when_repairing"), 1);
    int cameraState = parseIntOrDefault(optionsMap.get("option_camera"), 5);
    int imageSize = parseIntOrDefault(optionsMap.get("option_image_size"), 2);
    int helpdeskOption = parseIntOrDefault(optionsMap.get("option_helpdesk"), 0);
    
    //If the hostname or service is different, warn the user
    if (!confirmHostnameChange && ((originalHostname != null && hostname != null && !hostname.equals(originalHostname))
            || (originalService != null && service != null && !service.equals(originalService))) ) {
      // A change counts only when both the original and the new value are non-null and differ; a
      // null original, as after the confirm path clears it, never triggers the warning.
      ExtraMessageDialog dialog = new ExtraMessageDialog(this);
      dialog.setTitleResource(R.string.configuration_warning_hostname_change_title);
      dialog.setMessageResource(R.string.configuration_warning_hostname_change_message);
      dialog.getBuilder().setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Confirming erases caches through the connection tab, then clears the originals so the
          // nested saveSettings(false) passes the change check; on success the main NorriLio
          // activity is started and this screen closes.
          advancedFragment.eraseAllCaches();
          originalHostname = null;
          originalService = null;
          
          if (saveSettings( false ) != 0) {
            Intent startIntent = new Intent(SettingTabActivity.this, NorriLio.class);
            SettingTabActivity.this.startActivity(startIntent);
            SettingTabActivity.this.finish();
          }
        }
      });
      dialog.getBuilder().setNegativeButton(R.string.configuration_dialog_revert, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Revert puts the original hostname and service back into the connection tab and shows
          // it; nothing is saved until the user leaves again.
          advancedFragment.setHostAndService( originalHostname, originalService );
          pager.setCurrentItem(2);
        }
      });
      dialog.show();
      // Returning 0 keeps Back from closing the screen while the dialog waits for an answer.
      return 0;
    }
    //Store in global app settings
    AppSettings appSettings = AppSettings.getInstance(this);
    
    appSettings.setHostname(hostname);
    appSettings.setService(service);

    appSettings.setProxyUrl(proxyUrl);
    appSettings.setProxyPort(proxyPort);
    appSettings.setProxyUsername(proxyUsername);
    appSettings.setProxyPassword(proxyPassword);
    
    appSettings.setThumbnailsWithAccount(showThumbnailsAccount);
    appSettings.setThumbnailsWithAsset(showThumbnailsAsset);
    appSettings.setImagesWhenClicked(showImagesWhenClicked);
    appSettings.setLocaliseCosts(localiseCosts);
    appSettings.setWarnWhenRepairing(warnWhenRepairing);
    // The chosen camera state is kept only while a camera is available; otherwise 0 is saved.
    appSettings.setCameraState(appSettings.isCameraAvailable() ? cameraState : 0);
    appSettings.setImageSize( imageSize );
    appSettings.setHelpdeskOption(helpdeskOption);
    // Server and option values are persisted separately, both after every setter has run.
    appSettings.saveServerSettings();
    appSettings.saveOptions();
    
    try {
      // Applies the new proxy to the HTTP client right away; the same values passed validation
      // above.
      HttpClientManager.configureProxy(this, proxyUrl, proxyPort, proxyUsername, proxyPassword);
    } catch (HttpClientManager.ProxyException ex) {
    }

    NorriLio.resetWarnings();
    return 1;
  }

  @Override
  public void onBackPressed() {
    // Leaving is tied to saving: when saveSettings returns 0 a dialog is showing and the activity
    // stays open.
    if (saveSettings( false ) != 0) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tab_activity);

    AppSettings appSettings = AppSettings.getInstance(this);
    // Permission checks and results use the application-context instance, while the original
    // hostname and service come from the activity-context one.
    AppSettings appContextSettings = AppSettings.getInstance(getApplicationContext());
    
    //Store these for later so we can detect if they changed
    originalHostname = appSettings.getHostname();
    originalService = appSettings.getService();

    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(R.string.configuration_title);
    }
    
    pager = (ViewPager2) findViewById(R.id.viewpager);
    TabPagerAdapter adapter = new TabPagerAdapter(this);
    
    optionsFragment = new ConfigOptionsFragment();
    proxyFragment = new ConfigProxyFragment();
    advancedFragment = new AdvancedConfigFragment();
    
    // Keep the adapter's return value, which after a recreation is the fragment the manager
    // restored, so saveSettings reads the fields the user actually sees.
    optionsFragment = (ConfigOptionsFragment) adapter.addTab(optionsFragment, getResources().getString(R.string.configuration_tab_options_title));
    proxyFragment = (ConfigProxyFragment) adapter.addTab(proxyFragment, getResources().getString(R.string.configuration_tab_proxy_title));
    advancedFragment = (AdvancedConfigFragment) adapter.addTab(advancedFragment, getResources().getString(R.string.configuration_tab_advanced_title));
    pager.setAdapter(adapter);
    // A limit of 3 keeps all three tab fragments alive, so saveSettings can collect values from
    // tabs that are off screen.
    pager.setOffscreenPageLimit(3);

    TabConfigurator configurator = new TabConfigurator(adapter);
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs );
    tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ffffff"));
    (new com.google.android.material.tabs.TabLayoutMediator(tabLayout, pager, configurator)).attach();
    Set<String> neededPermissions = addRequiredPermissions(appContextSettings, null);
    // Called directly with code 1 and empty arrays before any request, so the options tab's camera
    // control is set from the stored camera availability and state right away.
    onRequestPermissionsResult(1, new String[0], new int[0]);
    if (!neededPermissions.isEmpty()) {
        // Request code 1 matches the case handled in onRequestPermissionsResult.
        androidx.core.app.ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[0]), 1);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    if (item.getItemId() == android.R.id.home) {
      // Up saves like Back and closes only when the save succeeds.
      onBackPressed();
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      AppSettings appSettings;
      switch (requestCode) {
          case 1: {
              appSettings = AppSettings.getInstance(getApplicationContext());
              // Records the answers, then refreshes the options tab's camera control from the
              // updated availability and state.
              appSettings.setPermissionResults(permissions, grantResults);
              optionsFragment.setCamera(appSettings.isCameraAvailable(), appSettings.getCameraState());
          }
      }
  }
}
