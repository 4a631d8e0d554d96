/*
 * Account home screen that shows whether the cached copy of an account can be browsed and how many
 * local changes wait for upload, and that opens browsing, search, help desk and the account list.
 * refreshViews reads the account named by the intent's account_token extra and the cache record
 * from the local database, then enables buttons and layouts from them; onResume calls it, and it
 * starts a HelpDeskCheckTask when the help desk option allows. The commit and refresh buttons
 * start a SyncTask, which on a background thread first uploads asset, image and audit changes
 * (commit only), then refreshes system settings, assets, images, the knowledge tree, icons and
 * metatags over XML-RPC and plain HTTP into a database handle it opens itself. Both tasks hold the
 * screen only through a WeakReference, report through a cancellable WaitDialog, and turn every
 * failure into a result object shown in an ExtraMessageDialog. onPause cancels running tasks, and
 * a successful SyncTask calls refreshViews again.
 */
package org.norrilio.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.norrilio.android.SettingsDatabase.CacheInfo;
import org.norrilio.android.helpdesk.HelpDeskHome;
import org.norrilio.android.helpdesk.HelpdeskConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;
import org.xmlrpc.android.XMLRPCHttpException;

/**
 * Fields below are filled by refreshViews and read by onClick, so a tap acts on the state from the
 * last refresh; the two task fields let onPause, refreshViews and the buttons cancel or replace
 * work still running.
 */
