/*
 * Shows the images attached to one asset record from the local Images table, and lets the user
 * view one at full size, delete it, or add new ones from the camera or a gallery picker. onCreate
 * reads the asset id, account token and asset name from the intent extras. loadImages then fills
 * images, sorted with AssetComparator, and missingImages, which holds the rows that are not new
 * and have no local thumbnail; ThumbnailTask may then fetch those thumbnails from the server.
 * Tapping an item makes it selectedImage and decodes its file into fullImageView, and
 * FullImageTask may download the full image when only the server has it. The static camera and
 * gallery launchers use request codes 1001 and 1002, which onActivityResult handles by importing
 * into the database and restarting the activity. The static sources list built by loadSources is
 * shared by every instance and decides which add options exist.
 */
package org.norrilio.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;
import org.xmlrpc.android.XMLRPCHttpException;

public class Image extends AppCompatActivity
		implements View.OnClickListener,
						ImageAdapter.OnItemClickListener
{
	/**
	 * Static, so all instances share one list. loadSources rebuilds it, and hasSources and
	 * showSourcePicker read it; its order is the order shown in the picker.
	 */
	static List<SourceItem> sources = new ArrayList<>();
	/**
	 * Once true, loadSources does nothing unless it is called with enabled set to true.
	 */
	private static boolean sourcesLoaded = false;
	
	// Record properties
	int assetId = 0;
	/**
	 * Keeps this empty default only when the intent has no extras bundle at all; a bundle without
	 * the "assetname" key makes getString return null.
	 */
	String assetName = "";
	/**
	 * Null means no server work: both the thumbnail download and the full-image download require a
	 * non-null token.
	 */
	String accountToken = null;
	
	// UI pieces
	LinearLayout deleteLayout = null;
	LinearLayout addLayout = null;
	/**
	 * Declared as the base type, but onCreate assigns an AssetComparator. addOrUpdateImage uses it
	 * to find insert positions, so it must be the same ordering that loadImages sorts with.
	 */
	CreatedComparator comparator = null;
	/**
	 * The adapter holds this same list object, so each change to it must be followed by the
	 * matching adapter notify call, or the RecyclerView and the list fall out of step.
	 */
	ArrayList<ImageItem> images = null;
	/**
	 * The subset of images that are not new and whose thumbnail file is null or absent.
	 * ThumbnailTask copies it into an array when it is constructed.
	 */
	ArrayList<ImageItem> missingImages = null;
	RecyclerView recyclerView = null;
	View emptyView = null;
	ImageAdapter adapter = null;
	ImageView fullImageView = null;
	/**
	 * The item shown in fullImageView, or null when none is shown; the delete button is made
	 * visible only after a selection is made.
	 */
	ImageItem selectedImage = null;
	
	// Async tasks that may be running
	AsyncTask<Void, ThumbnailTask.ProgressUpdate, ThumbnailTask.ThumbnailResult> thumbnailTask = null;
	AsyncTask<Void, Void, FullImageTask.FetchResult> fullImageTask = null;
	
	/**
	 * Each operation opens its own SQLiteDatabase from this helper and closes it when done; no
	 * handle is kept across calls.
	 */
	private DatabaseHelper database;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image);
		
		database = new DatabaseHelper(this);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			// Bundle.getInt gives 0 for a missing key and getString gives null; an id of 0 or a
			// null token turns off the download paths below.
			assetId = bundle.getInt("asset_id");
			accountToken = bundle.getString("account_token");
			assetName = bundle.getString("assetname");
		}
		
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
			bar.setTitle(assetName);
		}

		// Both buttons start hidden: delete until an item is selected, and add until
		// onRequestPermissionsResult finds at least one source.
		deleteLayout = (LinearLayout) findViewById(R.id.delete_button);
		if (deleteLayout != null)
		{
			deleteLayout.setOnClickListener(this);
			deleteLayout.setVisibility(View.GONE);
		}

		addLayout = (LinearLayout) findViewById(R.id.add_image);
		if (addLayout != null)
		{
			addLayout.setOnClickListener(this);
			addLayout.setVisibility(View.GONE);
		}
		
		fullImageView = (ImageView) findViewById(R.id.asset_fullimage);
		
		images = new ArrayList<>();
		missingImages = new ArrayList<>();
		// This one comparator object is used both for the full sort in loadImages and for single
		// inserts in addOrUpdateImage.
		comparator = new AssetComparator();
		Configuration screenConfig = getResources().getConfiguration();
		int orientation = screenConfig.orientation;
		// Portrait gives a horizontal strip and landscape a vertical list. The choice is made once
		// here, and the layout manager is built from it.
		int direction = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
					RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
		recyclerView = (RecyclerView) findViewById(R.id.imagerecycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, direction, false));
		// The adapter gets the live images list, which is still empty at this point; loadImages
		// fills it later and notifies.
		adapter = new ImageAdapter(this, images);
		adapter.setOnItemClickListener(this);
		recyclerView.setAdapter(adapter);
		
		emptyView = findViewById(android.R.id.empty);
		if (emptyView != null)
		{
			// The observer below fires only on later changes, so the starting state is set here by
			// hand; with an empty list the empty view starts visible.
			emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
			// Keeps the empty view in step with the item count for full refreshes, inserts and
			// removals, which are the three notify calls this activity uses to change the count.
			adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
			{
				@Override
				public void onChanged()
				{
					super.onChanged();
					refreshEmptyView();
				}

				@Override
				public void onItemRangeInserted(int positionStart, int itemCount)
				{
					super.onItemRangeInserted(positionStart, itemCount);
					refreshEmptyView();
				}

				@Override
				public void onItemRangeRemoved(int positionStart, int itemCount)
				{
					super.onItemRangeRemoved(positionStart, itemCount);
					refreshEmptyView();
				}
				
				void refreshEmptyView()
				{
					emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
				}
			});
		}
		
		// loadImages runs first in the condition, so the list is filled even when offline or
		// without a token. The download is considered only when it returns true, that is when at
		// least one thumbnail is missing.
		if (loadImages()
				&& (assetId > 0)
				&& (accountToken != null)
				&& (!AppSettings.getInstance(this).isOffline()))
		{
			// The resolved policy picks one of three paths: ask the user, download at once, or,
			// for any other value, do nothing.
			switch (SettingsDatabase.resolveConnectionPolicy(
					this, AppSettings.getInstance(this).getThumbnailsWithAsset()))
			{
				case ASK:
					new AlertDialog.Builder(this)
						.setTitle("Download thumbnails")
						.setMessage("Do you want to download the missing thumbnails from the server ?")
						.setPositiveButton("Download", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(
										DialogInterface dialog,
										int which)
								{
									// The token is checked again because this click arrives long
									// after onCreate has returned.
									if (accountToken != null)
										thumbnailTask = new ThumbnailTask(
												Image.this,
												accountToken,
												missingImages).execute();
									dialog.dismiss();
								}
							})
						.setNegativeButton("No", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(
										DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							})
						.show();
					break;
					
				case YES:
					// The task copies missingImages into an array now, so a later loadImages that
					// clears the list does not change what it downloads.
					thumbnailTask = new ThumbnailTask(
							this, accountToken, missingImages).execute();
					break;
					
				default:
					break;
			}
		}

		// Collects only the permissions that settings do not already record as granted; the null
		// argument makes it build a new set.
		Set<String> permissions = collectPermissions(
				AppSettings.getInstance(getApplicationContext()), null);
		// Calling the result handler with request code 1 and empty arrays runs the same path as a
		// real answer. It calls loadSources with enabled true and sets the add button from what
		// settings already hold, so the button is right before any system prompt.
		onRequestPermissionsResult(1, new String[0], new int[0]);
		// The system is asked only when something is missing. Its answer comes back to
		// onRequestPermissionsResult with the same code 1, which rebuilds the sources again.
		if (!permissions.isEmpty())
			ActivityCompat.requestPermissions(this,
					permissions.toArray(new String[0]), 1);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// A task still running is cancelled and dropped here. Cancelling leads to onCancelled,
		// which calls onPostExecute with null and so closes its progress dialog and clears the
		// keep-screen-on flag without showing any result.
		if ((thumbnailTask != null)
				&& (thumbnailTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			thumbnailTask.cancel(true);
			thumbnailTask = null;
		}
		
		if ((fullImageTask != null)
				&& (fullImageTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			fullImageTask.cancel(true);
			fullImageTask = null;
		}

		// The full-size bitmap's memory is released on leaving. The selection is also cleared, so
		// on return no image shows and delete stays hidden until the next tap.
		Drawable oldDrawable = fullImageView.getDrawable();
		if (oldDrawable != null)
		{
			// The cast holds because, in this class, fullImageView only ever gets its content
			// through setImageBitmap.
			Bitmap oldBitmap = ((BitmapDrawable)oldDrawable).getBitmap();
			if (oldBitmap != null)
				oldBitmap.recycle();
		}
		fullImageView.setImageBitmap(null);
		selectedImage = null;
		deleteLayout.setVisibility(View.GONE);
	}

	/**
	 * Launches an image-capture app that writes into the fixed capture file through a FileProvider
	 * URI, with request code 1001. Each failure path only sets builder, and the single block at
	 * the end shows that one error dialog.
	 */
	public static void startCamera(Activity activity)
	{
		Intent callIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		
		AlertDialog.Builder builder = null;
		// A null result means no installed app can handle image capture.
		if (callIntent.resolveActivity(activity.getPackageManager()) != null)
		{
			// Passing clean as true deletes any earlier capture first, so the exists check in
			// importCapture and importCaptureIntoDb can only see a file this capture wrote.
			File captureFile = getCaptureFile(activity, true);
			if (captureFile != null)
			{
				try
				{
					// The authority string must match the FileProvider authority registered for
					// the app, or getUriForFile throws and the generic error dialog is shown.
					Uri uri = FileProvider.getUriForFile(activity,
							"org.norrilio.android.fileprovider",
							captureFile);
					callIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					// On API levels below 21 the write grant for the output URI is carried only
					// through ClipData, which works together with the grant flag added next.
					if (Build.VERSION.SDK_INT < 21)
						callIntent.setClipData(
								ClipData.newRawUri("image", uri));
					callIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					callIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					
					// 1001 is the code onActivityResult handles by calling importCaptureIntoDb.
					activity.startActivityForResult(callIntent, 1001);
				}
				
				catch (Exception exc)
				{
					builder = new AlertDialog.Builder(activity)
							.setTitle("Error")
							.setMessage("Unable to start camera");
				}
			}
			else
				builder = new AlertDialog.Builder(activity)
						.setTitle(R.string.imagecapture_error_title)
						.setMessage(R.string.imagecapture_error_nomedia);
		}
		else
			builder = new AlertDialog.Builder(activity)
					.setTitle(R.string.imagecapture_error_title)
					.setMessage("Unable to open camera");
		
		// Reached with a builder only on a failure path; a successful launch leaves builder null
		// and shows nothing.
		if (builder != null)
			builder.setNegativeButton(R.string.button_cancel, null)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
	}
	
	/**
	 * Opens a content picker for images, wrapped in a chooser, with request code 1002; when no app
	 * handles the intent, an error dialog is shown instead.
	 */
	public static void startGallery(Activity activity)
	{
		Intent callIntent = new Intent(
				Intent.ACTION_GET_CONTENT);
		
		AlertDialog.Builder builder = null;
		if (callIntent.resolveActivity(
				activity.getPackageManager()) == null)
		{
			builder = new AlertDialog.Builder(activity)
					.setTitle("Error")
					.setMessage("Unable to open gallery");
		}
		else
		{
			// ACTION_GET_CONTENT needs a type. From API 19 the extra below narrows the choice to
			// JPEG, PNG and GIF, while older versions accept any image type.
			callIntent.setType("image/*");
			if (Build.VERSION.SDK_INT >= 19)
			{
				String[] mimetypes = { "image/jpeg", "image/png", "image/gif" };
				callIntent.putExtra(
						Intent.EXTRA_MIME_TYPES, mimetypes);
			}
			
			activity.startActivityForResult(
					Intent.createChooser(
							callIntent, "Select Picture"), 1002);
		}
		
		if (builder != null)
			builder.setNegativeButton(R.string.button_cancel, null)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
	}
	
	/**
	 * Returns the copied file, or null after showing an error dialog; failures are reported to the
	 * user and never thrown.
	 */
	public static File importCapture(Context context, String accountToken)
	{
		File captureFile = getCaptureFile(context, false);
		// Passing clean as false only finds the path; a missing file means the camera app wrote
		// nothing there.
		if ((captureFile == null) || !captureFile.exists())
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_nofile);
			errorDialog.show();
			return null;
		}
		
		return importUri(context, accountToken, Uri.fromFile(captureFile));
	}
	
	/**
	 * Returns null with an error dialog when there is no result intent or it carries no URI.
	 */
	public static File importPicked(
			Context context, Intent data, String accountToken)
	{
		Uri uri = (data != null ? data.getData() : null);
		if (uri == null)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_nofile);
			errorDialog.show();
			return null;
		}
		
		return importUri(context, accountToken, uri);
	}
	
	/**
	 * Copies the content at uri through ImageItem.copyUriToFile and turns each failure into a
	 * dialog and a null result. The catch order matters: FileNotFoundException is a subclass of
	 * IOException, so it must be caught first to get its own message.
	 */
	protected static File importUri(
			Context context, String accountToken, Uri uri)
	{
		try
		{
			return ImageItem.copyUriToFile(context, uri, accountToken);
		}
		
		catch (FileNotFoundException errorFnf)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_nofile);
			errorDialog.setExtraMessage(errorFnf.getMessage());
			errorDialog.show();
		}

		catch (IOException errorIo)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_ioerr);
			errorDialog.setExtraMessage(errorIo.getMessage());
			errorDialog.show();
		}

		catch (Exception errorOther)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_unknown);
			errorDialog.setExtraMessage(errorOther.getMessage());
			errorDialog.show();
		}
		return null;
	}
	
	/**
	 * Returns true only when the capture file exists and its row was inserted into Images; every
	 * failure has already shown a dialog.
	 */
	public static boolean importCaptureIntoDb(
			Context context, DatabaseHelper dbHelper, int assetId)
	{
		File captureFile = getCaptureFile(context, false);
		if ((captureFile == null) || !captureFile.exists())
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_nofile);
			errorDialog.show();
			return false;
		}
		
		return importUriIntoDb(
				context, dbHelper, assetId, Uri.fromFile(captureFile));
	}
	
	/**
	 * Same contract as importCaptureIntoDb, with the image URI taken from the picker's result
	 * intent.
	 */
	public static boolean importPickedIntoDb(
			Context context, DatabaseHelper dbHelper, Intent data, int assetId)
	{
		Uri uri = (data != null ? data.getData() : null);
		if (uri == null)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_nofile);
			errorDialog.show();
			return false;
		}
		
		return importUriIntoDb(
				context, dbHelper, assetId, uri);
	}
	
	/**
	 * Builds an ImageItem from the URI and inserts its values into the Images table. insertOrThrow
	 * throws SQLException instead of returning -1, which sends a failed insert to the
	 * database-update message.
	 */
	protected static boolean importUriIntoDb(
			Context context, DatabaseHelper dbHelper, int assetId, Uri uri)
	{
		ImageItem imported = null;
		SQLiteDatabase database = null;
		boolean inserted = false;
		try
		{
			imported = ImageItem.createFromUri(
					context, assetId, uri);
			
			database = dbHelper.getWritableDatabase();
			database.insertOrThrow("Images", null,
					imported.toContentValues());
			// The handle is closed on the success path before inserted is set. The finally block
			// still runs after return true, but it sees inserted as true and skips cleanup.
			database.close();
			inserted = true;
			return true;
		}
		
		catch (FileNotFoundException errorFnf)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_nofile);
			errorDialog.setExtraMessage(errorFnf.getMessage());
			errorDialog.show();
		}

		catch (IOException errorIo)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_ioerr);
			errorDialog.setExtraMessage(errorIo.getMessage());
			errorDialog.show();
		}

		catch (SQLException cantUpdate)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_dbupdate);
			errorDialog.setExtraMessage(cantUpdate.getMessage());
			errorDialog.show();
		}

		catch (Exception errorOther)
		{
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(context);
			errorDialog.setTitleResource(R.string.imagecapture_error_title);
			errorDialog.setMessageResource(R.string.imagecapture_error_unknown);
			errorDialog.setExtraMessage(errorOther.getMessage());
			errorDialog.show();
		}
		
		finally
		{
			// The imported record is only released when the insert did not succeed
			if (!inserted)
			{
				// On any failure, deleteFiles is called on a partly imported item, so files made
				// by createFromUri are not left without a row, and a handle opened before the
				// failure is closed.
				if (imported != null)
					imported.deleteFiles();
				if (database != null)
					database.close();
			}
		}
		return false;
	}
	
	/**
	 * Always the same file name in the images directory, so each capture replaces the last one.
	 * Returns null when ImageItem.getImagesDir gives no directory.
	 */
	protected static File getCaptureFile(Context context, boolean clean)
	{
		File directory = ImageItem.getImagesDir(context);
		if (directory == null)
			return null;
		
		File targetFile = new File(directory, "capture.jpg");
		if (clean)
			//noinspection ResultOfMethodCallIgnored
			targetFile.delete();
		return targetFile;
	}
	
	/**
	 * Adds to the given set, or to a new one when it is null, every permission that settings do
	 * not report as granted, and returns that set. Storage permissions are checked only below API
	 * 19, and the camera permission only under the option test below.
	 */
	public static Set<String> collectPermissions(
			AppSettings settings, Set<String> permissions)
	{
		if (permissions == null)
			permissions = new HashSet<>();
		
		if (Build.VERSION.SDK_INT < 19) /* KITKAT */
		{
			if (!settings.getPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			// The identity test against Boolean.TRUE treats both a false and a null result as not
			// granted.
			if (settings.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != Boolean.TRUE)
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// The camera permission is collected only when this option reads 5, the same value passed
		// as the call's second argument.
		if (settings.getOption("opt_camera_state", 5) == 5)
		{
			if (settings.getPermission(Manifest.permission.CAMERA) != Boolean.TRUE)
				permissions.add(Manifest.permission.CAMERA);
		}
		return permissions;
	}
	
	public static boolean hasSources()
	{
		return !Image.sources.isEmpty();
	}
	
	/**
	 * With no sources it returns false. With exactly one source it starts it directly without a
	 * dialog. With more, it shows a single-choice dialog with the first entry preselected and
	 * returns true, even if the user then cancels.
	 */
	public static boolean showSourcePicker(final Activity activity)
	{
		if (Image.sources.isEmpty())
			return false;
		else if (Image.sources.size() == 1)
		{
			SourceItem selectedChoice = Image.sources.get(0);
			if ((selectedChoice == null) || (selectedChoice.source == null))
				return false;
			
			return startSource(activity, selectedChoice.source);
		}

		ArrayAdapter<SourceItem> choices = new ArrayAdapter<>(
				activity, android.R.layout.simple_list_item_single_choice, Image.sources);
		AlertDialog.Builder pickerDialog = new AlertDialog.Builder(
				activity);
		pickerDialog.setTitle(R.string.imagecapture_source_selecttext);
		pickerDialog.setSingleChoiceItems(choices, 0, null);
		pickerDialog.setCancelable(true);
		pickerDialog.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int i;
				ListView list = ((AlertDialog)dialog).getListView();
				
				SourceItem selectedChoice = null;
				// Continue does nothing unless exactly one row is checked.
				if (list.getCheckedItemCount() != 1)
					return;
				
				i = list.getCheckedItemPosition();
				ListAdapter items = list.getAdapter();
				// The bounds check keeps a checked position that no longer matches the adapter
				// from reaching getItem.
				if ((i >= 0) && (i < items.getCount()))
				{
					selectedChoice = (SourceItem) items.getItem(i);
					startSource(activity, selectedChoice.source);
				}
			}
		});
		pickerDialog.setNegativeButton(R.string.button_cancel, null);
		
		pickerDialog.create();
		pickerDialog.show();
		return true;
	}
	
	/**
	 * Maps a source to its launcher and returns true once that launcher has been called; only a
	 * value that matches no case returns false.
	 */
	private static boolean startSource(
			Activity activity, ImageSource source)
	{
		switch (source)
		{
			case Gallery:
				Image.startGallery(activity);
				return true;

			case Camera:
				Image.startCamera(activity);
				return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the shared sources list. With enabled false, only the first call ever does work;
	 * the permission path always passes true so new grants take effect. Below API 19 without the
	 * write-storage permission, the list is left empty.
	 */
	public static void loadSources(
			Context context,
			AppSettings settings, boolean enabled)
	{
		if (Image.sourcesLoaded && !enabled)
			return;
		Image.sourcesLoaded = true;
		
		Image.sources.clear();
		if (Build.VERSION.SDK_INT < 19)
		{
			if (!settings.getPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
				return;
		}
		
		// Camera is added first when usable, so it is the preselected first entry in the picker.
		if (SettingsDatabase.isCameraUsable(
				settings.getCameraState()))
			Image.sources.add(new SourceItem(
					context.getString(R.string.imagecapture_source_camera),
					ImageSource.Camera));
		// From API 19 the gallery needs no storage permission; below that it needs the read
		// permission to be recorded as granted.
		if ((Build.VERSION.SDK_INT >= 19)
				|| (settings.getPermission(
						Manifest.permission.READ_EXTERNAL_STORAGE)))
			Image.sources.add(new SourceItem(
					context.getString(R.string.imagecapture_source_gallery),
					ImageSource.Gallery));
	}
	
	/**
	 * Removes the record from the list by object identity, clears the full view if this record is
	 * the current selection, then updates the database through removeOrMarkDeleted.
	 */
	protected void deleteImage(ImageItem imageRecord)
	{
		for (int i = 0; i < images.size(); ++i)
		{
			if (images.get(i) == imageRecord)
			{
				images.remove(i);
				// A targeted removal notice lets the RecyclerView animate the change, and it also
				// fires the observer that updates the empty view.
				adapter.notifyItemRemoved(i); 
				break;
			}
		}
		
		// The selection is matched by both the isNew flag and imageId, so it still matches when
		// the list holds a different object for the same record.
		if ((imageRecord.isNew == selectedImage.isNew)
				&& imageRecord.imageId.equals(selectedImage.imageId))
		{
			// With selectedImage set to null, showFullImage only releases and clears the view and
			// shows no placeholder.
			selectedImage = null;
			showFullImage();
			deleteLayout.setVisibility(View.GONE);
		}
		
		SQLiteDatabase database = this.database.getWritableDatabase();
		try
		{
			// Whether the row is deleted or only flagged is decided inside removeOrMarkDeleted;
			// this method only supplies and closes the handle.
			imageRecord.removeOrMarkDeleted(database);
		}
		
		finally
		{
			if (database != null)
				database.close();
		}
	}
	
	/**
	 * Refills both lists from the rows that queryForAsset returns for assetId. The return value is
	 * true when at least one row needs a thumbnail download, which is what onCreate tests.
	 */
	protected boolean loadImages()
	{
		images.clear();
		missingImages.clear();
		
		SQLiteDatabase database = this.database.getReadableDatabase();
		Cursor cursor = null;
		try
		{
			cursor = ImageItem.queryForAsset(
					database, assetId, false);
			// For an empty cursor isAfterLast is already true, so the loop body never runs and
			// both lists stay empty.
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast())
			{
				ImageItem entry = new ImageItem(cursor);
				// New rows exist only on the device, so they are never queued for a server
				// thumbnail. Example: a row with isNew false and a null fileThumb goes into both
				// lists.
				if (!entry.isNew
						&& ((entry.fileThumb == null)
								|| !entry.fileThumb.exists()))
					missingImages.add(entry);
				images.add(entry);
				
				cursor.moveToNext();
			}
		}
		
		finally
		{
			// The finally block also sorts and notifies, so the adapter matches whatever rows were
			// read even if building an entry throws partway.
			if (cursor != null)
				cursor.close();
			database.close();
			
			Collections.sort(images, comparator);
			adapter.notifyDataSetChanged();
		}
		
		return !missingImages.isEmpty();
	}
	
	/**
	 * Releases the current bitmap and, when there is a selection, decodes its full file in two
	 * passes: first the size only, then a down-sampled image. The do-while(false) lets any break
	 * jump to the placeholder branch.
	 */
	protected void showFullImage()
	{
		Drawable oldDrawable = fullImageView.getDrawable();
		if (oldDrawable != null)
		{
			Bitmap oldBitmap = ((BitmapDrawable)oldDrawable).getBitmap();
			if (oldBitmap != null)
				oldBitmap.recycle();
		}
		fullImageView.setImageBitmap(null);
		
		boolean showed = false;
		if (selectedImage != null)
		do
		{
			if (selectedImage.fileFull != null)
			{
				Bitmap loaded;
				String filename = selectedImage.fileFull.getAbsolutePath();
				BitmapFactory.Options imageOptions = new BitmapFactory.Options();
				imageOptions.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, only outWidth and outHeight are filled;
				// non-positive sizes mean the file is not a readable image, and that case falls
				// back to the placeholder.
				BitmapFactory.decodeFile(filename, imageOptions);
				if ((imageOptions.outHeight <= 0)
						|| (imageOptions.outWidth <= 0))
					break;
				imageOptions.inJustDecodeBounds = false;
				
				// The first guess divides the longer side by 1024; for example, 4000 by 3000 gives
				// 3. It is replaced when the view has a parent view: in a 1000 by 800 parent,
				// 3000/800 = 3 and 4000/1000 = 4, so the sample size becomes 4.
				int sampleSize = Math.max(
						imageOptions.outHeight, imageOptions.outWidth) / 1024;
				if (fullImageView.getParent() instanceof View)
				{
					View ivView = (View) fullImageView.getParent();
					sampleSize = Math.max(
							imageOptions.outHeight / ivView.getHeight(),
							imageOptions.outWidth / ivView.getWidth());
				}

				// The floor of 1 keeps a small image, where the integer division gives 0, at full
				// size; the decoder itself rounds inSampleSize down to a power of two, so 3 works
				// as 2.
				imageOptions.inSampleSize = Math.max(sampleSize, 1);
				loaded = BitmapFactory.decodeFile(filename, imageOptions);
				if (loaded == null)
					break;
				
				fullImageView.setImageBitmap(loaded);
				fullImageView.setVisibility(View.VISIBLE);
				showed = true;
			}
		} while (false);
		
		// A placeholder is shown whenever something is selected but not decoded, including a
		// selection with no full file yet, which onItemClick may then download.
		if ((selectedImage != null) && !showed)
		{
			Bitmap defaultBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.thumb_unknown);
			fullImageView.setImageBitmap(defaultBitmap);
			fullImageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Replaces or refreshes a matching entry in place. Otherwise it inserts the new one in sorted
	 * order. Example: with the same asset, a list created at t1 and t3, and an entry at t2, the
	 * first element greater than the entry is t3, so the entry goes in at index 1.
	 */
	protected void addOrUpdateImage(ImageItem entry)
	{
		for (int i = 0; i < images.size(); ++i)
		{
			ImageItem tmp = images.get(i);
			// The same object means its fields were already changed elsewhere, so only a redraw is
			// needed.
			if (tmp == entry)
			{
				adapter.notifyItemChanged(i);
				return;
			}
			else if (tmp.imageId.equals(entry.imageId))
			{
				images.set(i, entry);
				adapter.notifyItemChanged(i);
				return;
			}
		}
		
		for (int i = 0; i < images.size(); ++i)
		{
			if (comparator.compare(images.get(i), entry) > 0)
			{
				images.add(i, entry);
				adapter.notifyItemInserted(i);
				return;
			}
		}
		
		// No greater element was found, so the entry belongs at the end; this also covers an empty
		// list.
		images.add(entry);
		adapter.notifyItemInserted(images.size() - 1);
	}
	
	/**
	 * Each entry goes through the same search, so the cost grows with list size times entry count.
	 */
	protected void addOrUpdateImages(ImageItem[] entries)
	{
		for (ImageItem entry : entries)
			addOrUpdateImage(entry);
	}
	
	/**
	 * Selects the tapped item, shows it or the placeholder, and, if the full image exists only on
	 * the server and a token is present, downloads it according to the connection policy or
	 * explains that offline mode prevents it.
	 */
	@Override
	public void onItemClick(View view, int position)
	{
		ImageItem selectedItem = null;
		if ((position >= 0) && (position < images.size()))
			selectedItem = images.get(position);
		if (selectedItem == null)
			return;
		
		selectedImage = selectedItem;
		deleteLayout.setVisibility(View.VISIBLE);
		showFullImage();
		
		// The download check runs after showFullImage, so the placeholder is already visible while
		// the user decides or the download runs.
		if (!selectedImage.isNew
				&& (selectedImage.fileFull == null)
				&& (accountToken != null))
		{
			if (!AppSettings.getInstance(this).isOffline())
			{
				switch (SettingsDatabase.resolveConnectionPolicy(
						this, AppSettings.getInstance(this).getImagesWhenClicked()))
				{
					case ASK:
						new AlertDialog.Builder(this)
								.setTitle("Download full image")
								.setMessage("Do you want to download the full image from the server ?")
								.setPositiveButton("Download", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog, int which)
									{
										if (accountToken != null)
											fullImageTask = new FullImageTask(
													Image.this,
													accountToken,
													selectedImage).execute();
										dialog.dismiss();
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								})
								.show();
						break;
							
					case YES:
						fullImageTask = new FullImageTask(
								this,
								accountToken,
								selectedImage).execute();
						break;
							
					default:
						break;
				}
			}
			else
				new AlertDialog.Builder(this)
						.setTitle("Offline Mode")
						.setCancelable(true)
						.setMessage("Unable to download image in offline mode")
						.setPositiveButton(android.R.string.ok, null)
						.show();
		}
	}

	/**
	 * Handles the two request codes used by startCamera and startGallery. A successful import, or
	 * any result other than OK, finishes the activity and starts it again with the same intent, so
	 * loadImages rereads the table.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1001:
			{
				if (resultCode == RESULT_OK)
				{
					boolean successful = importCaptureIntoDb(this, database, assetId);
					// A failed import breaks out without restarting, so the error dialog shown by
					// the import stays on this activity.
					if (!successful)
						break;
				}

				// finish followed by startActivity with the same intent and extras makes a fresh
				// instance for the same asset and token.
				finish();
				startActivity(getIntent());
				break;
			}

			case 1002:
			{
				if (resultCode == RESULT_OK)
				{
					boolean successful = importPickedIntoDb(this, database, data, assetId);
					if (!successful)
						break;
				}

				finish();
				startActivity(getIntent());
				break;
			}

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	/**
	 * Routes the add button to the source picker and the delete button to a confirmation dialog.
	 * The Yes handler reads selectedImage when pressed, not when the dialog was built.
	 */
	@Override
	public void onClick(
			final View view)
	{
		switch (view.getId())
		{
			case R.id.add_image:
				Image.showSourcePicker(this);
				break;
				
			case R.id.delete_button:
			{
				if (selectedImage == null)
					return;
				
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
				deleteDialog.setTitle("Delete Image");
				deleteDialog.setMessage("Are you sure you want to delete this image?");
				deleteDialog.setCancelable(true);
				
				deleteDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
							DialogInterface dialog, int which)
					{
						deleteImage(selectedImage);
					}
				});
				deleteDialog.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
							DialogInterface dialog, int which)
					{
						
					}
				});
				deleteDialog.show();
				break;
			}
		}
	}
	
	/**
	 * Only request code 1 is handled. The answers are stored in settings, then loadSources runs
	 * with enabled true so a new grant can add a source, and the add button shows only when at
	 * least one source exists.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		if (requestCode != 1)
			return;
		
		AppSettings settings = AppSettings.getInstance(
				getApplicationContext());
		settings.setPermissionResults(permissions, grantResults);
		
		Image.loadSources(this, settings, true);
		if (addLayout != null)
			addLayout.setVisibility(hasSources() ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The action bar's home arrow finishes the activity like back; the item still goes on to the
	 * superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A picker row: ArrayAdapter shows toString, which is the title, and the source picks the
	 * launcher in startSource.
	 */
	private static class SourceItem
	{
		String title;
		ImageSource source;
		
		public SourceItem(String title, ImageSource source)
		{
			this.title = title;
			this.source = source;
		}
		
		@Override
		public String toString()
		{
			return title;
		}
	}
	
	private enum ImageSource
	{
		Camera,
		Gallery
	}
	
	/**
	 * Downloads missing thumbnails in the background. onPreExecute reads settings on the UI thread
	 * and shows a progress dialog the user can cancel. doInBackground finds the URL template once,
	 * then fetches each item and silently skips any bad response. onPostExecute merges the items
	 * into the activity's list and shows an error if one occurred.
	 */
	private static class ThumbnailTask
			extends AsyncTask<Void, ThumbnailTask.ProgressUpdate, ThumbnailTask.ThumbnailResult>
	{
		private WaitDialog progressDialog = null;
		/**
		 * A weak reference, so a running download does not keep a destroyed activity in memory;
		 * every use checks for null.
		 */
		private WeakReference imageRef = null;
		/**
		 * The XML-RPC endpoint, used only when no URL template is known yet.
		 */
		private String baseUrl = null;
		private String hostname = null;
		/**
		 * The URL template with the [hostname], [token], [type] and [imagename] placeholders. It
		 * comes from the host-override setting, or from the server when that setting is null.
		 */
		private String serverUrl = null;
		/**
		 * True only when the template came from the server. onPostExecute then saves it as the
		 * host override, so later tasks skip the XML-RPC call.
		 */
		boolean urlFromServer = false;
		private String accountToken = null;
		/**
		 * An array copy of the work list. Reads and writes across the worker and UI threads
		 * synchronize on this array.
		 */
		private final ImageItem[] items;
		
		/**
		 * Opened only when the first thumbnail is saved, and closed in the finally block.
		 */
		private SQLiteDatabase database = null;
		
		public ThumbnailTask(
				Image activity,
				String accountToken, ArrayList<ImageItem> items)
		{
			imageRef = new WeakReference(activity);
			this.accountToken = accountToken;
			
			// The copy decouples the task from missingImages, which loadImages clears and refills.
			this.items = new ImageItem[items.size()];
			items.toArray(this.items);
		}
		
		@Override
		protected ThumbnailTask.ThumbnailResult doInBackground(Void... junk)
		{
			try
			{
				// Closes any handle left from an earlier run before the task starts.
				if (database != null)
				{
					database.close();
					database = null;
				}
				// When the activity is already gone, the task stops with an error result, and
				// onPostExecute then shows nothing.
				Image activity = (Image)imageRef.get();
				if (activity == null)
					return new ThumbnailResult(
							R.string.imagesthumbs_error_server_fault,
							"Activity has been removed");
				
				publishProgress(new ProgressUpdate(R.string.imagesthumbs_progress_stage_images));
				if (serverUrl == null)
				{
					try
					{
						XMLRPCClient xmlrpc = new XMLRPCClient(URI.create(baseUrl));
						xmlrpc.setHttpContext(HttpClientManager.getSharedContext());
						xmlrpc.setHttpClient(
								HttpClientManager.createClient(
										activity, true));
						xmlrpc.setHeader("X-Parago", "parago.mobile.images.getURL2");
						
						Object result = xmlrpc.call(
								"parago.mobile.images.getURL2");
						// Any reply that is not a string is treated as a server fault.
						if (!(result instanceof String))
							return new ThumbnailResult(
									R.string.imagesthumbs_error_server_fault,
									"Unable to get image URL");
						
						serverUrl = (String)result;
						urlFromServer = true;
					}

					catch (XMLRPCFault fault)
					{
						return new ThumbnailResult(
								R.string.imagesthumbs_error_server_fault,
								fault.getFaultString());
					}

					catch (XMLRPCHttpException httpError)
					{
						// An HTTP 401 gets the authentication message; other HTTP statuses get the
						// server-fault message with the exception text.
						if (httpError.getStatusCode() == 401)
							return new ThumbnailResult(
									R.string.imagesthumbs_error_authenication);
						else
							return new ThumbnailResult(
									R.string.imagesthumbs_error_server_fault,
									httpError.getMessage());
					}

					catch (XMLRPCException httpError)
					{
						// The XML-RPC layer wraps timeouts, so the cause is checked to tell a
						// timeout from other faults.
						Throwable cause = httpError.getCause();
						if ((cause instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException)
								|| (cause instanceof SocketTimeoutException))
							return new ThumbnailResult(
									R.string.imagesthumbs_error_timeout);
						else
							return new ThumbnailResult(
									R.string.imagesthumbs_error_server_fault,
									httpError.getMessage());
					}
				}
				
				// The token and host are filled in once for all items, and [type] is set to "150",
				// where FullImageTask uses "0"; only [imagename] changes per item.
				String urlString = serverUrl
						.replace("[hostname]", hostname)
						.replace("[token]", accountToken)
						.replace("[type]", "150");
				for (int i = 0; i < items.length; ++i)
				{
					// The percentage is clamped to 0 through 100 and shown before each fetch.
					// Example: i = 3 of 8 items gives floor(37.5) = 37, so the last value shown
					// for 8 items is 87.
					String message = String.format(
							activity.getResources().getString(R.string.imagesthumbs_progress_stage_images_percent),
							Math.max(
									Math.min((int) Math.floor(
											((double) 100 * i) / items.length), 100), 0));
					publishProgress(new ProgressUpdate(message));
					
					ImageItem entry;
					synchronized (items)
					{
						entry = items[i];
					}
					// Example: a template ending in [imagename] with imageId a1 ends in a1
					// instead.
					String fullUrl = urlString.replace("[imagename]", entry.imageId);
					
					cz.msebera.android.httpclient.client.methods.HttpGet get = new cz.msebera.android.httpclient.client.methods.HttpGet(fullUrl);
					cz.msebera.android.httpclient.HttpResponse response = HttpClientManager.createClient(activity, true).execute(get, HttpClientManager.getSharedContext());
					cz.msebera.android.httpclient.StatusLine status = response.getStatusLine();
					// A non-200 status, a missing entity or content type, or an unsupported MIME
					// type skips only this item, which keeps no thumbnail and gives no error.
					if ((status == null) || (status.getStatusCode() != 200))
						continue;
					
					cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();
					if (entity == null)
						continue;
					cz.msebera.android.httpclient.Header contentType = entity.getContentType();
					if ((contentType == null)
							|| (contentType.getValue() == null))
						continue;
					// Parameters are dropped, so "image/png; charset=x" becomes "image/png" before
					// the support check.
					String mimetype = contentType.getValue().split(";")[0].trim();
					if (!ImageItem.isSupportedMime(mimetype))
						continue;
					
					// Opened lazily, so a run where every item is skipped never opens the
					// database.
					if (database == null)
						database = activity.database.getWritableDatabase();
					synchronized (items)
					{
						items[i].saveThumbImage(
								activity,
								database,
								mimetype,
								entity.getContent());
					}
				}
				
				// Reported as success even when some items were skipped.
				return new ThumbnailResult();
			}
			
			catch (IOException errorIo)
			{
				// Timeouts thrown directly by the HTTP GET are caught here, unlike the wrapped
				// ones above.
				if ((errorIo instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException)
								|| (errorIo instanceof SocketTimeoutException))
					return new ThumbnailResult(
							R.string.imagesthumbs_error_timeout);
				else
					return new ThumbnailResult(
							R.string.imagesthumbs_error_connection_fault,
							errorIo.getMessage());
			}
			
			catch (Exception errorOther)
			{
				return new ThumbnailResult(
						R.string.imagesthumbs_error_unknown,
						errorOther.getMessage());
			}
			
			finally
			{
				if (database != null)
				{
					database.close();
					database = null;
				}
			}
		}

		/**
		 * Runs on the UI thread. A ready string wins over a resource id, and a resource id of 0
		 * with no string shows nothing.
		 */
		@Override
		protected void onProgressUpdate(ProgressUpdate... progress)
		{
			if (progress.length == 0)
				return;
			if (progressDialog == null)
				return;
			
			if (progress[0].message != null)
				progressDialog.setMessage(progress[0].message);
			else if (progress[0].messageRes != 0)
			{
				Image activity = (Image)imageRef.get();
				if (activity == null)
					return;
				progressDialog.setMessage(
						activity.getString(progress[0].messageRes));
			}
		}

		/**
		 * Always closes the progress dialog and clears keep-screen-on, then stops if the result is
		 * null, as it is after a cancel. Success saves a server-given template and merges the
		 * items. Failure still merges them, because thumbnails saved before the error are already
		 * on the items, and then shows the error dialog.
		 */
		@Override
		protected void onPostExecute(ThumbnailResult response)
		{
			if ((progressDialog != null) && progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
			Image activity = (Image)imageRef.get();
			if (activity != null)
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			if (response == null)
				return;
			
			if (response.success)
			{
				if (activity != null)
				{
					if (urlFromServer)
						AppSettings.getInstance(activity).setHostOverride(serverUrl);
					
					synchronized (items)
					{
						activity.addOrUpdateImages(items);
					}
				}
				return;
			}
			
			if (activity == null)
				return;
			synchronized (items)
			{
				activity.addOrUpdateImages(items);
			}
			
			
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(activity);
			errorDialog.setTitleResource(R.string.imagesthumbs_error_title);
			if (response.message != null)
				errorDialog.setMessage(response.message);
			else
			{
				int messageRes = response.errorRes;
				// A result with resource id 0 falls back to the generic unknown-error text.
				if (messageRes == 0)
					messageRes = R.string.imagesthumbs_error_unknown;
				errorDialog.setMessageResource(messageRes);
			}
			if (response.detail != null)
				errorDialog.setExtraMessage(response.detail);
			errorDialog.show();
		}

		/**
		 * A cancelled task gets no onPostExecute. Given no result, that clears the progress dialog
		 * and keep-screen-on flag and shows nothing.
		 */
		@Override
		protected void onCancelled()
		{
			onPostExecute(null);
		}

				/**
				 * Runs on the UI thread before doInBackground. It reads the settings the worker
				 * needs, keeps the screen on during the download, and wires cancelling the dialog
				 * to cancel(true).
				 */
				@Override
		protected void onPreExecute()
		{
			final Image activity = (Image)imageRef.get();
			if (activity == null)
				return;
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			baseUrl = AppSettings.getInstance(activity).getBaseUrl();
			hostname = AppSettings.getInstance(activity).getHostname();
			serverUrl = AppSettings.getInstance(activity).getHostOverride();
			urlFromServer = false;

			progressDialog = WaitDialog.showProgress(
					activity,
					activity.getString(R.string.imagesthumbs_progress_title),
					activity.getString(R.string.imagesthumbs_progress_stage_start),
					true, true,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (getStatus() != Status.FINISHED)
								cancel(true);
						}
					});
		}
		
		/**
		 * The no-argument constructor means success; the others mean failure, with a message
		 * resource and an optional detail line for the dialog.
		 */
		private static class ThumbnailResult
		{
			public boolean success;
			public String message;
			public int errorRes;
			public String detail;

			public ThumbnailResult()
			{
				success = true;
			}

			public ThumbnailResult(int messageRes)
			{
				success = false;
				message = null;
				errorRes = messageRes;
				detail = null;
			}

			public ThumbnailResult(int messageRes, String detailsString)
			{
				success = false;
				message = null;
				errorRes = messageRes;
				detail = detailsString;
			}
		}
		
		/**
		 * Carries either a resource id or a ready string; the string constructor sets messageRes
		 * to 0.
		 */
		private static class ProgressUpdate
		{
			public String message = null;
			public int messageRes;
			
			public ProgressUpdate(int stageRes)
			{
				message = null;
				messageRes = stageRes;
			}
			
			public ProgressUpdate(String stageMessage)
			{
				message = stageMessage;
				messageRes = 0;
			}
		}
	}
	
	/**
	 * Downloads the full image of one record and saves it through saveFullImage. Unlike
	 * ThumbnailTask, every bad response ends the run with an error dialog.
	 */
	private static class FullImageTask
			extends AsyncTask<Void, Void, FullImageTask.FetchResult>
	{
		private WaitDialog progressDialog = null;
		/**
		 * Same roles as in ThumbnailTask: a weak activity reference, a URL template with its
		 * source flag, and a database handle held only while saving.
		 */
		WeakReference imageRef = null;
		String baseUrl = null;
		String hostname = null;
		String serverUrl = null;
		boolean urlFromServer = false;
		String accountToken = null;
		final ImageItem item;
		/**
		 * Set in onPreExecute when the item had no thumbnail file; onPostExecute then calls
		 * addOrUpdateImage so the list row is redrawn.
		 */
		boolean needsSave = false;
		
		SQLiteDatabase database = null;
		
		public FullImageTask(
				Image activity,
				String accountToken, ImageItem item)
		{
			imageRef = new WeakReference(activity);
			this.accountToken = accountToken;
			this.item = item;
		}
		
		@Override
		protected FullImageTask.FetchResult doInBackground(Void... junk)
		{
			try
			{
				if (database != null)
				{
					database.close();
					database = null;
				}
				Image activity = (Image)imageRef.get();
				
				// A record with no created value or no imageId returns a success result with
				// nothing fetched, so no error dialog follows.
				if ((item.created == null)
						|| (item.imageId == null))
					return new FetchResult();
				else if (activity == null)
					return new FetchResult(
							R.string.imagesfull_error_server_fault,
							"Activity has been removed");
				
				if (serverUrl == null)
				{
					try
					{
						XMLRPCClient xmlrpc = new XMLRPCClient(URI.create(baseUrl));
						xmlrpc.setHttpContext(HttpClientManager.getSharedContext());
						xmlrpc.setHttpClient(
								HttpClientManager.createClient(
										activity, true));
						xmlrpc.setHeader("X-Parago", "parago.mobile.images.getURL2");
						
						Object result = xmlrpc.call(
								"parago.mobile.images.getURL2");
						if (!(result instanceof String))
							return new FullImageTask.FetchResult(
									R.string.imagesfull_error_server_fault,
									"Unable to get image URL");
						
						serverUrl = (String)result;
						urlFromServer = true;
					}
					
					catch (XMLRPCFault fault)
					{
						return new FullImageTask.FetchResult(
									R.string.imagesfull_error_server_fault,
									fault.getFaultString());
					}
					
					catch (XMLRPCHttpException httpError)
					{
						if (httpError.getStatusCode() == 401)
							return new FullImageTask.FetchResult(
									R.string.imagesfull_error_authenication);
						else
							return new FullImageTask.FetchResult(
									R.string.imagesfull_error_server_fault,
									httpError.getMessage());
					}
					
					catch (XMLRPCException httpError)
					{
						Throwable cause = httpError.getCause();
						if ((cause instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException)
								|| (cause instanceof SocketTimeoutException))
							return new FullImageTask.FetchResult(
									R.string.imagesfull_error_timeout);
						else
							return new FullImageTask.FetchResult(
									R.string.imagesfull_error_server_fault,
									httpError.getMessage());
					}
				}
				
				// Here all five placeholders are filled in one URL, with [type] set to "0".
				String urlString = serverUrl
						.replace("[hostname]", hostname)
						.replace("[token]", accountToken)
						.replace("[type]", "0")
						.replace("[imagename]", item.imageId);
				cz.msebera.android.httpclient.client.methods.HttpGet get = new cz.msebera.android.httpclient.client.methods.HttpGet(urlString);
				cz.msebera.android.httpclient.HttpResponse response = HttpClientManager.createClient(activity, true).execute(get, HttpClientManager.getSharedContext());
				cz.msebera.android.httpclient.StatusLine status = response.getStatusLine();
				// Each status problem ends the run with its own message: no status, 401 as
				// authentication, and any other non-200 status with its code and reason, for
				// example "Response is 404 Not Found".
				if (status == null)
						return new FullImageTask.FetchResult(
									R.string.imagesfull_error_server_fault,
									"No Status");
				
				else if (status.getStatusCode() == 401)
					return new FullImageTask.FetchResult(
							R.string.imagesfull_error_authenication);
				
				else if (status.getStatusCode() != 200)
					return new FullImageTask.FetchResult(
							R.string.imagesfull_error_server_fault,
							"Response is "
									+ response.getStatusLine().getStatusCode() + " "
									+ response.getStatusLine().getReasonPhrase());
				
				cz.msebera.android.httpclient.HttpEntity entity = response.getEntity();
				if (entity == null)
						return new FullImageTask.FetchResult(
									R.string.imagesfull_error_server_fault,
									"No response entity");
				
				cz.msebera.android.httpclient.Header contentType = entity.getContentType();
				if ((contentType == null)
						|| (contentType.getValue() == null))
						return new FullImageTask.FetchResult(
									R.string.imagesfull_error_server_fault,
									"No content type");
				
				String mimetype = contentType.getValue().split(";")[0].trim();
				if (!ImageItem.isSupportedMime(mimetype))
						return new FullImageTask.FetchResult(
									R.string.imagesfull_error_server_fault,
									"Invalid mimetype " + mimetype);
				
				// The database is opened only after the response has passed every check, and the
				// finally block closes it.
				database = activity.database.getWritableDatabase();
				synchronized (item)
				{
					// A false result from saveFullImage falls through to the "Unable to save file"
					// error below.
					if (item.saveFullImage(
							activity,
							database,
							mimetype,
							entity.getContent()))
						return new FullImageTask.FetchResult();
				}
				
				return new FullImageTask.FetchResult(
							R.string.imagesfull_error_unknown,
							"Unable to save file");
			}
			
			catch (IOException errorIo)
			{
				if ((errorIo instanceof cz.msebera.android.httpclient.conn.ConnectTimeoutException)
								|| (errorIo instanceof SocketTimeoutException))
					return new FullImageTask.FetchResult(
							R.string.imagesfull_error_timeout);
				else
					return new FetchResult(
							R.string.imagesfull_error_connection_fault,
							errorIo.getMessage());
			}
			
			catch (Exception errorOther)
			{
				return new FullImageTask.FetchResult(
							R.string.imagesfull_error_unknown,
							errorOther.getMessage());
			}
			
			finally
			{
				if (database != null)
				{
					database.close();
					database = null;
				}
			}
		}

		/**
		 * On success it saves a server-given template, refreshes the row if the item had no
		 * thumbnail before, and redisplays the image only if this item's imageId still matches the
		 * current selection.
		 */
		@Override
		protected void onPostExecute(FullImageTask.FetchResult response)
		{
			if ((progressDialog != null) && progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
			Image activity = (Image)imageRef.get();
			if (activity != null)
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			if (response == null)
				return;
			
			if (response.success)
			{
				if (activity != null)
				{
					if (urlFromServer)
						AppSettings.getInstance(activity).setHostOverride(serverUrl);
					
					ImageItem item;
					synchronized (this.item)
					{
						item = this.item;
					}
					if (needsSave)
						activity.addOrUpdateImage(item);
					if (item.imageId.equals(
							activity.selectedImage.imageId))
						activity.showFullImage();
				}
				return;
			}
			
			if (activity == null)
				return;
			
			ExtraMessageDialog errorDialog = new ExtraMessageDialog(activity);
			errorDialog.setTitleResource(R.string.imagesfull_error_title);
			if (response.message != null)
				errorDialog.setMessage(response.message);
			else
			{
				int messageRes = response.errorRes;
				if (messageRes == 0)
					messageRes = R.string.imagesfull_error_unknown;
				errorDialog.setMessageResource(messageRes);
			}
			if (response.detail != null)
				errorDialog.setExtraMessage(response.detail);
			errorDialog.show();
		}

		/**
		 * A cancelled task gets no onPostExecute. Given no result, that clears the progress dialog
		 * and keep-screen-on flag and shows nothing.
		 */
		@Override
		protected void onCancelled()
		{
			onPostExecute(null);
		}

				/**
				 * Same setup as ThumbnailTask. Here the dialog's cancel handler also clears
				 * keep-screen-on itself, and needsSave is set from the item's thumbnail state
				 * before the download starts.
				 */
				@Override
		protected void onPreExecute()
		{
			final Image activity = (Image)imageRef.get();
			if (activity == null)
				return;
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			baseUrl = AppSettings.getInstance(activity).getBaseUrl();
			hostname = AppSettings.getInstance(activity).getHostname();
			serverUrl = AppSettings.getInstance(activity).getHostOverride();
			urlFromServer = false;

			if (item.fileThumb == null)
				needsSave = true;
			progressDialog = WaitDialog.showProgress(
					activity,
					activity.getString(R.string.imagesfull_progress_title),
					activity.getString(R.string.imagesfull_progress_stage_start),
					true, true,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							activity.getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							if (getStatus() != Status.FINISHED)
								cancel(true);
						}
					});
		}
		
		/**
		 * Same shape as ThumbnailResult: the no-argument constructor means success, and the others
		 * carry an error resource and an optional detail.
		 */
		private static class FetchResult
		{
			public boolean success;
			public String message;
			public int errorRes;
			public String detail;

			public FetchResult()
			{
				success = true;
			}

			public FetchResult(int messageRes)
			{
				success = false;
				message = null;
				errorRes = messageRes;
				detail = null;
			}

			public FetchResult(int messageRes, String detailsString)
			{
				success = false;
				message = null;
				errorRes = messageRes;
				detail = detailsString;
			}
		}
	}
	
	/**
	 * Orders by created; both values must be non-null or compare throws.
	 */
	public static class CreatedComparator
			implements Comparator<ImageItem>
	{
		@Override
		public int compare(ImageItem a, ImageItem b)
		{
			// Example: items created at t1 and t2 compare as negative, so t1 comes first.
			return a.created.compareTo(b.created);
		}
	}
	
	/**
	 * Orders by assetId, then by created; this is the comparator the activity sorts its list
	 * with.
	 */
	public static class AssetComparator extends Image.CreatedComparator
	{
		@Override
		public int compare(ImageItem a, ImageItem b)
		{
			// The asset id decides first; for example, asset 2 sorts before asset 3 whatever their
			// creation times, and created is compared only for equal ids.
			int tmp = Integer.compare(a.assetId, b.assetId);
			if (tmp != 0)
				return tmp;
			return super.compare(a, b);
		}
	}
}
