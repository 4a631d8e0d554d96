/*
 * Backs the advanced settings tab. It fills the host and service fields from AppSettings, sends
 * every button of the config_advanced layout to onClick, and runs the chosen action. A connection
 * test reads the fields, plus proxy values from tab 1 of SettingTabActivity, and starts a
 * PingTask; getConnectionParams and setHostAndService let other code read or set the same fields.
 * The erase, icon-reset and compact actions each open a writable database from the DatabaseHelper
 * made in onCreate and close it when done, so onCreate must run before any of them. The erase
 * actions in onClick run only from the yes button of a confirmation dialog, while compactDatabase
 * runs at once.
 */
package org.norrilio.android.assetui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.norrilio.android.Account;
import org.norrilio.android.AppSettings;
import org.norrilio.android.Asset;
import org.norrilio.android.AssetCategoryDao;
import org.norrilio.android.ImageItem;
import org.norrilio.android.AuditDao;
import org.norrilio.android.CategoryDao;
import org.norrilio.android.DatabaseHelper;
import org.norrilio.android.GroupsTable;
import org.norrilio.android.InputUtil;
import org.norrilio.android.KbpEntry;
import org.norrilio.android.MetaTagTable;
import org.norrilio.android.PingTask;
import org.norrilio.android.R;
import org.norrilio.android.SelectionGroupTable;
import org.norrilio.android.SettingsDatabase;
import org.norrilio.android.activity.SettingTabActivity;

