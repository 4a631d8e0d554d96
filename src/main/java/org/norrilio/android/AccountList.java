package org.norrilio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Map;
import java.util.TreeSet;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;
import org.xmlrpc.android.XMLRPCHttpException;

/**
 * Lists the accounts, fetched from the server or read from the local Account table. Back and
 * logout both ask for confirmation before returning to NorriLio.
 */
public class AccountList extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
	/**
	 * AccountList onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountlist);

		// Set up the action bar
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.abs_layout_logout);

			// Set up the title in the action bar
			TextView title = (TextView) findViewById(R.id.abTitle);
			if (title != null)
				title.setText(R.string.accountlist_title);

			// Hook up the abLogoutButton click handler
			ImageButton logOut = (ImageButton) findViewById(R.id.logout_button);
			if (logOut != null)
				logOut.setOnClickListener(this);
		}

		dbHelper = new DatabaseHelper(this);

		// The adapter holds the master list. It does not notify on each add; refreshAccountList
		// notifies once when it is done.
		adapter = new AccountAdapter(this, R.layout.account_item, this);

		// Locate the accounts list and connect it to the adapter to maintain
		// the master list of accounts
		final ListView list = (ListView) this.findViewById(R.id.accountList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long ID) {
				onAccountItemClick(list, v, position, ID);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Retrieve the accounts. If we're online and haven't synced yet, try to fetch the
		// accounts from the server. Otherwise, just go to the local database for the list.
		if (!AppSettings.getInstance(this).isOffline() && !dataSynced)
			loadTask = new AccountsTask(this).execute();
		else
			refreshAccountList();
	}
	
	@Override
	public void onPause() {
		// Cancelling stops the result from being applied while paused, so dataSynced stays false
		// and the next onResume starts a fresh fetch.
		if ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onPause();
	}

	/**
	 * Set to true only after the server list has been committed to the database. Later resumes
	 * then read the local table without fetching again.
	 */
	boolean dataSynced = false;
	AsyncTask<Void, Integer, AccountsTask.Result> loadTask;

	/**
	 * Returns the user to the primary NorriLio screen where they may specify
	 * a different server.
	 */
	private void returnToNorriLio() {
		Intent intent = new Intent(this, NorriLio.class);
		// CLEAR_TOP removes this list and anything above NorriLio, so Back cannot return here
		// after logout.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}
	
	public void confirmLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.accountlist_logout_title);
		builder.setMessage(R.string.accountlist_logout_message);
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				returnToNorriLio();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected void onAccountItemClick(ListView parent, View clickedView,
			int which, long id) {
		// Determine which account was clicked. If it's a "message" entry, ignore it.
		org.norrilio.android.Account acct = (org.norrilio.android.Account) parent.getItemAtPosition(which);
		if (acct == null)
			return;
		// Entries with a non-empty status are drawn disabled and do nothing when clicked.
		if (!acct.isStatusEmpty())
			return;

		// Determine if the account's details can't be accessed at this time
		if (!acct.accessible) {
			// Prompt the user with the message from the server
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.accountlist_noview_title);
			builder.setCancelable(true);
			builder.setMessage(acct.accessibleMsg);
			builder.setPositiveButton(android.R.string.ok, null);

			// Show the dialog
			builder.show();
		} else {
			// Go to the account details activity for the account selected
			Intent intent = new Intent(this, AccountDetails.class);

			intent.putExtra("account_token", acct.mobileToken);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		confirmLogout();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.logout_button)
			confirmLogout();
	}

	/**
	 * ArrayAdapter subclass that connects the account data to the ListView
	 */
	private class AccountAdapter extends ArrayAdapter<org.norrilio.android.Account> {
		Activity activity = null;
		SettingsDatabase.CacheInfo session = null;
		ColorMatrixColorFilter greyFilter = null;

		public AccountAdapter(Context context, int resource, Activity activity) {
			super(context, resource);
			this.activity = activity;

			// refreshAccountList clears the adapter and adds many items, then calls
			// notifyDataSetChanged once in its finally block.
			setNotifyOnChange(false);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Every position reports enabled, so clicks always reach onAccountItemClick, which
			// filters out status entries itself.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.account_item, parent, false);
			}

			TextView topText = (TextView) v.findViewById(R.id.toptext);
			TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);
			ImageView logo = (ImageView) v.findViewById(R.id.icon);
			ImageView cached = (ImageView) v.findViewById(R.id.cached);

			org.norrilio.android.Account acct = getItem(position);
			if (acct != null) {
				if (logo != null) {
					// Same naming as iconPathPrefix in AccountsTask: rootKbpUuid 42 maps to
					// <iconsDir>/icon_42.png. A zero-length file counts as missing.
					File logoFile = new File(AppSettings.getInstance(activity).getIconsDir() + "/icon_" + acct.rootKbpUuid + ".png");
					if (logoFile.exists() && logoFile.length() != 0)
							logo.setImageURI(Uri.parse(logoFile.toString()));
					else
						logo.setImageResource(R.drawable.icon_unknown);
				}

				if (topText != null) {
					topText.setText(acct.accountName);
					topText.setSelected(true);						
				}

				if (bottomText != null) {
					if (!acct.status.equals("")) {
						bottomText.setText(acct.status);
						bottomText.setVisibility(View.VISIBLE);
						bottomText.setSelected(true);
					} else {
						bottomText.setText("");
						bottomText.setVisibility(View.GONE);
						bottomText.setSelected(false);
					}
				}

				if (cached != null) {
					// session is assigned in refreshAccountList before items are added, so rows
					// compare against the current cache info.
					if (acct.matchesCredentials(session))
						cached.setImageResource(R.mipmap.ic_doubletick);
					else
						cached.setImageResource(0);
				}

				// Rows are recycled, so both branches reset the enabled state, colour filter and
				// alpha.
				if (acct.isStatusEmpty()) {
					v.setEnabled(true);
					if (logo != null) {
						logo.setColorFilter(null);
						logo.setImageAlpha(255);
					}
				} else {
					v.setEnabled(false);
					if (logo != null) {
						// Created once and shared by every row. Saturation 0 renders the logo in
						// greyscale.
						if (greyFilter == null) {
							ColorMatrix cm = new ColorMatrix();
							cm.setSaturation(0);
							greyFilter = new ColorMatrixColorFilter(cm);
						}
						logo.setColorFilter(greyFilter);
						logo.setImageAlpha(255);
					}
				}
			} else {
				// Clears every field so a recycled view shows nothing stale.
				if (logo != null)
					logo.setImageResource(R.drawable.icon_unknown);
				if (topText != null)
					topText.setText("");
				if (bottomText != null) {
					bottomText.setText("");
					bottomText.setVisibility(View.GONE);
				}
				if (cached != null)
					cached.setImageResource(0);
			}

			return v;
		}
	}

	/**
	 * Subclass of AsyncTask used to download the accounts list.
	 */
	private static class AccountsTask extends AsyncTask<Void, Integer, AccountsTask.Result> {
		/**
		 * Holds either success with accounts, or an error resource id with optional detail. These
		 * constructors leave errorMessage null, so onPostExecute shows errorResId.
		 */
		public static class Result {
			public boolean success;
			public int errorResId;
			public String errorMessage;
			public String errorDetail;
			public org.norrilio.android.Account[] accounts;

			public Result(int resId_) {
				this.success = false;
				errorMessage = null;
				errorResId = resId_;
				errorDetail = null;
			}

			public Result(int resId_, String errorDetail_) {
				this.success = false;
				errorMessage = null;
				errorResId = resId_;
				errorDetail = errorDetail_;
			}

			public Result(final org.norrilio.android.Account[] accounts_) {
				this.success = true;
				accounts = accounts_;
			}
		}
		
		/**
		 * A weak reference, so a running task does not keep a destroyed activity alive.
		 */
		private WeakReference<AccountList> activityRef = null; 
		String serviceUrl = null;
		String deviceId = null;
		DisplayMetrics metrics = null;
		String baseUrl = null;
		String iconPathPrefix = null;

		public AccountsTask(AccountList activity) {
			activityRef = new WeakReference<AccountList>(activity);
		}

		@Override
		protected Result doInBackground(Void... params) {
			AccountList activity = activityRef.get();
			if (activity == null)
				return new Result(R.string.accountlist_abort);
			
			try {
				// The TreeSet removes duplicate root ids, so each icon is checked and fetched at
				// most once even when several accounts share it.
				TreeSet<Integer> rootKbpIds = new TreeSet<Integer>();
								
				// Use the token we've been given for authentication
				XMLRPCClient rpc = new XMLRPCClient(serviceUrl, HttpClientManager.createClient(activity, false));
				rpc.setHttpContext(HttpClientManager.getSharedContext());
				HttpClientManager.applyRequestDefaults(rpc.getHttpPost(), false);
				// The header names the method being called. It is reset before the later endpoint
				// call.
				rpc.setHeader("X-Parago", "parago.mobile.accounts.getList2");

				// Process the result
				Object[] accounts = (Object[]) rpc.call("parago.mobile.accounts.getList2", deviceId);
				// Each element must be a Map. Any other shape throws ClassCastException, which is
				// reported as an unknown error.
				org.norrilio.android.Account[] results = new org.norrilio.android.Account[accounts.length];
				int i = 0;
				for (Object account : accounts) {
					org.norrilio.android.Account acct = new org.norrilio.android.Account((Map<String, Object>) account);

					rootKbpIds.add(acct.rootKbpUuid);
					results[i++] = acct;
				}

				// Look through our collected icons to see if we need to fetch any of them
				String iconEndpoint = null;
				byte[] buffer = null;
				for (Integer rootKbpId : rootKbpIds) {
					// Assume the file is good if it exists and isn't zero-length
					String iconFileName = iconPathPrefix + rootKbpId + ".png";
					File f = new File(iconFileName);
					if (f.exists() && (f.length() != 0))
						continue;

					// Before we start downloading, we have to get the end point of the next call
					if (iconEndpoint == null) {
						publishProgress(new Integer[] { R.string.accountlist_progress_msgicons });
						HttpClientManager.applyRequestDefaults(rpc.getHttpPost(), false);
						rpc.setHeader("X-Parago", "parago.mobile.knowledgetree.getIconEndpoint");
						Object endPoint = rpc.call(
								"parago.mobile.knowledgetree.getIconEndpoint",
								metrics.widthPixels, metrics.heightPixels);
						iconEndpoint = endPoint.toString();
					}

					// Create the buffer to be used during file transfer if we haven't already
					if (buffer == null)
						buffer = new byte[1024];						

					// Fetch the icon from the server over HTTP
					cz.msebera.android.httpclient.client.methods.CloseableHttpResponse resp = null;
					InputStream is = null;
					OutputStream os = null;
					cz.msebera.android.httpclient.client.methods.HttpGet rm = null;
					try {
						// With endpoint E and id 7 this gives <baseUrl>/E7.png.
						URI iconUri = new URI(baseUrl + "/" + iconEndpoint + rootKbpId + ".png");

						rm = new cz.msebera.android.httpclient.client.methods.HttpGet(iconUri);
						HttpClientManager.applyRequestDefaults(rm, false);
						resp = rpc.getHttpClient().execute(rm, rpc.getHttpContext());

						int statusCode = resp.getStatusLine().getStatusCode();
						// Only a 2xx response with content type image/png is written. Otherwise no
						// file is created and the next sync tries that icon again.
						if ((statusCode >= 200) && (statusCode <= 299)) {
							cz.msebera.android.httpclient.HttpEntity entity = resp.getEntity();
							if ((entity != null) && entity.getContentType().getValue().equals("image/png")) {
								is = entity.getContent();
								f.createNewFile();
								os = new FileOutputStream(f);
								int rc;
								while ((rc = is.read(buffer)) > 0)
									os.write(buffer, 0, rc);
							}
						}
					} catch (Exception e) {
						// Abort the request if anything went wrong, and drop a partly written icon
						// so the next sync fetches it again
						if (rm != null)
							rm.abort();
						f.delete();
					} finally {
						if (os != null) {
							os.close();
							os = null;
						}
						if (is != null) {
							is.close();
							is = null;
						}
						if (resp != null) {
							resp.close();
							resp = null;
						}
					}
				}

				// Display the results of the query
				return new Result(results);
			} catch (XMLRPCFault faultEx) {
				// Actually made to the server, but received a fault
				return new Result(R.string.accountlist_error_server_fault,
						faultEx.getFaultString());
			} catch (XMLRPCHttpException httpEx) {
				// 401 is reported as an authentication error. Other HTTP errors are reported as
				// connection faults with the message.
				if (httpEx.getStatusCode() == 401)
					return new Result(R.string.accountlist_error_authenication);
				return new Result(R.string.accountlist_error_connection_fault,
						httpEx.getMessage());
			} catch (XMLRPCException connEx) {
				// Try to detect connection and socket timeouts
				Throwable cause = connEx.getCause();
				
				if ((cause instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException) ||
					(cause instanceof SocketTimeoutException))
					return new Result(R.string.accountlist_error_timeout);
					
				return new Result(R.string.accountlist_error_connection_fault,
						connEx.getMessage());
			} catch (ClassCastException castEx) {
				// Something wasn't returned in the proper format
				return new Result(R.string.accountlist_error_unknown, castEx.getMessage());
			} catch (Exception ex) {
				return new Result(R.string.accountlist_error_unknown, ex.getMessage());
			}
 		}

		private WaitDialog progressDialog = null;

		@Override
		protected void onPostExecute(Result result) {
			// Close the progress dialog
			if ((progressDialog != null) && progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
			
			AccountList activity = activityRef.get();
			if (result == null)
				return;
			else if (!result.success || (activity == null)) {
				// With the activity gone there is nothing to show the error on.
				if (activity == null)
					return;
				
				// Display error message
				ExtraMessageDialog emd = new ExtraMessageDialog(activity);
				emd.setTitleResource(R.string.accountlist_error_title);
				if (result.errorMessage != null)
					emd.setMessage(result.errorMessage);
				else
					emd.setMessageResource((result.errorResId == 0) ? R.string.accountlist_error_unknown : result.errorResId);
				if (result.errorDetail != null)
					emd.setExtraMessage(result.errorDetail);
				emd.addOkButton();
				emd.show();
			} else {
				// Refresh database with the mobile data returned
				SQLiteDatabase db = activity.dbHelper.getWritableDatabase();
				// The delete and all inserts share one transaction. Any failure rolls back to the
				// previous list and leaves dataSynced false.
				db.beginTransaction();
				try {
					// Scrub the accounts from the database
					org.norrilio.android.Account.deleteAll(db);

					// Write out the accounts we received
					for (org.norrilio.android.Account acct : result.accounts)
						db.insertOrThrow("Account", null, acct.toContentValues());

					activity.dataSynced = true;
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					// Notify the user if the transaction failed
					ExtraMessageDialog emd = new ExtraMessageDialog(activity);
					emd.setTitleResource(R.string.accountlist_error_title);
					emd.setMessageResource(R.string.accountlist_error_dbupdate);
					emd.setExtraMessage(ex.getMessage());
					emd.addOkButton();
					emd.show();
				} finally {
					db.endTransaction();
				}

				// Update the UI accordingly
				activity.refreshAccountList();
			}
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled task gets no onPostExecute; given no result, it only closes the dialog.
			onPostExecute(null);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// progress[0] is a string resource id for the dialog message.
			if (progress.length == 0)
				return;

			if (progressDialog == null)
				return;
			
			AccountList activity = activityRef.get();
			if (activity == null)
				return;
			
			// Update the denoted progress message
			progressDialog.setMessage(activity.getString(progress[0]));
		}

		@Override
		protected void onPreExecute() {
			AccountList activity = activityRef.get();
			if (activity == null) {
				// Cancelling here prevents doInBackground from doing any work when the activity is
				// already gone.
				cancel(true);
				return;
			}

			AppSettings settings = AppSettings.getInstance(activity);
			// serviceUrl holds getBaseUrl() and is the first argument to the RPC client. baseUrl
			// holds getHostname() and prefixes the icon URLs.
			serviceUrl = settings.getBaseUrl();
			settings.getUsername();
			deviceId = SettingsDatabase.getDeviceDescription(activity.getContentResolver());
			baseUrl = settings.getHostname();
			// Must match the icon path pattern used in getView.
			iconPathPrefix = settings.getIconsDir() + "/icon_";

			// Read on the UI thread here so doInBackground can send the screen size.
			metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Display the progress dialog
			progressDialog = WaitDialog.showProgress(activity, activity.getString(R.string.accountlist_progress_title),
					activity.getString(R.string.accountlist_progress_msgaccounts),
					true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the progress dialog cancels the download unless it has
							// already finished.
							if (getStatus() != AsyncTask.Status.FINISHED)
								cancel(true);
						}
					});
		}
	}

	private DatabaseHelper dbHelper;

	private AccountAdapter adapter = null;

	protected void refreshAccountList() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SettingsDatabase.CacheInfo session = SettingsDatabase.readCacheInfo(db);
		adapter.session = session;

		boolean offline = AppSettings.getInstance(this).isOffline();
		// When offline with no cached token there is nothing to show, so the list is emptied.
		if (offline && !session.hasToken()) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		} else {
			String[] args = { session.token };
			Cursor dbc = null;
			try {
				adapter.clear();

				// First add the Account entries that have the same token
				// as our offline session
				dbc = db.query("Account", org.norrilio.android.Account.COLUMNS, "mobileToken = ?", args, null, null, "COALESCE(\"status\", \"\") ASC, \"account_id\" ASC");
				dbc.moveToFirst();
				while (!dbc.isAfterLast()) {
					// Rows with a null first column are skipped.
					if (!dbc.isNull(0)) {
						org.norrilio.android.Account acct = new org.norrilio.android.Account(dbc);
						adapter.add(acct);
					}
					dbc.moveToNext();
				}
				dbc.close();
				
				// If we're online, follow up with the rest of the Account entries
				if (!offline) {
					dbc = db.query("Account", org.norrilio.android.Account.COLUMNS, "mobileToken <> ?", args, null, null, "COALESCE(\"status\", \"\") ASC, \"account_id\" ASC");
					dbc.moveToFirst();
					while (!dbc.isAfterLast()) {
						if (!dbc.isNull(0)) {
							org.norrilio.android.Account acct = new org.norrilio.android.Account(dbc);
							adapter.add(acct);
						}
						dbc.moveToNext();
					}
				}
			} finally {
				// Cleanup
				if (dbc != null)
					dbc.close();
				db.close();
				
				// Placed in finally so the list is redrawn even if a query throws, as the adapter
				// does not notify on its own.
				adapter.notifyDataSetChanged();
			}
		}
	}
}