public class AccountDetails extends androidx.appcompat.app.AppCompatActivity implements
		View.OnClickListener {
	/**
	 * Account token.
	 */
	private String accountToken = null;
	/**
	 * Account being managed.
	 */
	private Account account = null;
	/**
	 * Account cached in local database.
	 */
	private CacheInfo accountRecord = null;
	/**
	 * Number of unsynchronized asset changes.
	 */
	private int pendingAssetCount = 0;
	/**
	 * Number of unsynchronized audits.
	 */
	private int pendingAuditCount = 0;
	/**
	 * Number of unsynchronized image changes.
	 */
	private int pendingImageCount = 0;
	/**
	 * Database helper instance.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Active asynchronous operation getting latest information.
	 */
	AsyncTask<Void, SyncTask.Progress, SyncTask.Result> syncTask = null;

	/**
	 * Running help desk check, if any; refreshViews cancels it before starting a new one, and
	 * onPause cancels it while unfinished.
	 */
	AsyncTask<Void, HelpDeskCheckTask.Progress, HelpDeskCheckTask.Result> helpDeskTask = null;

	/**
	 * Layouts looked up once in onCreate; any may be null when the layout lacks it, so every use
	 * is null-checked. refreshViews and HelpDeskCheckTask.onPostExecute change their visibility.
	 */
	LinearLayout viewAccountLayout, searchAccountLayout, helpDeskLayout;
	
	/**
	 * Badge with the number of new help desk tickets; only HelpDeskCheckTask.onPostExecute sets
	 * its text and visibility.
	 */
	TextView newTicketsText;

	/**
	 * Initializes views and enables data refresh.
	 * @param getLatestData True to allow refresh of help desk information.
	 */
	private void refreshViews(boolean getLatestData) {
		// The token is read from the intent extras on every call; without extras the previous
		// token stays, and with extras lacking the key getString yields null, so no account is
		// shown.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			accountToken = bundle.getString("account_token");
		}
		// Readable handle used for every lookup below and closed in the finally block, so it is
		// released even when a lookup throws.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			if (accountToken != null) {
				account = Account.findByMobileToken(db, accountToken);
			} else {
				account = null;
			}
			AppSettings appSettings;
			accountRecord = SettingsDatabase.readCacheInfo(db);
			// Counts are reset first so a missing or mismatched account shows no pending work;
			// they are only counted when the account matches the cache record, since the pending
			// rows belong to whichever account is cached.
			pendingAssetCount = 0;
			pendingAuditCount = 0;
			pendingImageCount = 0;
			if (account != null && account.matchesCredentials(accountRecord)) {
				pendingAssetCount = Asset.countPending(db);
				pendingAuditCount = AuditDao.countAudits(db);
				pendingImageCount = ImageItem.countPending(db);
			}
			// appSettings stays null without an account; every later use sits inside an account !=
			// null branch.
			if (account != null) {
				appSettings = AppSettings.getInstance(this);
			} else {
				appSettings = null;
			}
			TextView uncommittedChangeText;
			TextView uncommittedChangeAmount;
			Button syncButton;
			Button commitButton;
			FrameLayout refreshCallout;
			if (account != null) {
				androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayShowHomeEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setTitle(account.accountName);
				}
				uncommittedChangeText = (TextView) findViewById(R.id.uncommittedChangesTextView);
				uncommittedChangeAmount = (TextView) findViewById(R.id.badgeCommitBtn);
				syncButton = (Button) findViewById(R.id.refreshBtn);
				commitButton = (Button) findViewById(R.id.commitBtn);
				refreshCallout = (FrameLayout) findViewById(R.id.refreshNeededFrame);
				// Browsing needs three things: the cache record matches this account, the
				// knowledge tree table has entries, and all icons are loaded. Otherwise the
				// counters are hidden and the refresh callout is shown.
				boolean thumbnailsOk = account.allIconsLoaded(db);
				int kbCount = KbpEntry.count(db);
				boolean canBrowse = false;
				if (account.matchesCredentials(accountRecord) && kbCount > 0
						&& thumbnailsOk) {
					// We can browse the account.
					int uncommitted = pendingAssetCount
							+ pendingAuditCount + pendingImageCount;
					// The three pending counts are summed for both the plural text and the badge.
					// For example 2 asset changes, 1 audit and 0 images give 3: the text uses the
					// plural form for 3 and the badge shows "3"; a sum of 0 hides the badge.
					Resources resources = getResources();
					uncommittedChangeText.setText(resources.getQuantityString(
							R.plurals.accountdetails_uncommited_changes,
							uncommitted, uncommitted));
					uncommittedChangeText.setVisibility(View.VISIBLE);
					uncommittedChangeAmount.setText(String.format(Locale
							.getDefault(), "%d", uncommitted));
					uncommittedChangeAmount.setVisibility(uncommitted > 0 ? View.VISIBLE
							: View.GONE);
					refreshCallout.setVisibility(View.GONE);
					// Offline disables both buttons and hides the help desk without starting a
					// check.
					if (appSettings.isOffline()) {
						syncButton.setEnabled(false);
						commitButton.setEnabled(false);
						if (helpDeskLayout != null) {
							helpDeskLayout.setVisibility(View.GONE);
						}
					} else {
						// Online: allow full functions.
						syncButton.setEnabled(true);
						commitButton.setEnabled(true);
						// Help desk option 0 lets the stored enabled flag show the layout at once,
						// before the fresh check below confirms or hides it; any other option
						// hides the layout and starts no check.
						if (appSettings.getHelpdeskOption() == 0) {
							if (Boolean.TRUE.equals(appSettings
									.isHelpdeskEnabled())
									&& helpDeskLayout != null) {
								helpDeskLayout.setVisibility(View.VISIBLE);
							}
							// Both callers shown pass true, so each resume and each finished sync
							// reruns the check; an older task is cancelled first so only one check
							// can update the screen.
							if (getLatestData) {
								// Cancel old task.
								if (helpDeskTask != null) {
									helpDeskTask.cancel(true);
								}
								// Get latest information.
								helpDeskTask = new HelpDeskCheckTask(this,
										account);
								helpDeskTask.execute();
							}
						} else {
							if (helpDeskLayout != null) {
								helpDeskLayout.setVisibility(View.GONE);
							}
						}
					}
					// Even with data present, browsing is allowed only when the account's recorded
					// tree version equals the stored one and asset 1, the root that AssetView is
					// opened on, is cached with that ID.
					if (account.ktVersion == SettingsDatabase
							.getKtVersion(db)) {
						canBrowse = true;
						if (canBrowse) {
							// The cached root asset must exist with the
							// correct ID.
							Asset rootCached = Asset.getById(db, 1);
							if (rootCached == null
									|| rootCached.assetId != 1) {
								canBrowse = false;
							}
						}
					}
					if (viewAccountLayout != null) {
						viewAccountLayout
								.setVisibility(canBrowse ? View.VISIBLE
										: View.GONE);
					}
					if (searchAccountLayout != null) {
						searchAccountLayout
								.setVisibility(canBrowse ? View.VISIBLE
										: View.GONE);
					}
				} else {
					// Unable to browse.
					uncommittedChangeText.setVisibility(View.GONE);
					// Not browsable: the counters are hidden and the refresh message is shown; the
					// refresh button stays usable online, while the commit button is left as it
					// was.
					uncommittedChangeAmount.setVisibility(View.GONE);
					TextView tv = (TextView) findViewById(R.id.refreshMessage);
					// The resource text holds HTML markup; flag 0 is HtmlCompat's legacy mode.
					CharSequence refreshMsg = androidx.core.text.HtmlCompat.fromHtml(
							getString(R.string.refresh_required), 0);
					tv.setText(refreshMsg);
					refreshCallout.setVisibility(View.VISIBLE);
					syncButton.setEnabled(!appSettings.isOffline());
				}
				// Existing scaled icon for this account.
				ImageView iconView = (ImageView) findViewById(R.id.icon);
				if (iconView != null) {
					// The path joins the icons directory, the icon_ prefix and the account's root
					// tree UUID, the same pattern SyncTask writes icons under; when the file is
					// missing a placeholder image is shown.
					File icon = new File(appSettings.getIconsDir() + "/icon_"
							+ account.rootKbpUuid + ".png");
					if (icon.exists()) {
						iconView
								.setImageURI(Uri.parse(icon.toString()));
					} else {
						iconView
								.setImageResource(R.drawable.icon_unknown);
					}
				}
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * After the default handling closes this screen, the account list is started with CLEAR_TOP,
	 * so an existing instance in the task is brought forward with the activities above it removed
	 * instead of stacking a new one.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, AccountList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Handles a button tap on the Account Home screen.
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Only navigating cases set the intent; cases that show a dialog or start a task leave it
		// null, so nothing is started at the end.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.viewAccountLinearLayout:
			// Cached data is opened only while the account matches the cache record; otherwise the
			// tap does nothing. The browser starts at asset 1, the root checked in refreshViews.
			if (account.matchesCredentials(accountRecord)) {
				// Show records.
				intent = new Intent(this, AssetView.class);
				intent.putExtra("asset_id", 1);
				intent.putExtra("account_token", account.mobileToken);
			}
			break;
		case R.id.helpDeskLinearLayout:
			if (account.matchesCredentials(accountRecord)) {
				// The help desk needs a live connection, checked with InputUtil rather than the
				// offline setting; without one a dialog is shown and the method returns before any
				// navigation.
				if (!InputUtil.isOnline(this)) {
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							this);
					alertDialogBuilder
							.setTitle(R.string.help_desk_offline_title);
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder.setMessage(R.string.help_desk_offline_text);
					alertDialogBuilder.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
					alertDialogBuilder.show();
					return;
				}
				intent = new Intent(this, HelpDeskHome.class);
				intent.putExtra("asset_id", 1);
				intent.putExtra("account_token", account.mobileToken);
			}
			break;
		case R.id.searchAccountLinearLayout:
			if (account.matchesCredentials(accountRecord)) {
				// Show record search.
				intent = new Intent(this, Search.class);
				intent.putExtra("account_token", account.mobileToken);
				intent.putExtra("accountname", account.accountName);
			}
			break;
		case R.id.changeAccountLinearLayout:
			intent = new Intent(this, AccountList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.id.commitBtn:
			// Nothing to upload: the tap is ignored. The counts come from the last refreshViews.
			if (pendingAssetCount + pendingAuditCount + pendingImageCount == 0) {
				return;
			}
			if (AppSettings.getInstance(this).isOffline()) {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				alertDialogBuilder.setTitle(R.string.accountcommit_offline_title);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setMessage(R.string.accountcommit_offline_msg);
				alertDialogBuilder.show();
			} else {
				// Commit run: uploads local changes, then refreshes. Storing it in syncTask lets
				// onPause cancel it.
				syncTask = new SyncTask(this, account, true).execute();
			}
			break;
		case R.id.refreshBtn:
		case R.id.refreshBtn2:
			if (AppSettings.getInstance(this).isOffline()) {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				alertDialogBuilder.setTitle(R.string.accountrefresh_offline_title);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setMessage(R.string.accountrefresh_offline_msg);
				alertDialogBuilder.show();
			} else if (pendingAssetCount > 0 || pendingAuditCount > 0
					|| pendingImageCount > 0) {
				// Warn about local changes before overwriting data.
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				// A refresh with pending changes would discard them, so the user must confirm;
				// choosing Yes wipes the local changes before syncing, No does nothing.
				alertDialogBuilder
						.setTitle(R.string.accountrefresh_uncommitted_title);
				alertDialogBuilder.setCancelable(true);
				// The cached account name is formatted into the message only when present and
				// non-empty; otherwise the generic message resource is shown.
				String accountName = accountRecord != null ? accountRecord.name
						: null;
				if (accountName != null && accountName.length() != 0) {
					String messageFormat = getResources().getString(
							R.string.accountrefresh_uncommitted_msg_with_account);
					alertDialogBuilder.setMessage(String.format(messageFormat,
							accountName));
				} else {
					alertDialogBuilder
							.setMessage(R.string.accountrefresh_uncommitted_msg);
				}
				alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// SCREEN_ORIENTATION_LOCKED exists from API 18. The lock is set before the
						// task starts; SyncTask.onPreExecute sets it again and onPostExecute or
						// the dialog's cancel listener releases it.
						if (android.os.Build.VERSION.SDK_INT >= 18) {
							// Lock the orientation during syncing.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
						}
						// Clear out cache.
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						// Cache record, cached token, assets, audits and images are cleared in one
						// transaction, so either all are removed or, if one step throws, none;
						// only then does the refresh start on the emptied tables.
						db.beginTransaction();
						try {
							SettingsDatabase.resetCache(db);
							AppSettings appSettings = AppSettings
									.getInstance(AccountDetails.this);
							appSettings.setCachedToken(null);
							Asset.deleteAll(db);
							AuditDao.clearAll(db);
							ImageItem.deleteAll(db);
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						syncTask = new SyncTask(AccountDetails.this, account,
								false).execute();
					}
				});
				alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alertDialogBuilder.show();
			} else {
				// No pending changes: the refresh starts directly without asking.
				if (android.os.Build.VERSION.SDK_INT >= 18) {
					// Lock the orientation during syncing.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				}
				syncTask = new SyncTask(this, account, false).execute();
			}
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only wires listeners and creates the database helper; loading is left to onResume, which
		// follows onCreate, so the screen is filled each time it is shown. Each view is
		// null-checked before a listener is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_menu);
		Button refreshButton = (Button) findViewById(R.id.refreshBtn);
		Button refreshButton2 = (Button) findViewById(R.id.refreshBtn2);
		Button commitButton = (Button) findViewById(R.id.commitBtn);
		viewAccountLayout = (LinearLayout) findViewById(R.id.viewAccountLinearLayout);
		searchAccountLayout = (LinearLayout) findViewById(R.id.searchAccountLinearLayout);
		LinearLayout changeAccountLayout = (LinearLayout) findViewById(R.id.changeAccountLinearLayout);
		if (refreshButton != null) {
			refreshButton.setOnClickListener(this);
		}
		if (refreshButton2 != null) {
			refreshButton2.setOnClickListener(this);
		}
		if (commitButton != null) {
			commitButton.setOnClickListener(this);
		}
		if (viewAccountLayout != null) {
			viewAccountLayout.setOnClickListener(this);
		}
		if (searchAccountLayout != null) {
			searchAccountLayout.setOnClickListener(this);
		}
		if (changeAccountLayout != null) {
			changeAccountLayout.setOnClickListener(this);
		}
		helpDeskLayout = (LinearLayout) findViewById(R.id.helpDeskLinearLayout);
		newTicketsText = (TextView)findViewById(R.id.totalNewTicketsText);
		if (helpDeskLayout != null) {
			helpDeskLayout.setOnClickListener(this);
		}
		// One helper for this screen's reads; SyncTask opens its own helper so closing its handle
		// cannot close this one.
		dbHelper = new DatabaseHelper(this);
	}

	/**
	 * Handles top action bar menu item selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow behaves like Back, which returns to the account list.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Cancel running tasks.
		if (syncTask != null) {
			// Finished tasks stay referenced; only running ones are cancelled and dropped. A
			// cancelled SyncTask gets onCancelled once its background work returns, which releases
			// its dialog, the keep-screen-on flag and the orientation lock.
			if (syncTask.getStatus() != AsyncTask.Status.FINISHED) {
				syncTask.cancel(true);
				syncTask = null;
			}
		}
		if (helpDeskTask != null) {
			if (helpDeskTask.getStatus() != AsyncTask.Status.FINISHED) {
				helpDeskTask.cancel(true);
				helpDeskTask = null;
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads everything each time the screen comes back, from a sub-screen or the account
		// list, and starts a fresh help desk check when allowed.
		refreshViews(true);
	}

	/**
	 * Task for retrieving help desk status and ticket count.
	 */
	static class HelpDeskCheckTask extends
			AsyncTask<Void, HelpDeskCheckTask.Progress, HelpDeskCheckTask.Result> {

		/**
		 * Current progress dialog.
		 */
		private WaitDialog progressDialog = null;
		/**
		 * Reference to Account Details screen.
		 */
		private WeakReference<AccountDetails> detailsRef = null;
		/**
		 * API endpoint.
		 */
		String endpoint = null;
		/**
		 * Account token.
		 */
		String accountToken = null;
		/**
		 * Current device.
		 */
		String deviceId = null;
		/**
		 * ID of current user.
		 */
		Integer userId = null;
		/**
		 * XML-RPC client.
		 */
		XMLRPCClient client = null;

		/**
		 * Keeps only a weak reference to the screen and the account token; endpoint, user ID and
		 * device are filled in onPreExecute on the UI thread before doInBackground reads them.
		 */
		public HelpDeskCheckTask(AccountDetails details, Account account) {
			detailsRef = new WeakReference<>(details);
			accountToken = account.mobileToken;
		}

		/**
		 * Posts a progress update naming the stage that is starting.
		 */
		void publishStage(int stageResId) {
			publishProgress(new Progress(stageResId));
		}

		@Override
		protected Result doInBackground(Void... params) {
			try {
				// The screen may be gone by the time the thread runs; then the check ends with an
				// abort result, which onPostExecute drops since it has no screen to show it on.
				AccountDetails details = detailsRef.get();
				if (details == null) {
					return new ErrorResult(R.string.helpdesk_abort);
				}
				// Client built from the base URL read in onPreExecute, with the shared HTTP
				// context from HttpClientManager.
				client = new XMLRPCClient(URI.create(endpoint),
						HttpClientManager.createClient(details, false));
				client.setHttpContext(HttpClientManager.getSharedContext());
				// Ask whether the help desk is enabled.
				publishStage(R.string.helpdesk_progress_stage_enabled);
				// Each remote call first applies request defaults and sets the X-Parago header to
				// the name of the method being called; every call in this file follows the same
				// pattern.
				HttpClientManager.applyRequestDefaults(client.getHttpPost(), false);
				client.setHeader("X-Parago", "parago.mobile.helpdesk.isHelpdeskEnabled2");
				Object enabled = client.call("parago.mobile.helpdesk.isHelpdeskEnabled2", accountToken);
				// A cancelled task returns null, which onPostExecute treats as nothing to show.
				if (isCancelled()) {
					return null;
				}
				// The server may answer with an integer instead of a boolean: any nonzero value
				// becomes true and 0 becomes false; any other type is an invalid response.
				if (enabled instanceof Integer) {
					if (((Integer) enabled).intValue() != 0) {
						enabled = Boolean.TRUE;
					} else {
						enabled = Boolean.FALSE;
					}
				}
				if (!(enabled instanceof Boolean)) {
					return new ErrorResult(R.string.helpdesk_error_invalid_response);
				}
				boolean isEnabled = (Boolean) enabled;
				// Disabled help desk: success with showHelpDesk false, so the layout is hidden and
				// the stored flag cleared.
				if (!isEnabled) {
					return new SuccessResult(false, 0);
				}
				HelpdeskConfig config = HelpdeskConfig.getInstance();
				// The configuration is fetched only when the shared HelpdeskConfig needs a reload
				// for this token; an answer applyConfig rejects is an invalid response.
				if (config.needsReload(accountToken)) {
					// Fetch the help desk configuration.
					publishStage(R.string.helpdesk_progress_stage_getconfig);
					client.setHeader("X-Parago", "parago.mobile.helpdesk.getHelpdeskConfig2");
					Object configData = client.call("parago.mobile.helpdesk.getHelpdeskConfig2",
							accountToken, deviceId);
					if (isCancelled()) {
						return null;
					}
					if (!config.applyConfig(accountToken, configData)) {
						return new ErrorResult(R.string.helpdesk_error_invalid_response);
					}
				}
				// Ticket counts are fetched only for a known user that the config allows; without
				// a user ID, or when not allowed, the result hides the help desk just like a
				// disabled one.
				if (userId != null && config.isUserAllowed(userId)) {
					// Fetch the number of new tickets.
					publishStage(R.string.helpdesk_progress_stage_ticketcount);
					HttpClientManager.applyRequestDefaults(client.getHttpPost(), false);
					client.setHeader("X-Parago", "parago.mobile.helpdesk.getTotalNewUserTickets2");
					Object count = client.call("parago.mobile.helpdesk.getTotalNewUserTickets2",
							accountToken, deviceId);
					if (isCancelled()) {
						return null;
					}
					if (!(count instanceof Integer)) {
						return new ErrorResult(R.string.helpdesk_error_invalid_response);
					}
					int ticketCount = (Integer) count;
					return new SuccessResult(isEnabled, ticketCount);
				}
				return new SuccessResult(false, 0);
			} catch (XMLRPCFault e) {
				// Server faults show their fault string as detail; transport errors below are
				// split into timeouts, judged by the cause, and other connection faults with the
				// exception message.
				return new ErrorResult(R.string.helpdesk_error_server_fault, e.getFaultString());
			} catch (XMLRPCException e) {
				// A cause of type cz.msebera.android.httpclient.conn.ConnectTimeoutException or SocketTimeoutException is reported as a timeout.
				// Anything else is a connection fault with the exception message.
				Throwable cause = e.getCause();
				if (cause != null
						&& (cause instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException || cause instanceof SocketTimeoutException)) {
					return new ErrorResult(R.string.helpdesk_error_timeout);
				} else {
					return new ErrorResult(
							R.string.helpdesk_error_connection_fault, e.getMessage());
				}
			} catch (Exception e) {
				// Unexpected exceptions become an unknown-error result whose detail is the message
				// ("null" when there is none), then " at " and every stack frame separated by
				// commas.
				StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
				StackTraceElement[] trace = e.getStackTrace();
				if (trace.length > 0) {
					sb.append(" at ");
					sb.append(trace[0].toString());
					for (int i = 1; i < trace.length; i++) {
						sb.append(", ");
						sb.append(trace[i].toString());
					}
				}
				return new ErrorResult(R.string.helpdesk_error_unknown, sb.toString());
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			// The dialog is dismissed first, so it never outlives the task whatever the result.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			AccountDetails details = detailsRef.get();
			if (result == null) {
				// Operation was cancelled.
				return;
			} else if (!result.ok) {
				// Errors need the screen to show a dialog; with the screen gone they are dropped.
				if (details == null) {
					return;
				}
				ExtraMessageDialog dialog = new ExtraMessageDialog(details);
				dialog.setTitleResource(R.string.helpdesk_error_title);
				// Parse the error.
				ErrorResult eresult;
				// A failed result that is not an ErrorResult is replaced by an empty one, which
				// leads to the generic unknown-error text.
				if (result instanceof ErrorResult) {
					eresult = (ErrorResult) result;
				} else {
					eresult = new ErrorResult();
				}
				// The ErrorResult constructors leave message null, so the resource ID is used,
				// with 0 mapped to the unknown-error text; the detail becomes the extra message.
				if (eresult.message != null) {
					dialog.setMessage(eresult.message);
				} else {
					int messageId = eresult.messageResId;
					if (messageId == 0) {
						messageId = R.string.helpdesk_error_unknown;
					}
					dialog.setMessageResource(messageId);
				}
				if (eresult.detail != null) {
					dialog.setExtraMessage(eresult.detail);
				}
				dialog.show();
			} else {
				if (result instanceof SuccessResult) {
					SuccessResult sresult = (SuccessResult) result;
					if (details != null) {
						// The account and cache record are read again, so the layout and badge
						// only change while the cache still belongs to this screen's account.
						SQLiteDatabase db = details.dbHelper
								.getWritableDatabase();
						try {
							Account account = null;
							if (details.accountToken != null) {
								account = Account.findByMobileToken(db,
										details.accountToken);
							}
							AppSettings appSettings;
							CacheInfo accountCache = SettingsDatabase
									.readCacheInfo(db);
							// Only update the screen if it still shows this
							// account.
							if (account != null
									&& account
											.matchesCredentials(accountCache)) {
								appSettings = AppSettings.getInstance(details);
								// The help desk is shown only under option 0 when the server said
								// so; the answer is stored with setCachedHelpdesk either way.
								if (appSettings.getHelpdeskOption() == 0
										&& sresult.showHelpDesk) {
									appSettings.setCachedHelpdesk(true);
									if (details.helpDeskLayout != null) {
										details.helpDeskLayout.setVisibility(View.VISIBLE);
									}
									if (details.newTicketsText != null) {
										// The badge shows the count only when positive, e.g. 4
										// shows "4"; 0 hides it.
										if (sresult.ticketCount > 0) {
											details.newTicketsText
													.setText(String
															.format(Locale
																	.getDefault(),
																	"%d",
																	sresult.ticketCount));
											details.newTicketsText
													.setVisibility(View.VISIBLE);
										} else {
											details.newTicketsText
													.setVisibility(View.GONE);
										}
									}
								} else {
									appSettings.setCachedHelpdesk(false);
									if (details.helpDeskLayout != null) {
										details.helpDeskLayout.setVisibility(View.GONE);
									}
									if (details.newTicketsText != null) {
										details.newTicketsText
												.setVisibility(View.GONE);
									}
								}
							}
						} finally {
							if (db != null) {
								db.close();
							}
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread; if the screen is already gone the task cancels itself before
			// doing any work.
			AccountDetails details = detailsRef.get();
			if (details == null) {
				// Activity is gone; no point in starting.
				cancel(true);
				return;
			}
			// Settings and the device description are read here so the background thread only uses
			// the copies in fields.
			AppSettings appSettings = AppSettings.getInstance(details);
			endpoint = appSettings.getBaseUrl();
			userId = appSettings.getUserId();
			deviceId = SettingsDatabase
					.getDeviceDescription(details.getContentResolver());
			// Show progress dialog.
			progressDialog = WaitDialog.showProgress(details, details
					.getString(R.string.helpdesk_progress_title), details
					.getString(R.string.helpdesk_progress_stage_start), true, // Indeterminate
					// progress.
					true, // allow cancellation
					new DialogInterface.OnCancelListener() {
						// Cancelling the progress dialog cancels the task unless it has already
						// finished.
						@Override
						public void onCancel(DialogInterface dialog) {
							if (HelpDeskCheckTask.this.getStatus() != AsyncTask.Status.FINISHED)  {
								HelpDeskCheckTask.this.cancel(true);
							}
						}
					});
		}

		static class Progress {
			/**
			 * Constructs a progress update specifying a progress message.
			 * 
			 * @param stageResId
			 *            Resource ID of message text.
			 */
			public Progress(int stageResId) {
			}
		}

		/**
		 * Base type for results.
		 */
		static class Result {
			/**
			 * onPostExecute checks ok before casting to ErrorResult or SuccessResult.
			 */
			public boolean ok;

			public Result(boolean ok) {
				this.ok = ok;
			}
		}

		/**
		 * Result type for failed operations.
		 */
		static class ErrorResult extends Result {
			/**
			 * Message resource (if any).
			 */
			public int messageResId;
			/**
			 * Message (if any).
			 */
			public String message = null;
			/**
			 * Optional error detail.
			 */
			public String detail;

			/**
			 * Constructs a failed result without a message.
			 */
			public ErrorResult() {
				// No message and no detail: onPostExecute shows the unknown-error text.
				super(false);
				messageResId = 0;
				detail = null;
			}

			/**
			 * Constructs a result with an error resource.
			 * 
			 * @param resId
			 *            ID of an error message.
			 */
			public ErrorResult(int resId) {
				super(false);
				messageResId = resId;
				detail = null;
			}

			/**
			 * Constructs a result with an error resource and detail.
			 * 
			 * @param resId
			 *            ID of an error message.
			 * @param detail
			 *            Error detail, or <b>null</b> of none.
			 */
			public ErrorResult(int resId, String detail) {
				// Used for server faults and unexpected exceptions, where the detail carries the
				// fault text or stack trace.
				super(false);
				messageResId = resId;
				this.detail = detail;
			}
		}

		/**
		 * Result for a successful operation.
		 */
		static class SuccessResult extends Result {
			public boolean showHelpDesk;
			public int ticketCount;

			/**
			 * showHelpDesk and ticketCount drive the layout and badge; false with 0 is used for
			 * every case where the help desk should be hidden.
			 */
			public SuccessResult(boolean showHelpdesk, int count) {
				super(true);
				showHelpDesk = showHelpdesk;
				ticketCount = count;
			}
		}
	}

	/**
	 * Background refresh, optionally preceded by a commit of local changes; doInBackground sets
	 * the order. It implements ProgressListener so helpers given this task, such as
	 * KbpEntry.updateParentLinks and Asset.updateParents, report through onProgress.
	 */
	private static class SyncTask extends AsyncTask<Void, SyncTask.Progress, SyncTask.Result> 
		implements ProgressListener {

		/**
		 * Current progress dialog.
		 */
		private WaitDialog progressDialog = null;
		/**
		 * Reference to Account Details screen.
		 */
		private WeakReference<AccountDetails> detailsRef = null;
		/**
		 * API endpoint URL.
		 */
		String hostUrl = null;
		/**
		 * URL template for knowledge item images.
		 */
		String imageUrlTemplate = null;
		/**
		 * True if the image URL template was fetched from the server.
		 */
		boolean imageUrlFetched = false;
		/**
		 * True if the system settings changed during this refresh.
		 */
		boolean settingsChanged = false;
		/**
		 * Account token.
		 */
		String accountToken = null;
		/**
		 * Name of current account.
		 */
		String accountName = null;
		/**
		 * True if commit (upstream) phase is running.
		 */
		boolean isCommit = false;
		/**
		 * Current device.
		 */
		String deviceId = null;
		/**
		 * Server hostname.
		 */
		String host = null;
		/**
		 * Path to device's Knowledge Tree file.
		 */
		String knowledgeTreeFile = null;
		/**
		 * Path to device's Metatag file.
		 */
		String metatagsFile = null;
		/**
		 * Path prefix to device's icons to download.
		 */
		String iconFilePrefix = null;
		/**
		 * Icons directory, ending in a slash.
		 */
		String iconDir = null;
		/**
		 * Display size used to request icons.
		 */
		DisplayMetrics displayMetrics = null;
		/**
		 * User e-mail address.
		 */
		String email = null;
		/**
		 * Database instance.
		 */
		SQLiteDatabase database = null;
		/**
		 * XML-RPC client.
		 */
		XMLRPCClient client = null;
		/**
		 * True if image thumbnails should be downloaded.
		 */
		boolean downloadImages = false;
		/**
		 * Progress state: the stage string, whether it belongs to a commit, and the last
		 * percentage sent. showStage clears the stage so percentages are suppressed; setStage sets
		 * it so onProgress updates follow.
		 */
		int progressStageResId = 0;
		boolean progressIsCommit = false;
		long progressValue = 0;

		/**
		 * Constructs a task for the specified account.
		 * 
		 * @param details
		 *            Context for executing and reporting.
		 * @param account
		 *            Account to synchronize.
		 * @param commit
		 *            True to commit local changes before refreshing.
		 */
		public SyncTask(AccountDetails details, Account account, boolean commit) {
			// Copies the token and name from the account so the task keeps no reference to it;
			// commit selects the upload phase before the refresh.
			detailsRef = new WeakReference<>(details);
			this.accountToken = account.mobileToken;
			this.accountName = account.accountName;
			this.isCommit = commit;
		}

		/**
		 * Synchronizes local asset changes with the server.
		 * 
		 * @return Error result; <b>null</b> on success.
		 */
		private Result syncAssets() throws XMLRPCException {
			// Every modified asset is read into a list of maps before any network call; the cursor
			// is closed even if a conversion throws.
			ArrayList<Map<String, Object>> assets = null;
			Cursor cursor = null;
			try {
				cursor = Asset.queryModified(database);
				if (cursor.getCount() > 0) {
					assets = new ArrayList<Map<String, Object>>(cursor
							.getCount());
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						assets.add(Asset.toMap(cursor, false));
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			SparseIntArray idMap = null;
			boolean commitActive = false;
			// Uploaded only when something changed; commitActive records that the commit stage
			// message is already shown.
			if (assets != null && !assets.isEmpty()) {
				showStage(R.string.accountcommit_progress_stage_asset, true);
				// Upload assets.
				commitActive = true;
				HttpClientManager.applyRequestDefaults(client.getHttpPost(),
						true);
				client.setHeader("X-Parago",
						"parago.mobile.assets.setAssets3");
				Object result = client
						.call("parago.mobile.assets.setAssets3", accountToken,
								deviceId, assets);
				// The answer is a list of [local ID, server ID] pairs for newly created assets;
				// entries of any other shape are ignored, and with none idMap stays null. For
				// example {{-3, 120}} maps local asset -3 to server asset 120.
				if (result instanceof Object[]) {
					Object[] objects = (Object[]) result;
					for (Object item : objects) {
						if (item instanceof Object[]) {
							Object[] pair = (Object[]) item;
							if (pair.length == 2 && pair[0] instanceof Integer
									&& pair[1] instanceof Integer) {
								// Map a local ID to the server ID.
								if (idMap == null) {
									// No ID mappings before.
									idMap = new SparseIntArray(objects.length);
								}
								idMap.put((Integer) pair[0], (Integer) pair[1]);
							}
						}
					}
				}
			}
			// Fix IDs to match those returned by the server, if possible.
			if (idMap != null) {
				// Repair IDs referenced by assets.
				Asset.remapAssetIds(database, idMap);
				AuditDao.remapAssetIds(database, idMap);
				// Image rows are fixed here directly: each negative local key with a positive
				// server ID rewrites asset_id on its images, all in one transaction. With the pair
				// above, images with asset_id -3 now point at 120.
				database.beginTransaction();
				try {
					// Repair assets referenced by images.
					ContentValues updateValues = new ContentValues();
					String[] selectionArgs = new String[1];
					for (int index = 0; index < idMap.size(); index++) {
						int assetId = idMap.keyAt(index);
						if (assetId < 0) {
							int remappedId = idMap.valueAt(index);
							if (remappedId > 0) {
								updateValues.put("asset_id", remappedId);
								selectionArgs[0] = Integer.toString(assetId);
								database.update("Images", updateValues,
										"asset_id = ?",
										selectionArgs);
							}
						}
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
			// Delete removed assets.
			ArrayList<Integer> deletedIds = Asset.getDeletedAssetIds(database);
			// Deletions are sent even when nothing was uploaded, showing the commit stage only if
			// the upload step did not.
			if (deletedIds != null && !deletedIds.isEmpty()) {
				if (!commitActive) {
					showStage(R.string.accountcommit_progress_stage_asset, true);
				}
				HttpClientManager.applyRequestDefaults(client.getHttpPost(),
						true);
				client.setHeader("X-Parago",
						"parago.mobile.assets.deleteAssets2");
				client
						.call("parago.mobile.assets.deleteAssets2", accountToken,
								deviceId, deletedIds);
			}
			// Clear modified flags.
			Asset.undeleteAll(database);
			// These calls run only after the server calls above returned without throwing; a
			// failed call leaves the local change state untouched for a later commit.
			Asset.clearModifiedFlags(database);
			Asset.purgeNegativeIds(database);
			AuditDao.deleteUnassigned(database);
			ImageItem.deleteInvalidAsset(database);
			// Delete local records of the remapped asset IDs.
			if (idMap != null && idMap.size() != 0) {
				// Local rows carrying the returned server IDs are deleted, e.g. asset 120 for the
				// pair above; the refresh that runs after the commit phase fetches assets from the
				// server again.
				Integer[] assetIds = new Integer[idMap.size()];
				for (int index = 0; index < idMap.size(); index++) {
					assetIds[index] = idMap.valueAt(index);
				}
				Asset.deleteByIds(database, assetIds);
			}
			return null;
		}

		/**
		 * Synchronizes local audits with the server.
		 * 
		 * @return Error result; <b>null</b> on success.
		 */
		private Result syncAudits() throws XMLRPCException {
			// loadAuditTree returns null when there is nothing to send; otherwise the whole tree
			// goes up in one call, and local audits are cleared only after it returns.
			List<Object> audits = AuditDao.loadAuditTree(database);
			if (audits == null) {
				return null;
			}
			showStage(R.string.accountcommit_progress_stage_audit, true);
			// Upload audits.
			HttpClientManager.applyRequestDefaults(client.getHttpPost(), true);
			client.setHeader("X-Parago", "parago.mobile.assets.audit3");
			client.call("parago.mobile.assets.audit3", accountToken, deviceId,
					audits);
			AuditDao.clearAll(database);
			return null;
		}

		/**
		 * Synchronizes local changes to uploaded images with the server.
		 * 
		 * @return Error result; <b>null</b> on success.
		 */
		private Result syncImages() throws XMLRPCException {
			Cursor cursor = null;
			try {
				// Inform server of deleted images.
				cursor = ImageItem.queryDeletedSynced(database);
				// Phase one: images deleted locally that were already synced. Each with a server
				// ID is deleted remotely; every row is then marked deleted locally, with or
				// without a server ID.
				long total = cursor.getCount();
				if (total != 0) {
					setStage(R.string.accountcommit_progress_stage_image_delete, true);
				}
				long progress = 0;
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					// Progress is reported before each item, so the last one shows (total - 1) of
					// total, e.g. item 4 of 5 shows 80%.
					onProgress(progress++, total);
					ImageItem image = new ImageItem(cursor);
					if (image.paragoId != null) {
						HttpClientManager.applyRequestDefaults(client.getHttpPost(),
								false);
						client.setHeader("X-Parago",
								"parago.mobile.images.delete3");
						client.call("parago.mobile.images.delete3", accountToken,
								deviceId, image.paragoId);
					}
					image.markDeleted(database);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Cancellation between the phases returns null; doInBackground then sees isCancelled
			// and returns its cancelled result.
			if (isCancelled()) {
				return null;
			}
			// Inform server of new images.
			try {
				// Phase two: new images. One upload URL is fetched for all of them, with
				// [hostname] and [token] replaced by the host and the account token.
				cursor = ImageItem.queryPendingNew(database);
				long total = cursor.getCount();
				if (total != 0) {
					setStage(R.string.accountcommit_progress_stage_image_new, true);
					HttpClientManager.applyRequestDefaults(client.getHttpPost(),
							false);
					client.setHeader("X-Parago",
							"parago.mobile.images.getUploadURL2");
					Object uploadResult = client
							.call("parago.mobile.images.getUploadURL2");
					// Errors in this method use isCommit true, so onPostExecute shows the commit
					// error title.
					if (!(uploadResult instanceof String)) {
						return new Result(true,
								R.string.accountcommit_error_invalid_response,
								"Unable to get image upload URL");
					}
					String uploadUrl = ((String) uploadResult).replace(
							"[hostname]", host).replace("[token]", accountToken);
					long progress = 0;
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						if (isCancelled()) {
							return null;
						}
						onProgress(progress++, total);
						ImageItem image = new ImageItem(cursor);
						// Each image with a full-size file and a MIME type is posted as a
						// multipart form: text fields as UTF-8 plain text plus the file under its
						// own MIME type. Images lacking either are not posted but are still marked
						// uploaded.
						if (image.fileFull != null && image.mimeTypeFull != null) {
							cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase post = new cz.msebera.android.httpclient.client.methods.HttpPost(uploadUrl);
							cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder builder = cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder.create();
							try {
								cz.msebera.android.httpclient.entity.ContentType plain = cz.msebera.android.httpclient.entity.ContentType
										.create("text/plain", "UTF-8");
								builder.addPart(
										"device_id",
										new cz.msebera.android.httpclient.entity.mime.content.StringBody(deviceId, plain));
								builder
										.addPart("asset_id",
												new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(image.assetId),
														plain));
								builder.addPart("caption",
										new cz.msebera.android.httpclient.entity.mime.content.StringBody(image.caption, plain));
								builder.addPart("mimetype", new cz.msebera.android.httpclient.entity.mime.content.StringBody(
										image.mimeTypeFull, plain));
								builder.addPart("email",
										new cz.msebera.android.httpclient.entity.mime.content.StringBody(email, plain));
								builder.addPart("maxsize",
										new cz.msebera.android.httpclient.entity.mime.content.StringBody(Integer.toString(image.imageSize), plain));
								cz.msebera.android.httpclient.entity.ContentType binary = cz.msebera.android.httpclient.entity.ContentType
										.create(image.mimeTypeFull);
								builder.addPart("image",
										new cz.msebera.android.httpclient.entity.mime.content.FileBody(image.fileFull, binary));
								post.setEntity(builder.build());
								cz.msebera.android.httpclient.client.methods.CloseableHttpResponse response = client
										.getHttpClient().execute(
												post,
												client.getHttpContext());
								cz.msebera.android.httpclient.StatusLine responseStatus = response.getStatusLine();
								// Only status 200 counts; any other status ends the whole phase
								// with an upload error quoting the status and reason, e.g.
								// "Response is 413 Request Entity Too Large". Images marked before
								// it stay marked.
								if (responseStatus == null
										|| responseStatus.getStatusCode() != 200) {
									response.close();
									return new Result(
											true,
											R.string.accountcommit_error_upload_image,
											"Response is "
													+ response.getStatusLine().getStatusCode()
													+ " "
													+ response.getStatusLine().getReasonPhrase());
								}
								response.close();
							} catch (IOException e) {
								return new Result(
										true,
										R.string.accountcommit_error_upload_image,
										e.getMessage());
							}
						}
						// Marked right after its own upload, so a failure later in the loop leaves
						// earlier images recorded as uploaded.
						image.markUploaded(database);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Reached only when both phases finished without an early return.
			ImageItem.clearDeleted(database);
			return null;
		}

		/**
		 * Synchronizes asset icons with the server.
		 * 
		 * @param isNew
		 *            True when the knowledge tree was just refreshed.
		 * @return Error result; <b>null</b> on success.
		 */
		private Result syncIcons(boolean isNew) throws XMLRPCException {
			// Asks for an icon endpoint for the display's pixel width and height; the answer is
			// turned into text with toString.
			HttpClientManager.applyRequestDefaults(client.getHttpPost(), false);
			client.setHeader("X-Parago",
					"parago.mobile.knowledgetree.getIconEndpoint");
			String iconsEndpoint = client
					.call("parago.mobile.knowledgetree.getIconEndpoint",
							displayMetrics.widthPixels,
							displayMetrics.heightPixels).toString();
			CacheInfo cacheInfo = SettingsDatabase.readCacheInfo(database);
			String iconsFile;
			// The local ZIP name carries the cached tree version, e.g. version 42 gives
			// "42.all.png.zip"; without a cached token it is "all.png.zip". A new tree version
			// therefore finds no file and downloads again, while the server path always ends in
			// all.png.zip.
			if (cacheInfo.hasToken()) {
				iconsFile = cacheInfo.ktVersion + ".all.png.zip";
			} else {
				iconsFile = "all.png.zip";
			}
			File pngZip = new File(iconDir + iconsFile);
			if (!pngZip.exists()) {
				// Zip doesn't exist - download from server.
				cz.msebera.android.httpclient.client.methods.HttpGet httpGet = null;
				cz.msebera.android.httpclient.HttpResponse response = null;
				InputStream in = null;
				OutputStream out = null;
				try {
					Log.d("download", "begin downloading -- file not exists");

					URI uri = new URI(this.host + "/" + iconsEndpoint
							+ "all.png.zip");
					httpGet = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);
					response = client.getHttpClient().execute(httpGet,
							client.getHttpContext());
					int responseCode = response.getStatusLine().getStatusCode();
					// Saved only with a 2xx status and a ZIP or octet-stream content type; the
					// archive is written to disk completely, then unpacked.
					if (responseCode >= 200 && responseCode <= 299) {
						cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();
						if (entity != null
								&& (entity.getContentType().getValue()
										.equals("application/zip") || entity
										.getContentType().getValue()
										.equals("application/octet-stream"))) {
							in = entity.getContent();
							pngZip.createNewFile();
							out = new FileOutputStream(pngZip);
							byte[] buffer = new byte[8192];
							int length = 0;
							while ((length = in.read(buffer)) > 0) {
								out.write(buffer, 0, length);
							}
							// A failed unpack deletes the archive so the next sync downloads it
							// again; a successful one keeps it so later syncs with the same
							// version skip the download.
							if (unzipIcons(iconDir, iconsFile, ".png")) {
								Log.d("unzip", "success");
							} else {
								Log.d("unzip", "fail");
								pngZip.delete();
							}
						}
					}
				} catch (Exception e) {
					// Any failure aborts the request and is otherwise ignored; the per-icon
					// download below then fetches whatever is still missing.
					if (httpGet != null) {
						httpGet.abort();
					}
				} finally {
					try {
						if (out != null) {
							out.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
					}
					cz.msebera.android.httpclient.client.utils.HttpClientUtils.closeQuietly(response);
				}
			}
			Cursor cursor = null;
			byte[] buffer = null;
			try {
				// KBPList rows still flagged without an icon; none means every icon is present and
				// nothing more is done.
				cursor = database.query("KBPList", new String[] {
						"_id", "kbpuuid" },
						"have_icon = 0", null, null, null, null);
				int count = cursor.getCount();
				boolean allHaveIcons = (count == 0);
				if (allHaveIcons) {
					return null;
				} else {
					// Download missing icons.
					setStage(
							R.string.accountrefresh_progress_stage_icons_percent,
							false);
				}
				ContentValues values = new ContentValues();
				values.put("have_icon", 1);
				// Track IDs for KbpList records with updated icons.
				ArrayList<String> updatedList = new ArrayList<>();
				int kbpuuid;
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					if (isCancelled()) {
						return null;
					}
					onProgress(cursor.getPosition(), cursor.getCount());
					try {
						// Column 1 is kbpuuid, read as an integer and used for both the file and
						// the server path, e.g. 57 gives icon_57.png locally and 57.png on the
						// icon endpoint.
						kbpuuid = cursor.getInt(1);
						String iconName = kbpuuid + ".png";
						File iconFile = new File(iconFilePrefix + iconName);
						// A file unpacked from the ZIP or left by an earlier run counts as present
						// when non-empty, so no request is made; an empty file is fetched again.
						boolean iconExists = iconFile.exists() && iconFile
								.length() != 0;
						if (!iconExists) {
							if (buffer == null) {
								buffer = new byte[8192];
							}
							cz.msebera.android.httpclient.client.methods.HttpGet httpGet = null;
							cz.msebera.android.httpclient.client.methods.CloseableHttpResponse response = null;
							InputStream in = null;
							OutputStream out = null;
							try {
								URI uri = new URI(this.host + "/" + iconsEndpoint
										+ kbpuuid + ".png");
								httpGet = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);
								response = client.getHttpClient().execute(
										httpGet, client.getHttpContext());
								int responseCode = response.getStatusLine().getStatusCode();
								// Only a 2xx answer typed image/png is saved; anything else leaves
								// iconExists false, so the row keeps its flag and is tried again
								// on the next sync.
								if (responseCode >= 200 && responseCode <= 299) {
									cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();
									if (entity != null
											&& entity.getContentType().getValue()
													.equals("image/png")) {
										in = entity.getContent();
										iconFile.createNewFile();
										out = new FileOutputStream(iconFile);
										int length = 0;
										while ((length = in.read(buffer)) > 0) {
											out.write(buffer, 0, length);
										}
										iconExists = true;
									}
								}
							} catch (Exception e) {
								if (httpGet != null) {
									httpGet.abort();
								}
								// A partly written icon would count as present on the next sync.
								iconFile.delete();
							} finally {
								if (out != null) {
									out.close();
								}
								if (in != null) {
									in.close();
								}
								if (response != null) {
									response.close();
								}
							}
						}
						if (iconExists) {
							updatedList.add(Integer.toString(kbpuuid));
						}
					} catch (IOException ex) {
						// A close failure for one icon is logged and the loop moves on; that icon
						// is not added to the list, so its flag stays unset.
						Log.d("ImageManager", "Error: " + ex.getMessage());
					}
				}
				// Update the hasIcon flag of records of KbpList.
				if (updatedList.size() > 0) {
					// All flags are set in one update, e.g. uuids 5 and 9 give the condition
					// kbpuuid IN(5,9); the list holds only integers formatted here.
					String condition = "kbpuuid IN("
							+ TextUtils.join(",", updatedList) + ")";
					database.update("KBPList", values, condition, null);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return null;
		}

		/**
		 * Gets the Knowledge Tree description.
		 * 
		 * @return Error result; <b>null</b> on success.
		 * @throws IOException
		 * @throws URISyntaxException
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 */
		private Result syncKnowledgeTree() throws IOException,
				URISyntaxException, ParserConfigurationException, SAXException,
				XMLRPCException {
			// Shows a plain download stage, then checks the screen is still there before touching
			// any table.
			showStage(
					R.string.accountrefresh_progress_stage_knowledgetree_download,
					false);
			// Check for context to continue.
			AccountDetails details = detailsRef.get();
			if (details == null) {
				return new Result(false, R.string.accountrefresh_abort);
			}
			// The whole reload is one transaction: old tree tables are cleared first, and any
			// error return or exception before setTransactionSuccessful rolls the clearing back,
			// keeping the previous tree.
			database.beginTransaction();
			try {
				// Drop old data.
				KbpEntry.clearAll(database);
				CategoryDao.clearAll(database);
				GroupsTable.clearGroups(database);
				SelectionGroupTable.clearAll(database);
				HttpClientManager.applyRequestDefaults(client.getHttpPost(),
						false);
				client.setHeader(
						"X-Parago",
						"parago.mobile.knowledgetree.getXMLEndpoint2");
				// The endpoint method is called with argument 2 and returns a path that is
				// appended to the host.
				String ktEndpoint = (String) client
						.call("parago.mobile.knowledgetree.getXMLEndpoint2", 2);
				cz.msebera.android.httpclient.client.methods.HttpGet httpGet = null;
				cz.msebera.android.httpclient.client.methods.CloseableHttpResponse response = null;
				InputStream in = null;
				OutputStream out = null;
				try {
					URI uri = new URI(this.host + "/" + ktEndpoint);
					httpGet = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);
					response = client.getHttpClient().execute(httpGet,
							client.getHttpContext());
					// The request completed; it is only aborted when it fails.
					httpGet = null;
					// Only 2xx responses whose content type ends in /xml, e.g. text/xml or
					// application/xml, are accepted; anything else is a bad-tree error.
					int responseCode = response.getStatusLine().getStatusCode();
					if (responseCode >= 200 && responseCode <= 299) {
						cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();
						if (entity != null
								&& entity.getContentType().getValue().endsWith("/xml")) {
							// Write the contents of the response to a local
							// file.
							in = entity.getContent();
						} else {
							return new Result(false,
									R.string.accountrefresh_error_knowtree_bad);
						}
					} else {
						return new Result(false,
								R.string.accountrefresh_error_knowtree_bad);
					}
					// The tree is saved to a file, replacing any old copy, and parsed from there;
					// a file that cannot be deleted or created gives a storage error.
					File ktFile = new File(knowledgeTreeFile);
					if (ktFile.exists()) {
						if (!ktFile.delete()) {
							return new Result(false,
									R.string.accountrefresh_error_knowtree_nostore);
						}
					}
					if (!ktFile.createNewFile()) {
						return new Result(false,
								R.string.accountrefresh_error_knowtree_nostore);
					}
					out = new FileOutputStream(ktFile);
					byte[] buffer = new byte[8192];
					int length = 0;
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					// Streams are closed and nulled as soon as the copy ends, so the finally block
					// only cleans up after an early return or an exception.
					out.close();
					out = null;
					if (in != null) {
						in.close();
						in = null;
					}
					if (response != null) {
						response.close();
						response = null;
					}
				} finally {
					if (httpGet != null) {
						httpGet.abort();
					}
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
					if (response != null) {
						response.close();
					}
				}
				showStage(
						R.string.accountrefresh_progress_stage_knowledgetree_parse,
						false);
				// Parse XML contents.
				File ktFile = new File(knowledgeTreeFile);
				// Entity references are left unexpanded, and the tree is parsed from the saved
				// file into a DOM.
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(ktFile);
				document.getDocumentElement().normalize();
				ContentValues values = new ContentValues();
				// Values for SelectionGroup_ranges table.
				ContentValues rangeValues = new ContentValues();
				Element root = document.getDocumentElement();
				// Process top-level nodes.
				long totalCount = root.getChildNodes().getLength();
				// Top-level children include text nodes between elements; progress caps the walk
				// at as many siblings as the root had.
				long progress = 0;
				Node next;
				long childCount;
				long childProgress;
				Node current = root.getFirstChild();
				while (current != null && progress < totalCount) {
					++progress;
					if (current.getNodeType() != Node.ELEMENT_NODE) {
						current = current.getNextSibling();
						continue;
					}
					int typeId;
					// Section names are matched case-insensitively after Locale.US lowercasing;
					// unknown sections get -1 and fall through the second switch untouched.
					String nodeName = current.getNodeName().toLowerCase(
							Locale.US);
					switch (nodeName) {
					case "selectiongroups":
						typeId = 1;
						break;
					case "groups":
						typeId = 2;
						break;
					case "kbplist":
						typeId = 0;
						break;
					case "categories":
						typeId = 3;
						break;
					default:
						// Ignore
						typeId = -1;
						break;
					}
					switch (typeId) {
					case 0:
						// KbpEntry nodes.
						values.clear();
						Element element;
						// Each kbp element becomes one KBPList row; values is reused, so every row
						// overwrites the same keys. Numeric attributes are parsed base 10, and a
						// missing one gives an empty string that throws NumberFormatException,
						// failing the sync and rolling back.
						childCount = current.getChildNodes().getLength();
						setStage(
								R.string.accountrefresh_progress_stage_knowledgetree_kbplist,
								false);
						for (childProgress = 0, next = current.getFirstChild(); next != null
								&& childProgress < childCount; childProgress++, next = next
								.getNextSibling()) {
							onProgress(childProgress, childCount);
							if (next.getNodeType() != Node.ELEMENT_NODE
									|| !((Element) next).getNodeName()
											.toLowerCase(Locale.US)
											.equals("kbp")) {
								continue;
							}
							element = (Element) next;
							values.put("kbpuuid", Integer
									.parseInt(element.getAttribute("kbpuuid"),
											10));
							String kbp = element.getAttribute("kbp");
							values.put("kbp", kbp);
							// depth comes from KbpEntry.countDots on the kbp string.
							int kbpDepth = KbpEntry.countDots(kbp);
							values.put("depth", kbpDepth);
							values.put("start", Integer
									.parseInt(element.getAttribute("start"),
											10));
							values.put("end", Integer
									.parseInt(element.getAttribute("end"), 10));
							values.put("isLeaf",
									Integer.parseInt(
											element.getAttribute("isleaf"), 10) != 0 ? 1
											: 0);
							values.put("label", element
									.getAttribute("label"));
							values.put(
									"selectionGroup",
									element
											.hasAttribute("selectiongroup") ? Integer
											.parseInt(element
													.getAttribute("selectiongroup"),
													10)
											: 0);
							// flags is a bit set mapped to columns: 1 isInvisible, 4 isRequired,
							// 0x100 isPaTestable, 0x200 isAddEditBlocked, 0x400 isAuditBlocked,
							// 0x800 isAuditUnlikely; a missing attribute means 0. For example
							// 0x205 sets isInvisible, isRequired and isAddEditBlocked.
							int flags = 0;
							if (element.hasAttribute("flags")) {
								flags = Integer.parseInt(element
										.getAttribute("flags"), 10);
							}
							boolean isRequiredFlag = (flags & 4) != 0;
							values.put("isRequired",
									isRequiredFlag ? 1 : 0);
							values.put("isInvisible",
									(flags & 1) != 0 ? 1
											: 0);
							values.put("isAddEditBlocked",
									(flags & 0x200) != 0 ? 1
											: 0);
							values
									.put("isAuditBlocked",
											(flags & 0x400) != 0 ? 1
													: 0);
							values.put("isPaTestable",
									(flags & 0x100) != 0 ? 1
											: 0);
							values.put("isRequired",
									isRequiredFlag ? 1 : 0);
							values
									.put("isAuditUnlikely",
											(flags & 0x800) != 0 ? 1
													: 0);
							// Bad data throws and rolls back the transaction.
							database
									.insertOrThrow("KBPList", null,
											values);
						}
						break;
					case 1:
						// SelectionGroups nodes.
						values.clear();
						rangeValues.clear();
						// Each group or selectiongroup element gives one SelectionGroup_Start row
						// linking its id to its start location, then one SelectionGroup_Ranges row
						// per range child with its start and end.
						childCount = current.getChildNodes().getLength();
						setStage(
								R.string.accountrefresh_progress_stage_knowledgetree_selectiongroups,
								false);
						for (childProgress = 0, next = current.getFirstChild(); next != null
								&& childProgress < childCount; childProgress++, next = next
								.getNextSibling()) {
							onProgress(childProgress, childCount);
							if (next.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							nodeName = next.getNodeName()
									.toLowerCase(Locale.US);
							if (!nodeName.equals("group")
									&& !nodeName
											.equals("selectiongroup")) {
								continue;
							}
							// selection_group start location.
							element = (Element) next;
							int selectionGroupId = Integer.parseInt(element
									.getAttribute("id"), 10);
							values.put("selection_group",
									selectionGroupId);
							values.put("kbpuuid", Integer
									.parseInt(element
											.getAttribute("startlocation"), 10));
							database
									.insertOrThrow(
											"SelectionGroup_Start",
											null, values);
							// Ranges.
							rangeValues.put("selection_group",
									selectionGroupId);
							long rangeCount = next.getChildNodes()
									.getLength();
							long rangeProgress = 0;
							for (Node child = next.getFirstChild(); child != null
									&& rangeProgress < rangeCount; child = child
									.getNextSibling(), rangeProgress++) {
								if (child.getNodeType() != Node.ELEMENT_NODE) {
									continue;
								}
								if (child.getNodeName().toLowerCase(Locale.US)
										.equals("range")) {
									// Jump ranges.
									element = (Element) child;
									rangeValues.put("start",
											Integer.parseInt(element
													.getAttribute("start"), 10));
									rangeValues.put("end",
											Integer.parseInt(element
													.getAttribute("end"), 10));
									database
											.insertOrThrow(
													"SelectionGroup_Ranges",
													null, rangeValues);
								}
							}
						}
						break;
					case 2:
						// Groups nodes.
						values.clear();
						childCount = current.getChildNodes().getLength();
						setStage(
								R.string.accountrefresh_progress_stage_knowledgetree_groups,
								false);
						for (childProgress = 0, next = current.getFirstChild(); next != null
								&& childProgress < childCount; childProgress++, next = next
								.getNextSibling()) {
							onProgress(childProgress, childCount);
							if (next.getNodeType() != Node.ELEMENT_NODE
									|| !next.getNodeName()
											.toLowerCase(Locale.US).equals(
													"group")) {
								continue;
							}
							element = (Element) next;
							// The category comes from parent_id, replaced by category_id when both
							// exist; 0, or neither attribute, skips the element.
							int categoryId = 0;
							if (element
									.hasAttribute("parent_id")) {
								categoryId = Integer
										.parseInt(
												element
														.getAttribute("parent_id"),
												10);
							}
							if (element.hasAttribute("category_id")) {
								categoryId = Integer.parseInt(element
										.getAttribute("category_id"), 10);
							}
							if (categoryId == 0) {
								continue;
							}
							values.put("category_id", categoryId);
							// children is a comma list, e.g. "3, 7,,9" inserts Groups rows for
							// selection groups 3, 7 and 9 with blank pieces skipped. Without
							// children a single group_id is used; with neither, nothing is
							// inserted.
							if (element
									.hasAttribute("children")) {
								// Multiple selection groups.
								String[] ranges = element.getAttribute(
										"children").split(",");
								for (String range : ranges) {
									String number = range.trim();
									if (number.length() == 0) {
										continue;
									}
									values.put(
											"selection_group",
											Integer.parseInt(number, 10));
									database.insertOrThrow(
											"Groups", null, values);
								}
							} else if (element
									.hasAttribute("group_id")) {
								values
										.put(
												"selection_group",
												Integer
														.parseInt(
																element
																		.getAttribute("group_id"),
																10));
								database.insertOrThrow("Groups",
										null, values);
							}
						}
						break;
					case 3:
						// Categories nodes.
						values.clear();
						childCount = current.getChildNodes().getLength();
						setStage(
								R.string.accountrefresh_progress_stage_knowledgetree_categories,
								false);
						for (childProgress = 0, next = current.getFirstChild(); next != null
								&& childProgress < childCount; childProgress++, next = next
								.getNextSibling()) {
							onProgress(childProgress, childCount);
							if (next.getNodeType() != Node.ELEMENT_NODE
									|| !next.getNodeName()
											.toLowerCase(Locale.US).equals(
													"category")) {
								continue;
							}
							element = (Element) next;
							// Each category element links a category_id to a child_id, stored as
							// kbpuuid in the Category table.
							values.put("category_id", Integer.parseInt(
									element.getAttribute("category_id"), 10));
							values.put("kbpuuid", Integer.parseInt(
									element.getAttribute("child_id"), 10));
							database.insertOrThrow("Category", null,
									values);
						}
						break;
					}
					current = current.getNextSibling();
				}
				// Compute missing KbpList item fields.
				setStage(
						R.string.accountrefresh_progress_stage_knowledgetree_computeparents,
						false);
				// Parent links are derived only after every row exists, reporting progress through
				// this task.
				KbpEntry.updateParentLinks(database, this);
				// Save knowledge tree version to database under the current
				// account's cache record.
				int ktVersion = 0;
				// The version comes from the root's ktversion attribute, or from a separate server
				// call when the attribute is absent.
				if (root.hasAttribute("ktversion")) {
					ktVersion = Integer.parseInt(root
							.getAttribute("ktversion"), 10);
					SettingsDatabase.setKtVersion(database, ktVersion);
				} else {
					HttpClientManager.applyRequestDefaults(
							client.getHttpPost(), false);
					client.setHeader("X-Parago",
							"parago.mobile.knowledgetree.getVersion");
					ktVersion = (Integer) client
							.call("parago.mobile.knowledgetree.getVersion");
					SettingsDatabase.setKtVersion(database, ktVersion);
				}
				// The stored metatag version is reset to 0, so the check in doInBackground reloads
				// metatags unless the server's metatag version is also 0.
				SettingsDatabase.setMetaTagVersion(database, 0);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			return null;
		}

		/**
		 * Gets metatag data.
		 * 
		 * @return Error result; <b>null</b> on success.
		 * @throws IOException
		 *             HTTP communication problem occurred.
		 * @throws URISyntaxException
		 *             URL was invalid.
		 * @throws ParserConfigurationException
		 *             XML parse failed.
		 * @throws SAXException
		 *             XML parse failed.
		 */
		private Result syncMetatags(int version) throws IOException,
				URISyntaxException, ParserConfigurationException, SAXException,
				XMLRPCException {
			showStage(
					R.string.accountrefresh_progress_stage_metatags_download,
					false);
			// The file is downloaded before any transaction begins, so a failed download returns
			// without touching the stored metatags.
			HttpClientManager.applyRequestDefaults(client.getHttpPost(),false);
			client.setHeader("X-Parago",
					"parago.mobile.knowledgetree.getMetatagEndpoint");
			String mtEndpoint = (String) client
					.call("parago.mobile.knowledgetree.getMetatagEndpoint");
			cz.msebera.android.httpclient.client.methods.HttpGet httpGet = null;
			cz.msebera.android.httpclient.client.methods.CloseableHttpResponse response = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				URI uri = new URI(this.host + "/" + mtEndpoint);
				httpGet = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);
				response = client.getHttpClient().execute(httpGet, client.getHttpContext());
				// The request completed; it is only aborted when it fails.
				httpGet = null;
				int responseCode = response.getStatusLine().getStatusCode();
				if (responseCode >= 200 && responseCode <= 299) {
					cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();
					if (entity != null && entity.getContentType().getValue().endsWith("/xml")) {
						// Write contents to a local file.
						in = entity.getContent();
					} else {
						return new Result(false,
								R.string.accountrefresh_error_knowtree_bad);
					}
				} else {
					return new Result(false,
							R.string.accountrefresh_error_knowtree_bad);
				}
				// Same replace-then-write handling as the tree file, with the same storage error
				// when the file cannot be deleted or created.
				File metatagFile = new File(metatagsFile);
				if (metatagFile.exists()) {
					if (!metatagFile.delete()) {
						return new Result(false,
								R.string.accountrefresh_error_knowtree_nostore);
					}
				}
				if (!metatagFile.createNewFile()) {
					return new Result(false,
							R.string.accountrefresh_error_knowtree_nostore);
				}
				out = new FileOutputStream(metatagFile);
				byte[] buffer = new byte[8192];
				int length = 0;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				// Close the file before parsing it.
				out.close();
				out = null;
				if (in != null) {
					in.close();
					in = null;
				}
				if (response != null) {
					response.close();
					response = null;
				}
			} finally {
				if (httpGet != null) {
					httpGet.abort();
				}
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (response != null) {
					response.close();
				}
			}
			showStage(R.string.accountrefresh_progress_stage_metatags_parse,
					false);
			// Old metatags are cleared and new ones inserted in one transaction; the new version
			// is stored only if parsing finishes, otherwise everything rolls back.
			database.beginTransaction();
			try {
				MetaTagTable.clearMetaTags(database);
				// Read metatag file.
				File metatagFile = new File(metatagsFile);
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(metatagFile);
				ContentValues values = new ContentValues();
				Element root = document.getDocumentElement();
				// Process top-level nodes.
				long totalCount = root.getChildNodes().getLength();
				long progress = 0;
				Node next;
				Node current = root.getFirstChild();
				while (current != null && progress < totalCount) {
					++progress;
					if (current.getNodeType() == Node.ELEMENT_NODE
							&& current.getNodeName().toLowerCase(Locale.US).equals(
									"metatags")) {
						// MetaTags nodes
						Element element;
						long childCount = current.getChildNodes().getLength();
						long childProgress;
						setStage(
								R.string.accountrefresh_progress_stage_metatags_store,
								false);
						for (childProgress = 0, next = current.getFirstChild(); next != null
								&& childProgress < childCount; childProgress++, next = next
								.getNextSibling()) {
							onProgress(childProgress, childCount);
							if (next.getNodeType() != Node.ELEMENT_NODE
									|| !next.getNodeName().toLowerCase(
											Locale.US).equals(
											"metatag")) {
								continue;
							}
							element = (Element) next;
							// Each metatag element with a non-blank tag adds one MetaTag row per
							// kbp child, pairing the tag with that child's kbpuuid; blank UUIDs
							// are skipped and unparseable ones ignored. For example tag "Laptop"
							// with kbpuuids 5 and 9 adds two rows.
							String tagName = element.getAttribute("tag").trim();
							if (tagName.isEmpty()) {
								continue;
							}
							values.put("tag_name", tagName);
							long kbpCount = next.getChildNodes().getLength();
							long kbpProgress = 0;
							Node child = next.getFirstChild();
							while (child != null && kbpProgress < kbpCount) {
								++kbpProgress;
								if (child.getNodeType() == Node.ELEMENT_NODE) {
									if (child.getNodeName()
											.toLowerCase(Locale.US).equals("kbp")) {
										// Metatag KBP list.
										Element elemKbp = (Element) child;
										String uuid = elemKbp.getAttribute(
												"kbpuuid").trim();
										if (!uuid.isEmpty()) {
											try {
												values
														.put(
																"kbpuuid",
																Integer
																		.parseInt(elemKbp
																				.getAttribute("kbpuuid")));
												// Add tag information to Meta Tag
												// table.
												database
														.insertOrThrow(
																"MetaTag",
																null, values);
											} catch (NumberFormatException ex) {
												// Entries with an invalid UUID
												// are skipped.
											}
										}
									}
								}
								// Stepping stops once as many children as were counted have been
								// visited.
								if (kbpProgress < kbpCount) {
									child = child.getNextSibling();
								} else {
									child = null;
								}
							}
						}
					}
					current = current.getNextSibling();
				}
				SettingsDatabase.setMetaTagVersion(database, version);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			return null;
		}

		/**
		 * Determines if the knowledge tree version of the cached account
		 * differs from the one stored in the database.
		 * 
		 * @return <b>true</b> if the cached account has a different knowledge
		 *         tree version than what is in the device's
		 *         database.&nbsp;&nbsp;<b>false</b> if not, or if there is no
		 *         current cached account.
		 */
		private boolean hasTreeVersionChanged() {
			// Called after syncAccount has written the server's latest tree version into the cache
			// record; a mismatch with the version stored by syncKnowledgeTree triggers a tree
			// reload.
			CacheInfo cacheInfo = SettingsDatabase.readCacheInfo(database);
			boolean hasToken = cacheInfo.hasToken();
			if (!hasToken) {
				return false;
			}
			int ktVersion = SettingsDatabase.getKtVersion(database);
			return ktVersion != cacheInfo.ktVersion;
		}

		/**
		 * Checks for updates to metatag data.
		 * 
		 * @return <b>true</b> if the local metatag data is not current.
		 */
		private boolean isMetatagVersionStale(int metatagVersion) {
			// Any difference counts as stale, whether the stored version is older or newer.
			return SettingsDatabase.getMetaTagVersion(database) != metatagVersion;
		}

		/**
		 * Synchronizes information about the current account.
		 * 
		 * @return Error result; <b>null</b> on success.
		 * @throws XMLRPCException
		 *             Server fault triggers exceptions.
		 */
		private Result syncAccount() throws XMLRPCException {
			// Shows the account download stage, then checks the screen is still there, since
			// settings are read through it.
			showStage(R.string.accountrefresh_progress_stage_account_download,
					false);
			// Check for context to continue.
			AccountDetails details = detailsRef.get();
			if (details == null) {
				return new Result(false, R.string.accountrefresh_abort);
			}
			CacheInfo cacheInfo = SettingsDatabase.readCacheInfo(database);
			// Everything up to setTransactionSuccessful is one transaction: an error return or
			// cancellation rolls back every change, including the deletion of all assets in the
			// full case.
			database.beginTransaction();
			try {
				// These field names are always requested. Names from Asset.specialKeys are
				// added only when enabled in settings.
				Set<String> selectedVarMetas = new HashSet<>();
				// List of names the server may supply.
				selectedVarMetas.add("Name");
				selectedVarMetas.add("Product");
				selectedVarMetas.add("Manufacturer");
				selectedVarMetas.add("Asset ID");
				selectedVarMetas.add("Serial No");
				selectedVarMetas.add("Cost");
				selectedVarMetas.add("Purchase Date");
				selectedVarMetas.add("Last Audit Date");
				selectedVarMetas.add("Notes");
				selectedVarMetas.add("Icon");
				// Besides the fixed names, each Asset.specialKeys entry is requested only when the
				// settings hold it; the set keeps each name once.
				for (String name : Asset.specialKeys) {
					AppSettings appSettings = AppSettings
							.getInstance(details);
					if (appSettings.hasSetting(name)) {
						// Field is enabled in settings.
						selectedVarMetas.add(name);
					}
				}
				// Synchronize if data is currently loaded and is for the
				// specified account.
				boolean synchronizing = cacheInfo.hasToken()
						&& cacheInfo.token.equals(accountToken)
						&& cacheInfo.version != 0;
				// Incremental only when the cache holds this same account at a non-zero version,
				// its database version matches the open database, and syncSystemData changed no
				// settings; otherwise version 0 asks for the whole account. E.g. cached version 57
				// requests the changes after 57.
				int accountVersion = 0;
				if (!settingsChanged && synchronizing
						&& cacheInfo.dbVersion == database.getVersion()) {
					// Ask the server for the versions after the current
					// cached version.
					accountVersion = cacheInfo.version;
				}
				// Request account data from the server.
				HttpClientManager.applyRequestDefaults(client.getHttpPost(), true);
				client.setHeader("X-Parago",
						"parago.mobile.assets.getAssets5");
				Object result = client.call("parago.mobile.assets.getAssets5",
						accountToken, deviceId, accountVersion, selectedVarMetas
								.toArray(new String[0]), 0);
				// The answer must be a map with integer version_old, version_new and ktversion;
				// anything else is an invalid response.
				if (!(result instanceof Map)) {
					return new Result(false,
							R.string.accountrefresh_error_invalid_response);
				}
				if (isCancelled()) {
					return null;
				}
				Map<?, ?> map = (Map<?, ?>) result;
				// Get meta information.
				Object temp = map.get("version_old");
				if (!(temp instanceof Integer)) {
					return new Result(false,
							R.string.accountrefresh_error_invalid_response);
				}
				// The version of the update, which is normally the same as
				// the requested version.
				// Zero means the entire account has been sent.
				int updateVersion = (Integer) temp;
				temp = map.get("version_new");
				if (!(temp instanceof Integer)) {
					return new Result(false,
							R.string.accountrefresh_error_invalid_response);
				}
				// The server's most recent version of the account data.
				int foundVersion = (Integer) temp;
				temp = map.get("ktversion");
				if (!(temp instanceof Integer)) {
					return new Result(false,
							R.string.accountrefresh_error_invalid_response);
				}
				// The server's most recent version of the knowledge tree.
				int ktVersion = (Integer) temp;
				// varmeta may be a map, an empty array standing for an empty map, or absent. When
				// present, the category list is rebuilt from its #Category array, where every
				// entry must be a string.
				temp = map.get("varmeta");
				if (temp != null) {
					if (!(temp instanceof Map)
							&& (!(temp instanceof Object[]) || ((Object[]) temp).length != 0)) {
						return new Result(
								false,
								R.string.accountrefresh_error_invalid_response);
					}
					Map<?, ?> varMeta = null;
					if (temp instanceof Map) {
						varMeta = (Map<?, ?>) temp;
					}
					Object category = null;
					if (varMeta != null) {
						category = varMeta.get("#Category");
					}
					// Categories are cleared whenever varmeta is present, even if it carries no
					// #Category list.
					AssetCategoryDao.clearAll(database);
					if (category != null) {
						if (!(category instanceof Object[])) {
							return new Result(false,
									R.string.accountrefresh_error_invalid_response);
						}
						for (Object obj : (Object[]) category) {
							if (!(obj instanceof String)) {
								return new Result(false,
										R.string.accountrefresh_error_invalid_response);
							}
							String categoryName = (String) obj;
							AssetCategoryDao.insertCategory(database, categoryName);
						}
					}
				}
				temp = map.get("assets");
				Object[] assets = (Object[]) temp;
				if (assets == null) {
					return new Result(false,
							R.string.accountrefresh_error_invalid_response);
				}
				// version_old 0 means the server sent the whole account, whatever was requested;
				// any other value means only changes since it.
				if (updateVersion == 0) {
					// Update in full.
					// Existing asset data is to be deleted.
					Asset.deleteAll(database);
					// Number of records processed so far.
					long progress = 0;
					// Map of asset IDs to children.
					SparseIntArray parentMap = new SparseIntArray(assets.length);
					// Total number of records.
					long totalCount = assets.length;
					// Children lists give child-to-parent pairs, e.g. asset 1 with children [4, 9]
					// records 4 to 1 and 9 to 1; Asset.updateParents applies them once every row
					// exists.
					setStage(
							R.string.accountrefresh_progress_stage_account_store,
							false);
					for (Object obj : assets) {
						if (isCancelled()) {
							return null;
						}
						onProgress(progress++, totalCount);
						map = (Map<?, ?>) obj;
						ContentValues values = Asset
								.toContentValuesFromMap((Map<String, Object>) map, true);
						database.insertOrThrow("Asset", null, values);
						// Note parent-child relationship to save work.
						Object[] children = (Object[]) map.get("children");
						if (children != null && children.length != 0) {
							int parentId = values.getAsInteger("asset_id");
							for (Object id : children) {
								if (id instanceof Integer) {
									parentMap.put((Integer) id, parentId);
								}
							}
						}
					}
					setStage(
							R.string.accountrefresh_progress_stage_account_parent,
							false);
					Asset.updateParents(database, parentMap, this);
					if (isCancelled()) {
						return null;
					}
					// The root asset must have a matching cached entry.
					Asset rootItem = Asset.getById(database, 1);
					// The browser starts at asset 1, so a load without it fails and the
					// transaction rolls back.
					if (rootItem == null || rootItem.assetId != 1) {
						return new Result(false,
								R.string.accountrefresh_error_missing_root);
					}
					// Synchronize images.
					Result imageResult = syncImageList(0, true);
					// The full load fetches the complete image list (version 0); inside this
					// transaction, so its writes roll back with the assets on failure.
					if (imageResult != null) {
						return imageResult;
					}
					if (isCancelled()) {
						return null;
					}
					// Update account cache information.
					Date now = new Date();
					// The cache record now names this account with its new data version, tree
					// version, database version and host; imagesVersion is set to the account's
					// new version.
					cacheInfo.token = accountToken;
					cacheInfo.version = foundVersion;
					cacheInfo.imagesVersion = foundVersion;
					cacheInfo.date = now.getTime();
					cacheInfo.ktVersion = ktVersion;
					cacheInfo.name = accountName;
					cacheInfo.dbVersion = database.getVersion();
					cacheInfo.extra = host;
					SettingsDatabase.writeCacheInfo(database, cacheInfo);
					AppSettings appSettings = AppSettings.getInstance(details);
					appSettings.setCachedToken(cacheInfo.token);
				} else {
					// Cached data exists - amend the cache.
					// Remove deleted assets from the database.
					temp = map.get("deleted");
					// deleted lists asset IDs removed on the server since the requested version.
					if (temp != null) {
						Asset.deleteByIds(database, (Object[]) temp);
					}
					// Update added and changed items.
					// Number of records stored so far.
					long progress = 0;
					SparseIntArray parentMap = new SparseIntArray(assets.length);
					String[] idArgument = new String[1];
					// Number of records to store.
					long totalCount = assets.length;
					setStage(
							R.string.accountrefresh_progress_stage_account_store,
							false);
					for (Object obj : assets) {
						if (isCancelled()) {
							return null;
						}
						onProgress(progress++, totalCount);
						map = (Map<?, ?>) obj;
						ContentValues values = Asset
								.toContentValuesFromMap((Map<String, Object>) map, true);
						int assetId = values.getAsInteger("asset_id");
						idArgument[0] = Integer.toString(assetId);
						// Update by ID, inserting when no row matched, so new and changed assets
						// share one path; the incremental image sync then starts from the cached
						// imagesVersion.
						if (database.update("Asset", values,
								"\"asset_id\" = ?", idArgument) == 0) {
							// Not found; add new record.
							database.insertOrThrow("Asset", null, values);
						}
						// Note parent-child relationship
						Object[] children = (Object[]) map.get("children");
						if (children != null && children.length != 0) {
							for (Object id : children) {
								if (id instanceof Integer) {
									parentMap.put((Integer) id, assetId);
								}
							}
						}
					}
					setStage(
							R.string.accountrefresh_progress_stage_account_parent,
							false);
					Asset.updateParents(database, parentMap, this);
					if (isCancelled()) {
						return null;
					}
					// The root asset must have a matching cached entry.
					Asset rootItem = Asset.getById(database, 1);
					if (rootItem == null || rootItem.assetId != 1) {
						return new Result(false,
								R.string.accountrefresh_error_missing_root);
					}
					// Synchronize images.
					Result imageResult = syncImageList(cacheInfo.imagesVersion, true);
					if (imageResult != null) {
						return imageResult;
					}
					if (isCancelled()) {
						return null;
					}
					// Update account cache information.
					Date now = new Date();
					cacheInfo.token = accountToken;
					cacheInfo.version = foundVersion;
					cacheInfo.imagesVersion = foundVersion;
					cacheInfo.date = now.getTime();
					cacheInfo.ktVersion = ktVersion;
					cacheInfo.name = accountName;
					cacheInfo.dbVersion = database.getVersion();
					cacheInfo.extra = host;
					SettingsDatabase.writeCacheInfo(database, cacheInfo);
					AppSettings appSettings = AppSettings.getInstance(details);
					appSettings.setCachedToken(cacheInfo.token);
				}
				// Record the account's KT version.
				Account.updateKtVersion(database, accountToken, cacheInfo.ktVersion);
				// The account row's tree version is recorded from the cache record before orphaned
				// assets are reset.
				Asset.resetOrphans(database);
				// The saved return asset is reset unless this was a refresh
				// of the loaded account and the asset still exists.
				boolean resetReturnAsset = !synchronizing;
				// A saved return asset survives only a refresh of the same loaded account and only
				// if that asset still exists; otherwise it is set to 0. The clipboard is cleared
				// on every successful load.
				if (!resetReturnAsset) {
					int savedReturnId = SettingsDatabase.getReturnToAsset(database);
					if (savedReturnId != 0) {
						temp = Asset.getById(database, savedReturnId);
						if (temp == null) {
							// Invalid saved asset ID.
							resetReturnAsset = true;
						}
					}
				}
				if (resetReturnAsset) {
					SettingsDatabase.setReturnToAsset(database, 0);
				}
				Clipboard.clearClipboard(database);
				// Commit the transaction.
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			return null;
		}

		/**
		 * Synchronizes account image list.
		 * 
		 * @param imageVersion
		 *            Most current known image version.
		 * @return Error result; <b>null</b> on success.
		 */
		private Result syncImageList(int imageVersion,
				boolean isWithinTransaction) throws XMLRPCException {
			// Shows the image download stage before asking for the list of images changed after
			// imageVersion.
			showStage(
					R.string.accountrefresh_progress_stage_image_download,
					false);
			// Phase 1: sync image information.
			HttpClientManager.applyRequestDefaults(client.getHttpPost(),
					false);
			client.setHeader("X-Parago",
					"parago.mobile.images.getList3");
			Object result = client.call("parago.mobile.images.getList3",
					accountToken, deviceId, imageVersion);
			if (!(result instanceof Map)) {
				return new Result(false,
						R.string.accountrefresh_error_invalid_response);
			}
			// Assemble image records
			Map<?, ?> imageResult = (Map<?, ?>) result;
			// Versions may arrive as Long or Integer; both become int, a Long by truncation.
			Object temp = imageResult.get("version_old");
			if (!(temp instanceof Long) && !(temp instanceof Integer)) {
				return new Result(false,
						R.string.accountrefresh_error_invalid_response);
			}
			int refImageVersion = (temp instanceof Long) ? (int) ((Long) temp)
					.longValue() : ((Integer) temp).intValue();
			temp = imageResult.get("version_new");
			if (!(temp instanceof Long) && !(temp instanceof Integer)) {
				return new Result(false,
						R.string.accountrefresh_error_invalid_response);
			}
			int refNewestVersion = (temp instanceof Long) ? (int) ((Long) temp)
					.longValue() : ((Integer) temp).intValue();
			// images may be absent, giving an empty list; when present it must be an array of
			// maps.
			temp = imageResult.get("images");
			if (temp != null && !(temp instanceof Object[])) {
				return new Result(false,
						R.string.accountrefresh_error_invalid_response);
			}
			Object[] objects = (Object[]) temp;
			ImageItem[] imageList;
			if (temp != null) {
				imageList = new ImageItem[objects.length];
				int index = 0;
				for (Object obj : objects) {
					if (!(obj instanceof Map)) {
						return new Result(false,
								R.string.accountrefresh_error_invalid_response);
					}
					imageList[index++] = new ImageItem((Map<String, Object>) obj);
				}
			} else {
				imageList = new ImageItem[0];
			}
			Cursor cursor = null;
			// An incremental answer without images means nothing to store, and the method returns
			// before the thumbnail step.
			if (refImageVersion == 0 || imageList.length != 0) {
				setStage(
						R.string.accountrefresh_progress_stage_image_store,
						false);
			} else {
				return null;
			}
			// With isWithinTransaction the caller's transaction covers these writes; otherwise one
			// is opened here and committed at the end. Both callers shown pass true.
			if (!isWithinTransaction) {
				database.beginTransaction();
			}
			try {
				// A full list replaces all rows; skipStore entries are counted for progress but
				// not stored.
				if (refImageVersion == 0) {
					// Complete image list; old records are replaced.
					ImageItem.deleteAll(database);
					// Number of records processed.
					long progress = 0;
					// Number of records to be processed.
					long totalCount = imageList.length;
					for (ImageItem imageInfo : imageList) {
						if (isCancelled()) {
							return null;
						}
						onProgress(progress++, totalCount);
						// Store record.
						if (!imageInfo.skipStore) {
							database.insertOrThrow("Images", null,
									imageInfo.toContentValues());
						}
					}
				} else {
					long progress = 0;
					long totalCount = imageList.length;
					for (ImageItem imageInfo : imageList) {
						if (isCancelled()) {
							return null;
						}
						onProgress(progress++, totalCount);
						// Incremental entries without a server ID are skipped; for the rest, a
						// local row with the same server ID is marked uploaded before the server's
						// record is inserted.
						if (imageInfo.paragoId == null) {
							// This is not a valid image record.
							continue;
						}
						ImageItem oldImage = ImageItem.findByParagoId(database,
								imageInfo.paragoId);
						if (oldImage != null) {
							oldImage.markUploaded(database);
						}
						if (!imageInfo.skipStore) {
							database.insertOrThrow("Images", null,
									imageInfo.toContentValues());
						}
					}
				}
				// Phase 2: get thumbnails for current list.
				if (downloadImages) {
					// Thumbnails come from ImageItem.queryMissingThumbs and use the "150" size in the
					// URL.
					cursor = ImageItem.queryMissingThumbs(database);
					// Runs only when onPreExecute set downloadImages; rows come from
					// ImageItem.queryMissingThumbs.
					long totalCount = cursor.getCount();
					InputStream in = null;
					String thumbUrl = null;
					if (totalCount != 0) {
						setStage(
								R.string.accountrefresh_progress_stage_image_thumbnail,
								false);
						// The URL template is fetched at most once per task run. onPostExecute
						// saves it through setHostOverride only if it was fetched here.
						if (this.imageUrlTemplate == null) {
							HttpClientManager.applyRequestDefaults(
									client.getHttpPost(), false);
							client.setHeader("X-Parago",
									"parago.mobile.images.getURL2");
							if (!((temp = client
									.call("parago.mobile.images.getURL2")) instanceof String)) {
								return new Result(false,
										R.string.accountrefresh_error_invalid_response,
										"Unable to get image URL");
							}
							imageUrlTemplate = (String) temp;
							imageUrlFetched = true;
						}
						// Replace placeholders in URL.
						thumbUrl = imageUrlTemplate.replace("[hostname]", host)
								.replace("[token]", accountToken)
								.replace("[type]", "150");
						// saveThumbImage needs the screen as context, so the run aborts if the
						// screen is gone.
						AccountDetails details = detailsRef.get();
						if (details == null) {
							return new Result(false, R.string.accountrefresh_abort);
						}
						// Per image, [imagename] is replaced by its imageId; a non-200 answer, a
						// missing body or a missing content type skips that image without failing
						// the run.
						long progress = 0;
						for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
								.moveToNext()) {
							onProgress(progress++, totalCount);
							ImageItem imageInfo = new ImageItem(cursor);
							String imagePath = thumbUrl
									.replace("[imagename]", imageInfo.imageId);
							cz.msebera.android.httpclient.client.methods.HttpGet httpGet = new cz.msebera.android.httpclient.client.methods.HttpGet(imagePath);
							cz.msebera.android.httpclient.HttpResponse response = null;
							try {
								response = client.getHttpClient().execute(httpGet,
										client.getHttpContext());
								cz.msebera.android.httpclient.StatusLine status = response.getStatusLine();
								if (status == null || status.getStatusCode() != 200) {
									continue;
								}
								cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();
								if (entity == null) {
									continue;
								}
								cz.msebera.android.httpclient.Header header = entity.getContentType();
								if (header == null || header.getValue() == null) {
									continue;
								}
								// Parameters after a semicolon are dropped, e.g. "image/jpeg;
								// charset=binary" becomes "image/jpeg"; unsupported types are
								// skipped.
								String type = header.getValue().split(";")[0]
										.trim();
								if (ImageItem.isSupportedMime(type)) {
									in = entity.getContent();
									imageInfo.saveThumbImage(details, database, type,
											in);
								}
							} catch (IOException ex) {
								// Read failures become XMLRPCException, so doInBackground reports
								// them as a connection fault or timeout.
								throw new XMLRPCException(ex);
							} finally {
								// Skipped responses are unread; closing them returns the
								// connection to the client's pool.
								cz.msebera.android.httpclient.client.utils.HttpClientUtils.closeQuietly(response);
							}
						}
					}
				}
				if (!isWithinTransaction) {
					database.setTransactionSuccessful();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (!isWithinTransaction) {
					database.endTransaction();
				}
			}
			return null;
		}

		/**
		 * Synchronizes system data.
		 * 
		 * @return Error result; <b>null</b> on success.
		 */
		private Result syncSystemData() throws XMLRPCException {
			showStage(R.string.accountrefresh_progress_stage_system, false);
			HttpClientManager.applyRequestDefaults(client.getHttpPost(), false);
			client.setHeader("X-Parago", "parago.mobile.meta.getVarData2");
			Object result = client.call("parago.mobile.meta.getVarData2",
					accountToken, deviceId);
			// The answer must be a map or an empty array, which stands for no values.
			if (!(result instanceof Map)
					&& (!(result instanceof Object[]) || ((Object[]) result).length != 0)) {
				return new Result(false,
						R.string.accountrefresh_error_invalid_response);
			}
			if (isCancelled()) {
				return null;
			}
			Map<?, ?> map = null;
			if (result instanceof Map) {
				map = (Map<?, ?>) result;
			}
			HashMap<String, Object> values = new HashMap<>();
			for (int index = 0; map != null
					&& index < Asset.specialKeys.length; index++) {
				// A special key missing from the answer is stored as null; a present value must be
				// a non-empty string or an integer from 0 up to and including the length of its
				// label array. E.g. with 3 labels, 0 to 3 pass and 4 fails the whole step.
				String name = Asset.specialKeys[index];
				Object metadata = map.get(name);
				if (metadata == null) {
					values.put(name, null);
				} else {
					Integer value;
					if ((!(metadata instanceof String) || ((String) metadata)
							.length() == 0)
							&& (!(metadata instanceof Integer)
									|| (value = (Integer) metadata) < 0 || value > VarMetaResources.labelResources[index].length)) {
						return new Result(false,
								R.string.accountrefresh_error_invalid_response);
					}
					values.put(name, metadata);
				}
			}
			AccountDetails details = detailsRef.get();
			if (details == null) {
				return new Result(false, R.string.accountrefresh_abort);
			}
			AppSettings appSettings = AppSettings.getInstance(details);
			// A change in saved settings sets settingsChanged, which makes syncAccount request a
			// full load.
			boolean settingsUpdated = appSettings.saveSettings(values);
			if (settingsUpdated) {
				settingsChanged = true;
			}
			return null;
		}

		/**
		 * Decompresses a ZIP file to a target directory.
		 * 
		 * @param directory
		 *            Target directory.
		 * @param zippedFile
		 *            ZIP filename.
		 * @return <b>true</b> if all icons could be unzipped; <b>false</b> if
		 *         one or more icons could not.
		 */
		private boolean unzipIcons(String directory, String zippedFile,
				String extension) {
			// Returns true only when every icon entry was written; unsafe or non-icon entries are
			// skipped rather than counted as failures.
			boolean successful = true;
			ZipInputStream zipReader = null;
			try {
				setStage(
						R.string.accountrefresh_progress_stage_unzip_icon_percent,
						false);
				File archive = new File(directory + zippedFile);
				if (!archive.exists()) {
					return false;
				}
				long archiveSize = archive.length();
				FileInputStream fileReader = new FileInputStream(archive);
				zipReader = new ZipInputStream(
						new BufferedInputStream(fileReader));
				ZipEntry zipEntry;
				final int readBufferSize = 8192;
				// loops thru each zip file entry
				byte[] readBuffer = new byte[readBufferSize]; 
				while ((zipEntry = zipReader.getNextEntry()) != null) {
					// Backslashes become slashes before the checks; names starting with ../ or
					// holding /../ are skipped, as are directories, other extensions, sizes not
					// above 0 and any name with a slash, so only flat files land in the icons
					// directory.
					String filename = zipEntry.getName().replace("\\", "/");
					// Test for potentially malicious filenames.
					if (filename.startsWith("../") || filename.contains("/../")) {
						continue;
					}
					boolean isIcon = !zipEntry.isDirectory() && filename.endsWith(extension) 
							&& zipEntry.getSize() > 0 && !filename.contains("/");
					if (!isIcon) {
						zipReader.closeEntry();
						continue;
					}
					// Extract to flat directory.
					File iconFile = new File(iconFilePrefix + filename);
					// Written under the same icon_ prefix the per-icon download checks, so
					// unpacked icons count as present there.
					FileOutputStream fileWriter = new FileOutputStream(iconFile);
					try {
						int count;
						while ((count = zipReader.read(readBuffer)) != -1) {
							fileWriter.write(readBuffer, 0, count);
						}
					} catch(IOException ex2) {
						// Delete broken icon.
						iconFile.delete();
						successful = false;
					} finally {
						fileWriter.close();
					}
					zipReader.closeEntry();
					// Progress compares how far the underlying file has been read with its length,
					// e.g. 300000 of 1200000 bytes shows 25%; buffering makes the position run
					// slightly ahead.
					FileChannel channel = fileReader.getChannel();
					onProgress(channel.position(), archiveSize);
				}
				zipReader.close();
				fileReader.close();
				// An IOException outside an entry's copy leaves this path and ends in false.
				return successful;
			} catch (IOException e) {
			} finally {
				// Closing the zip stream also closes the file under it, on the error path too.
				if (zipReader != null) {
					try {
						zipReader.close();
					} catch (IOException e) {
					}
				}
			}
			return false;
		}

		@Override
		public void onProgress(long progress, long total) {
			// Rules: a total below 1 gives 100, progress at or below 0 gives 0, progress at or
			// past total gives 100, otherwise the share truncated; 3 of 8 is 37.5, shown as 37.
			long percent = 100;
			if (total >= 1) {
				if (progress <= 0) {
					percent = 0;
				} else if (progress < total) {
					percent = (long) ((double) progress * 100.0 / (double) total);
				}
			}
			setPercent(percent);
		}

		/**
		 * Shows a plain stage message with no percentage and clears the stage, so onProgress calls
		 * are ignored until setStage.
		 */
		void showStage(int stageResId, boolean commit) {
			progressStageResId = 0;
			progressIsCommit = false;
			progressValue = 0;
			publishProgress(new Progress(stageResId, commit));
		}

		/**
		 * Sets the completion percentage for the progress dialog.
		 * 
		 * @param percent
		 *            Percentage complete between 0 and 100.
		 */
		public void setPercent(long percent) {
			// Publishes only while a stage is set and the value changed, so a loop over thousands
			// of items sends at most one update per percent.
			if (progressStageResId == 0) {
				// No stage set.
				return;
			}
			if (percent == progressValue) {
				// Value is not changing.
				return;
			}
			progressValue = percent;
			publishProgress(new Progress(progressStageResId,
					progressIsCommit, percent));
		}

		/**
		 * Starts a percentage stage at 0; its string is formatted with the percentage, since
		 * onProgressUpdate passes values to String.format.
		 */
		void setStage(int stageResId, boolean commit) {
			progressStageResId = stageResId;
			progressIsCommit = commit;
			progressValue = 0;
			publishProgress(new Progress(stageResId, commit, 0));
		}

		@Override
		protected Result doInBackground(Void... unused) {
			// Closes any handle left from earlier use before a fresh one is opened below.
			if (database != null) {
				database.close();
				database = null;
			}
			try {
				// Check for context to continue.
				AccountDetails details = detailsRef.get();
				if (details == null) {
					return new Result(true, R.string.accountcommit_abort);
				}
				// Client built from the base URL read in onPreExecute, with the shared HTTP
				// context.
				client = new XMLRPCClient(URI
						.create(hostUrl), HttpClientManager
						.createClient(details, false));
				client.setHttpContext(HttpClientManager.getSharedContext());
				// Its own helper: closing this database when the task ends, cancelled or not, must not
				// close the one the screen reads on resuming.
				database = new DatabaseHelper(details).getWritableDatabase();
				// Commit order: assets first, because their step rewrites local IDs in audits and
				// images to server IDs, then images, then audits. A commit error returns before
				// any refresh.
				if (isCommit) {
					try {
						// Push local modifications to assets to the server.
						Result result = syncAssets();
						if (result != null) {
							return result;
						}
						if (isCancelled()) {
							return new Result(true, R.string.accountcommit_cancelled);
						}
						// Synchronize image changes.
						result = syncImages();
						if (result != null) {
							return result;
						}
						if (isCancelled()) {
							return new Result(true, R.string.accountcommit_cancelled);
						}
						result = syncAudits();
						if (result != null) {
							return result;
						}
						if (isCancelled()) {
							return new Result(true, R.string.accountcommit_cancelled);
						}
					} catch (XMLRPCFault e) {
						// Commit errors carry isCommit true for the commit error title; a 401
						// status becomes the authentication message and timeouts are recognised by
						// the exception's cause.
						return new Result(true, R.string.accountcommit_error_server_fault,
								e.getFaultString());
					} catch (XMLRPCHttpException e) {
						if (e.getStatusCode() == 401) {
							return new Result(true, R.string.accountcommit_error_authenication);
						}
						return new Result(true, R.string.accountcommit_error_connection_fault,
								e.getMessage());
					} catch (XMLRPCException e) {
						Throwable cause = e.getCause();
						if (cause != null
								&& (cause instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException || cause instanceof SocketTimeoutException)) {
							return new Result(true, R.string.accountcommit_error_timeout);
						} else {
							return new Result(true, R.string.accountcommit_error_connection_fault,
									e.getMessage());
						}
					} catch (Exception e) {
						StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
						StackTraceElement[] trace = e.getStackTrace();
						if (trace.length > 0) {
							sb.append(" at ");
							sb.append(trace[0].toString());
							for (int i = 1; i < trace.length; i++) {
								sb.append(", ");
								sb.append(trace[i].toString());
							}
						}
						return new Result(true, R.string.accountcommit_error_unknown,
								sb.toString());
					}
				}
				// Refresh follows, also after a successful commit.
				// Get system variable/meta data.
				Result result = syncSystemData();
				if (result != null) {
					return result;
				}
				if (isCancelled()) {
					return new Result(false, R.string.accountrefresh_cancelled);
				}
				// Synchronize asset information.
				result = syncAccount();
				if (result != null) {
					return result;
				}
				if (isCancelled()) {
					return new Result(false, R.string.accountrefresh_cancelled);
				}
				boolean treeChanged = hasTreeVersionChanged();
				if (treeChanged) {
					// Synchronize the knowledge tree.
					result = syncKnowledgeTree();
					if (result != null) {
						return result;
					}
					if (isCancelled()) {
						return new Result(false, R.string.accountrefresh_cancelled);
					}
					result = syncIcons(true);
					if (result != null) {
						return result;
					}
				} else {
					// Synchronize asset icons.
					result = syncIcons(false);
					if (result != null) {
						return result;
					}
				}
				// Get metatag version.
				HttpClientManager.applyRequestDefaults(
						client.getHttpPost(), false);
				client.setHeader("X-Parago",
						"parago.mobile.knowledgetree.getMetatagVersion");
				// The server's metatag version is compared with the stored one, which
				// syncKnowledgeTree resets to 0.
				int metatagVersion = (Integer) client
						.call("parago.mobile.knowledgetree.getMetatagVersion");
				if (isMetatagVersionStale(metatagVersion)) {
					result = syncMetatags(metatagVersion);
					if (result != null) {
						return result;
					} else if (isCancelled()) {
						return new Result(false, R.string.accountrefresh_cancelled);
					}
				}
				// Plain success: ok with no message.
				return new Result();
			} catch (XMLRPCFault e) {
				return new Result(false, R.string.accountrefresh_error_server_fault,
						e.getFaultString());
			} catch (XMLRPCHttpException e) {
				if (e.getStatusCode() == 401) {
					return new Result(false, R.string.accountrefresh_error_authenication);
				}
				return new Result(false, R.string.accountrefresh_error_connection_fault,
						e.getMessage());
			} catch (XMLRPCException e) {
				Throwable cause = e.getCause();
				if (cause != null
						&& (cause instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException || cause instanceof SocketTimeoutException)) {
					return new Result(false, R.string.accountrefresh_error_timeout);
				} else {
					return new Result(false, R.string.accountrefresh_error_connection_fault,
							e.getMessage());
				}
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder(String.valueOf(e.getMessage()));
				StackTraceElement[] trace = e.getStackTrace();
				if (trace.length > 0) {
					sb.append(" at ");
					sb.append(trace[0].toString());
					for (int i = 1; i < trace.length; i++) {
						sb.append(", ");
						sb.append(trace[i].toString());
					}
				}
				return new Result(false, R.string.accountrefresh_error_unknown,
						sb.toString());
			} finally {
				// The handle is closed on every path, including errors and cancellation.
				if (database != null) {
					database.close();
					database = null;
				}
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			// The dialog, keep-screen-on flag and orientation lock are released before the result
			// is examined, so they are freed on errors and cancellation too.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			AccountDetails details = detailsRef.get();
			if (details != null) {
				// Allow screen to turn off again.
				details.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (android.os.Build.VERSION.SDK_INT >= 18) {
					details
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
			if (result == null) {
				// Operation was cancelled.
				return;
			} else if (!result.ok) {
				if (details == null) {
					return;
				}
				ExtraMessageDialog dialog = new ExtraMessageDialog(details);
				// Title and fallback message depend on whether the failure happened while
				// committing or while refreshing.
				dialog.setTitleResource(result.isCommit ? R.string.accountcommit_error_title
						: R.string.accountrefresh_error_title);
				if (result.message != null) {
					dialog.setMessage(result.message);
				} else {
					int messageId = result.messageResId;
					if (messageId == 0) {
						messageId = result.isCommit ? R.string.accountcommit_error_unknown
								: R.string.accountrefresh_error_unknown;
					}
					dialog.setMessageResource(messageId);
				}
				if (result.detail != null) {
					dialog.setExtraMessage(result.detail);
				}
				dialog.show();
			} else {
				if (details != null) {
					AppSettings appSettings;
					// The image URL template is saved only when fetched in this run; onPreExecute
					// cleared the stored one at the start.
					if (imageUrlFetched) {
						appSettings = AppSettings
								.getInstance(details);
						// Remember the image URL template.
						appSettings.setHostOverride(imageUrlTemplate);
					}
					// Update current account records.
					details.refreshViews(true);
				}
			}
		}

		/**
		 * A cancelled task gets no onPostExecute. Given no result, that releases the dialog,
		 * keep-screen-on and the orientation lock and shows nothing.
		 */
		@Override
		protected void onCancelled() {
			onPostExecute(null);
		}

		/**
		 * Adjusts the text of the progress dialog.
		 * 
		 * @param progress
		 *            Progress object. If the progress object's message is not
		 *            <b>null</b>, the message is displayed. If the resourceID
		 *            field is not zero the corresponding resource is loaded. If
		 *            values is not <b>null</b>, the message text and values are
		 *            combined using <i>String.format(format, values)</i>.
		 *            If format is <b>null</b>, no message text is displayed.
		 */
		@Override
		protected void onProgressUpdate(Progress... progress) {
			// Message order: explicit text, else the stage resource, else nothing. Progress
			// objects built here never carry text, so the stage resource is used, and a percentage
			// stage formats its string with the value.
			if (progress.length == 0) {
				// No progress indicated.
				return;
			}
			if (progressDialog == null) {
				// Dialog is no longer present.
				return;
			}
			AccountDetails details = detailsRef.get();
			// Determine the message template to use.
			String formatMessage;
			if (progress[0].message != null) {
				formatMessage = progress[0].message;
			} else if (progress[0].stageResId == 0 || details == null) {
				formatMessage = null;
			} else {
				formatMessage = details.getString(progress[0].stageResId);
			}
			if (formatMessage == null) {
				// Nothing to show.
				return;
			}
			String message;
			if (progress[0].values == null) {
				message = formatMessage;
			} else {
				message = String.format(Locale.getDefault(), formatMessage,
						progress[0].values);
			}
			// Update the dialog message
			progressDialog.setMessage(message);
			if (details != null) {
				int resId = progress[0].isCommit ? R.string.accountcommit_progress_title
						: R.string.accountrefresh_progress_title;
				progressDialog.setTitle(details.getString(resId));
			} else {
				// Fallback title when the screen is gone.
				progressDialog.setTitle("Processing");
			}
		}

		@Override
		protected void onPreExecute() {
			AccountDetails details = detailsRef.get();
			if (details == null) {
				// Activity is gone; no point in starting.
				cancel(true);
				return;
			}
			// Keeps the screen on and locks orientation for the whole sync; onPostExecute and the
			// dialog's cancel listener undo both.
			details.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				// Lock the orientation during synchronization.
				details
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}
			// Base API URL.
			AppSettings appSettings = AppSettings.getInstance(details);
			hostUrl = appSettings.getBaseUrl();
			host = appSettings.getHostname();
			// Image URL template.
			appSettings.setHostOverride(null);
			// The stored template was cleared just above, so a failed run leaves none;
			// onPostExecute stores a newly fetched one.
			imageUrlTemplate = null;
			imageUrlFetched = false;
			email = appSettings.getUsername();
			deviceId = SettingsDatabase
					.getDeviceDescription(details.getContentResolver());
			// Every path is derived from the icons directory: the tree and metatag XML files, the
			// icon_ prefix and the directory with a trailing slash.
			String iconsDirBase = appSettings.getIconsDir();
			knowledgeTreeFile = iconsDirBase + "/knowledge_tree.xml";
			metatagsFile = iconsDirBase + "/metatags.xml";
			iconFilePrefix = iconsDirBase + "/icon_";
			iconDir = iconsDirBase + "/";
			// Display size used when asking for the icon endpoint.
			displayMetrics = new DisplayMetrics();
			details.getWindowManager().getDefaultDisplay().getMetrics(
					displayMetrics);
			// Thumbnails are downloaded during the refresh only when getThumbnailsWithAccount()
			// returns 0.
			downloadImages = appSettings.getThumbnailsWithAccount() != 0 ? false
					: true;
			// Reset per run; only syncSystemData sets it.
			settingsChanged = false;
			// Show progress dialog.
			progressDialog = WaitDialog.showProgress(details, details
					.getString(isCommit ? R.string.accountcommit_progress_title
							: R.string.accountrefresh_progress_title), details
					.getString(isCommit ? R.string.accountcommit_progress_stage_start
							: R.string.accountrefresh_progress_stage_start),
					true, // Indeterminate progress.
					true, // allow cancellation
					new DialogInterface.OnCancelListener() {
						// Releases the screen at once instead of waiting for onCancelled, then
						// cancels the task unless it already finished.
						@Override
						public void onCancel(DialogInterface dialog) {
							// Release the screen.
							details.getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							if (android.os.Build.VERSION.SDK_INT >= 18) {
								details
										.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							}
							if (SyncTask.this.getStatus() != AsyncTask.Status.FINISHED) {
								SyncTask.this.cancel(true);
							}
						}
					});
		}

		/**
		 * Two forms: a plain stage with values null, shown as is, and a percentage stage carrying
		 * one long for String.format.
		 */
		static class Progress {
			public String message = null;
			public int stageResId;
			public boolean isCommit;
			public Object[] values;

			public Progress(int stageId, boolean commit) {
				message = null;
				stageResId = stageId;
				isCommit = commit;
				values = null;
			}

			public Progress(int stageId, boolean commit, long amount) {
				message = null;
				stageResId = stageId;
				isCommit = commit;
				values = new Object[1];
				values[0] = amount;
			}
		}

		/**
		 * Base type for results.
		 */
		static class Result {
			/**
			 * True if successful.
			 */
			public boolean ok;
			/**
			 * True if committing changes instead of updating cache.
			 */
			public boolean isCommit;
			/**
			 * Message (if any).
			 */
			public String message;
			/**
			 * Message resource (if any).
			 */
			public int messageResId;
			/**
			 * Optional error detail.
			 */
			public String detail;

			/**
			 * Constructs a successful result.
			 */
			public Result() {
				// Success: ok true, every other field at its default.
				ok = true;
			}

			/**
			 * Constructs a result with an error resource.
			 * 
			 * @param isCommit
			 *            <b>true</b> if the operation is an update to server
			 *            data; <b>false</b> if the operation is refreshing the
			 *            cache.
			 * @param resId
			 *            ID of an error message.
			 */
			public Result(boolean isCommit, int resId) {
				// Error constructors leave message null; onPostExecute uses messageResId, with 0
				// falling back to the unknown-error text for the phase.
				ok = false;
				this.isCommit = isCommit;
				message = null;
				messageResId = resId;
				detail = null;
			}

			/**
			 * Constructs a result with an error resource and detail.
			 * 
			 * @param isCommit
			 *            <b>true</b> if the operation is an update to server
			 *            data; <b>false</b> if the operation is refreshing the
			 *            cache.
			 * @param resId
			 *            ID of an error message.
			 * @param detail
			 *            Error detail, or <b>null</b> of none.
			 */
			public Result(boolean isCommit, int resId, String detail) {
				ok = false;
				this.isCommit = isCommit;
				message = null;
				messageResId = resId;
				this.detail = detail;
			}
		}
	}

}