public class AdvancedConfigFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Root of the inflated layout, set in onCreateView.
	 */
	View advancedView;
	/**
	 * Both fields stay null until onCreateView finds them, and every reader checks for null and
	 * then falls back to an empty string or does nothing.
	 */
	EditText hostField = null;
	EditText serviceField = null;
	private DatabaseHelper dbHelper;
	/**
	 * Latest ping started by runPingTest, kept so that a later test can cancel one that is still
	 * running.
	 */
	AsyncTask<Void, Void, PingTask.PingResult> pingTask = null;

	/**
	 * Tests the server using the current field text rather than the saved settings. Both values
	 * are normalized by SettingsDatabase first, and the proxy values come from tab 1 when the host
	 * activity is a SettingTabActivity.
	 */
	private void runPingTest()
	{
		InputUtil.hideKeyboard(getActivity());

		String hostname = "";
		String service = "";

		if (hostField != null)
		{
			hostname = hostField.getText().toString();
		}
		if (serviceField != null)
		{
			service = serviceField.getText().toString();
		}
		hostname = SettingsDatabase.normalizeHostname(hostname);
		service = SettingsDatabase.normalizeServicePath(service);

		String proxyUrl = null;
		String proxyPort = null;
		String proxyUsername = null;
		String proxyPassword = null;

		FragmentActivity p = getActivity();
		if (p instanceof SettingTabActivity)
		{
			SettingTabActivity settingsActivity = (SettingTabActivity) p;
			Map<String, String> settings = settingsActivity.getTabSettings(1);
			proxyUrl = settings.get("proxy_url");
			proxyPort = settings.get("proxy_port");
			proxyUsername = settings.get("proxy_username");
			proxyPassword = settings.get("proxy_password");
		}

		// A proxy key missing from the tab map, or a host that is not a SettingTabActivity, ends
		// up as an empty string, so the checks below never see null.
		if (proxyUrl == null)
		{
			proxyUrl = "";
		}
		if (proxyPort == null)
		{
			proxyPort = "";
		}
		if (proxyUsername == null)
		{
			proxyUsername = "";
		}
		if (proxyPassword == null)
		{
			proxyPassword = "";
		}

		// Only one ping runs at a time: an unfinished earlier task is cancelled with interrupt
		// before the new one starts.
		if (pingTask != null && pingTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			pingTask.cancel(true);
			pingTask = null;
		}

		PingTask.ProxyConfig proxyConfig = null;

		// An empty proxy URL means no proxy, and PingTask gets null; credentials are attached only
		// when non-empty, so blank fields leave those members unset.
		if (proxyUrl.length() != 0)
		{
			proxyConfig = new PingTask.ProxyConfig();
			proxyConfig.host = proxyUrl;
			proxyConfig.port = proxyPort;
			if (!proxyUsername.isEmpty())
			{
				proxyConfig.username = proxyUsername;
			}
			if (!proxyPassword.isEmpty())
			{
				proxyConfig.password = proxyPassword;
			}
		}

		// execute returns the task itself, which is kept so the next test can cancel it.
		pingTask = new PingTask(this.getActivity(), hostname, service, proxyConfig).execute();
	}

	/**
	 * Asks for confirmation, and on yes tells the settings activity to save all of its tabs; a
	 * host activity of any other type leads to no action.
	 */
	private void confirmResetSettings()
	{
		InputUtil.hideKeyboard(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.configuration_warning_reset_title);
		builder.setCancelable(true);
		builder.setMessage(R.string.configuration_warning_reset_message);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				FragmentActivity p = getActivity();
				if (p instanceof SettingTabActivity)
				{
					((SettingTabActivity) p).saveAllTabs();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// user aborted, nothing to do
			}
		});
		builder.show();
	}

	private void showHostMenu(View v)
	{
		FragmentActivity activity = this.getActivity();
		if (activity == null)
		{
			return;
		}

		PopupMenu popup = new PopupMenu(activity, v);
		Menu menu = popup.getMenu();

		// Each item's order equals its array index, because Menu.NONE is 0; the click handler
		// reads it back with getOrder to pick the matching entry of the parallel host array.
		String[] names = this.getResources().getStringArray(R.array.configuration_select_host_names);
		for (int i = 0; i < names.length; ++i)
		{
			menu.add(android.view.Menu.NONE, android.view.Menu.NONE, android.view.Menu.NONE + i, names[i]);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				String[] values = getResources().getStringArray(R.array.configuration_select_host_host);
				int index = menuItem.getOrder();
				// Guards against the name and host arrays differing in length. For example, with
				// three names and two hosts the third item returns false and changes nothing.
				if (index < 0 || index >= values.length)
				{
					return false;
				}
				// A null service leaves the service field as it is, so picking a preset replaces
				// only the host.
				setHostAndService(values[index], null);
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Does nothing if the fragment is detached, and shows no message text if the layout lacks the
	 * text view.
	 */
	private void showInfoDialog(int titleId, int messageId)
	{
		FragmentActivity activity = this.getActivity();
		if (activity == null)
		{
			return;
		}

		final Dialog dialog = new Dialog(activity);

		// re-use generic dialog
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setTitle(titleId);

		TextView info = dialog.findViewById(R.id.text);
		if (info != null)
		{
			info.setText(messageId);
		}
		dialog.show();
	}


	/**
	 * Deletes children depth first, recursing into subdirectories with deleteRoot false. It keeps
	 * trying the rest after any failed delete but then reports false, and a path that does not
	 * exist counts as success.
	 */
	public static boolean deleteRecursive(File file, boolean deleteRoot)
	{
		if (!file.exists())
		{
			return true;
		}
		boolean success = true;

		if (file.isDirectory())
		{
			for (File child : file.listFiles())
			{
				if (child.isDirectory())
				{
					if (!deleteRecursive(child, false))
					{
						success = false;
					}
				}
				else if (!child.delete())
				{
					success = false;
				}
			}
		}
		if (deleteRoot || file.delete())
		{
			return success;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Clears account, asset, audit, image, category and meta data, plus every knowledge-tree table
	 * and version, in one transaction, so an exception rolls the database part back. The icon
	 * directory is deleted only after the database is closed, and is skipped if any step threw.
	 */
	public void eraseAllCaches()
	{
		File dir = new File(AppSettings.getInstance(getActivity()).getIconsDir() + "/");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			Account.deleteAll(db);
			SettingsDatabase.resetCache(db);
			AppSettings.getInstance(getActivity()).setCachedToken(null);
			Asset.deleteAll(db);
			AuditDao.clearAll(db);
			ImageItem.deleteAll(db);
			AssetCategoryDao.clearAll(db);
			SettingsDatabase.deleteMetaVariables(db);
			AppSettings.getInstance(getActivity()).clearSettings();
			// The knowledge-tree versions go to 0 in the same transaction that empties their
			// tables, so a commit changes both or neither.
			SettingsDatabase.setKtVersion(db, 0);
			SettingsDatabase.setMetaTagVersion(db, 0);
			KbpEntry.clearAll(db);
			MetaTagTable.clearMetaTags(db);
			CategoryDao.clearAll(db);
			SelectionGroupTable.clearAll(db);
			GroupsTable.clearGroups(db);

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
		deleteRecursive(dir, true);
	}

	/**
	 * Marks every KBPList row as having no icon, since the update has no where clause, and then
	 * deletes the icon files so the flags and the files agree. The single update runs without an
	 * explicit transaction.
	 */
	public void resetIconCache()
	{
		InputUtil.hideKeyboard(getActivity());

		File dir = new File(AppSettings.getInstance(getActivity()).getIconsDir() + "/");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("have_icon", 0);
			db.update("KBPList", values, null, null);
		}
		finally
		{
			if( db != null )
			{
				db.close();
			}
		}

		deleteRecursive(dir, true);
	}


	/**
	 * Clears the knowledge-tree tables and their versions in one transaction, then the icon flags
	 * and files. Nothing is cleared until the user confirms.
	 */
	public void confirmEraseKnowledgeTree()
	{
		InputUtil.hideKeyboard(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.configuration_warning_erase_knowledgetree_title);
		builder.setCancelable(true);
		builder.setMessage(R.string.configuration_warning_erase_knowledgetree_message);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// user been warned, erase it
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// All seven steps commit or roll back together, because setTransactionSuccessful
				// is reached only when none of them throws.
				db.beginTransaction();
				try
				{
					SettingsDatabase.setKtVersion(db, 0);
					SettingsDatabase.setMetaTagVersion(db, 0);
					KbpEntry.clearAll(db);
					MetaTagTable.clearMetaTags(db);
					CategoryDao.clearAll(db);
					SelectionGroupTable.clearAll(db);
					GroupsTable.clearGroups(db);

					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
					db.close();
				}
				// Called after the transaction has ended and its database is closed, because
				// resetIconCache opens and closes its own database.
				resetIconCache();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// user been warned, do not erase it.
			}
		});
		builder.show();
	}

	/**
	 * Returns the raw text of both fields under hostname and service, without the normalization
	 * that runPingTest applies; a field that is not yet inflated gives an empty string.
	 */
	public Map<String, String> getConnectionParams()
	{
		Map<String, String> settings = new HashMap<>();
		String hostname = "";
		String service = "";

		if (hostField != null)
		{
			hostname = hostField.getText().toString();
		}
		if (serviceField != null)
		{
			service = serviceField.getText().toString();
		}
		settings.put("hostname", hostname);
		settings.put("service", service);
		return settings;
	}

	/**
	 * Puts the built-in default host and service path back into the fields only; nothing is saved
	 * here.
	 */
	public void resetHostFields()
	{
		if (hostField != null)
		{
			hostField.setText("https://app.assethub.example");
		}

		if (serviceField != null)
		{
			serviceField.setText("/service/mobile");
		}
	}

	/**
	 * A null argument leaves that field unchanged, which lets callers replace just one of the two.
	 */
	public void setHostAndService(String host, String service)
	{
		if (hostField != null && host != null)
		{
			hostField.setText(host);
		}
		if (serviceField != null && service != null)
		{
			serviceField.setText(service);
		}
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		// One helper serves every action below, and each action still opens and closes its own
		// database from it.
		dbHelper = new DatabaseHelper(this.getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		advancedView = inflater.inflate(R.layout.config_advanced, container, false);

		AppSettings baseSettings = AppSettings.getInstance(getActivity());
		hostField = advancedView.findViewById(R.id.hostname);
		if (hostField != null)
		{
			// The fields start from the saved AppSettings values, not from the unsaved tab
			// settings.
			hostField.setText(baseSettings.getHostname());
		}
		serviceField = advancedView.findViewById(R.id.service);
		if (serviceField != null)
		{
			serviceField.setText(baseSettings.getService());
		}
		Button pingNow = advancedView.findViewById(R.id.ping_test2);
		pingNow.setOnClickListener(this);

		Button resetSettings = advancedView.findViewById(R.id.reset_settings);
		resetSettings.setOnClickListener(this);

		Button eraseCacheButton = advancedView.findViewById(R.id.erase_account_cache);
		eraseCacheButton.setOnClickListener(this);

		Button eraseKtButton = advancedView.findViewById(R.id.erase_kt_cache);
		eraseKtButton.setOnClickListener(this);

		Button compactDbButton = advancedView.findViewById(R.id.compact_database);
		compactDbButton.setOnClickListener(this);

		Button selectHost = advancedView.findViewById(R.id.host_more);
		selectHost.setOnClickListener(this);
		// The preset host menu opens from debug_select_host, while host_more and service_more only
		// show help text.
		advancedView.findViewById(R.id.debug_select_host).setOnClickListener(this);

		Button selectService = advancedView.findViewById(R.id.service_more);
		selectService.setOnClickListener(this);


		return advancedView;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.host_more:
			showInfoDialog(R.string.configuration_label_host, R.string.configuration_summary_host);
			break;
		case R.id.debug_select_host:
			showHostMenu(v);
			break;
		case R.id.service_more:
			showInfoDialog(R.string.configuration_label_service, R.string.configuration_summary_service);
			break;
		case R.id.ping_test2:
			runPingTest();
			break;
		case R.id.reset_settings:
			confirmResetSettings();
			break;
		case R.id.erase_account_cache:
			confirmEraseAccount();
			break;
		case R.id.erase_kt_cache:
			confirmEraseKnowledgeTree();
			break;
		case R.id.compact_database:
			compactDatabase();
			break;
		}
	}

	/**
	 * Runs VACUUM on the calling thread and then reports success in a dialog. If VACUUM throws, no
	 * dialog appears, and the database is closed either way.
	 */
	public void compactDatabase()
	{
		InputUtil.hideKeyboard(getActivity());
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try
		{
			database.execSQL("VACUUM");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
			alertDialog.setTitle(R.string.configuration_complete_compact_database_title);
			alertDialog.setCancelable(true);
			alertDialog.setMessage(R.string.configuration_complete_compact_database_message);
			alertDialog.setPositiveButton(android.R.string.ok, null);
			alertDialog.create().show();
		}
		finally
		{
			database.close();
		}
	}

	public void confirmEraseAccount()
	{
		InputUtil.hideKeyboard(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.configuration_warning_erase_account_title);
		builder.setCancelable(true);
		builder.setMessage(R.string.configuration_warning_erase_account_message);
		// Same clearing as eraseAllCaches, minus the knowledge-tree tables and versions, and
		// without deleting icon files.
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The account data is cleared in one transaction: setTransactionSuccessful runs
				// only if every step before it succeeds, so any exception rolls the database
				// changes back.
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				try
				{
					Account.deleteAll(db);
					SettingsDatabase.resetCache(db);
					AppSettings.getInstance(getActivity()).setCachedToken(null);
					Asset.deleteAll(db);
					AuditDao.clearAll(db);
					ImageItem.deleteAll(db);
					AssetCategoryDao.clearAll(db);
					SettingsDatabase.deleteMetaVariables(db);
					AppSettings.getInstance(getActivity()).clearSettings();
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
					db.close();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// user been warned, do not erase it.
			}
		});
		builder.show();
	}
}
