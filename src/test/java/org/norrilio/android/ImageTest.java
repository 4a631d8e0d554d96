/*
 * Robolectric tests of an asset's image gallery (the Image screen), run against the stub server
 * that ServerTestCase provides. The helpers log in, browse down the asset tree, open the gallery
 * and wait until the thumbnail and full-image AsyncTasks have finished. The tests then check the
 * screen's views, and they count rows in the local Images table to see what was stored. Fake
 * camera and gallery activities are registered with the shadow package manager, so the add-image
 * flow can be answered with pictures that ImageIO generates. Options live in the AppSettings
 * singleton, so each test sets them before it opens a screen.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.norrilio.stub.Store;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The images of an asset (Image) on Head Office, refreshed from the stub server. */
public class ImageTest extends ServerTestCase {
	/**
	 * Set by browse; the commit test returns to it to press Commit and run the sync.
	 */
	AccountDetails details;
	/**
	 * The asset list that browse leaves open; gallery() and started() start the Image screen from
	 * it.
	 */
	AssetView assets;

	static AppSettings settings() {
		// Options written through this instance are read by the screens opened after them, so
		// tests must set them before calling gallery().
		return AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Refreshes the account and browses from the root down the path of names. */
	void browse(String... path) throws Exception {
		// Every call logs in and refreshes again, replacing details and assets from any earlier
		// call; with no names it stops at the root list.
		details = AccountFixture.loginAndRefresh(server);
		details.findViewById(R.id.viewAccountLinearLayout).performClick();
		assets = AccountFixture.start(details, AssetView.class);
		for (String name : path)
			AssetScreensTest.tap(assets.findViewById(R.id.assetListView), name);
	}

	/** Opens the images of Laptop Alice (images 1 and 2) with the gallery button. */
	Image gallery() throws Exception {
		// These three names lead to the asset counted as asset_id 10 below, which has the two
		// images the tests expect.
		browse("Main Building", "Room 101", "Laptop Alice");
		assets.findViewById(R.id.gallery_button_layout).performClick();
		return started(assets);
	}

	/** The Image screen the activity started, once its tasks have finished. */
	static Image started(Activity from) {
		// Robolectric only records the started intent, so the fixture builds the Image activity
		// from it here.
		Image image = AccountFixture.start(from, Image.class);
		// Ready means the thumbnail task either never started (null: offline, or waiting for a
		// yes) or has finished, and the recycler has bound one child per image; without the child
		// count, assertions on child views could run before binding.
		waitFor(() -> (image.thumbnailTask == null || image.thumbnailTask.getStatus() == AsyncTask.Status.FINISHED)
				&& ((RecyclerView) image.findViewById(R.id.imagerecycler)).getChildCount() == image.images.size());
		return image;
	}

	static int count(String where, String... args) {
		// A new helper is opened per call and the database is closed in finally, so each count
		// reads the current rows and keeps no handle open between steps.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// The where text is pasted into the SQL and args fill its ? placeholders; for example
		// count("asset_id = ? AND is_new = 1", id) binds id to the one placeholder.
		try (Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM Images WHERE " + where, args)) {
			// COUNT always yields exactly one row, so the result of moveToFirst needs no check.
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			db.close();
		}
	}

	/** Taps the thumbnail at this position and waits for the full image's download. */
	static void tap(Image image, int position) {
		RecyclerView list = image.findViewById(R.id.imagerecycler);
		// The position must already be bound, or the view holder is null; started() ensures that
		// every image has a bound child.
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		// A null task means the tap started no download (offline, or waiting for confirmation), so
		// the wait ends at once instead of hanging.
		waitFor(() -> image.fullImageTask == null || image.fullImageTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The width of the bitmap the full view shows, 0 when none. */
	static int shownWidth(Image image) {
		ImageView full = image.findViewById(R.id.asset_fullimage);
		BitmapDrawable shown = (BitmapDrawable) full.getDrawable();
		// isShown is false if the view or any ancestor is hidden, so a hidden full view reads as 0
		// even when it still holds a bitmap.
		return full.isShown() && shown != null && shown.getBitmap() != null ? shown.getBitmap().getWidth() : 0;
	}

	static void press(int button, String text) {
		// The dialog is found by its text; button is one of the DialogInterface.BUTTON_*
		// constants.
		AlertDialog dialog = (AlertDialog) waitForDialog(text);
		dialog.getButton(button).performClick();
		// The condition holds at the first check; the call only gives waitFor's handling a turn,
		// so the click's follow-up work runs before the caller goes on.
		waitFor(() -> true);
	}

	static byte[] picture(int width, int height, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// TYPE_INT_RGB has no alpha channel, so the same blank image can be written as both "jpg"
		// and "png"; the bytes are the whole encoded file.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/** A camera app and a gallery app on the device, and the camera permission granted. */
	static void cameraAndGallery() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Turns on the camera feature and adds camera 0, so the screen treats the device as having
		// a camera.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Granting the permission up front means a capture needs no permission dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Turns the app's camera option on; PaTestTest.enter sets it to 0 so that Scan uses typed
		// entry instead.
		settings().setCameraState(1);
		ComponentName name = new ComponentName("org.example.camera", "org.example.camera.Capture");
		shadowOf(pm).addActivityIfNotPresent(name);
		// Registering a capture activity lets an ACTION_IMAGE_CAPTURE intent resolve, so the
		// source choice includes the camera.
		shadowOf(pm).addIntentFilterForActivity(name, filter(MediaStore.ACTION_IMAGE_CAPTURE));
		// With both apps present, Add image asks for a source first (see the picker tests).
		galleryOnly();
	}

	/** A gallery app only: Add image starts it without asking. */
	static void galleryOnly() {
		ComponentName name = new ComponentName("org.example.photos", "org.example.photos.Pick");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).addActivityIfNotPresent(name);
		shadowOf(pm).addIntentFilterForActivity(name, filter(Intent.ACTION_GET_CONTENT));
	}

	static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents started through startActivity carry CATEGORY_DEFAULT, so a filter
		// without it would not match and the fake app would not be found.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Answers the gallery pick the activity started with a picture behind a content URI. */
	static void pick(Activity activity, byte[] picture) {
		ShadowActivity.IntentForResult started;
		// Permission requests are also recorded as started-for-result, so they are skipped until
		// the chooser intent comes up or the record runs out.
		do // past the permission requests
			started = shadowOf(activity).getNextStartedActivityForResult();
		while (started != null && !Intent.ACTION_CHOOSER.equals(started.intent.getAction()));
		// If no chooser was started, the failure message shows the texts of the latest dialog, to
		// reveal what the screen asked instead.
		assertNotNull(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()), started);
		// The picture's byte length goes into the path, so pictures of different sizes get
		// different URIs.
		Uri uri = Uri.parse("content://org.example.photos/picked/" + picture.length);
		// The supplier makes a new stream on each open, so the screen may read the picture more
		// than once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
		// The result is matched to its request by the chooser intent itself, and it carries the
		// content URI as its data, as a real picker would.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor(() -> true);
	}

	// ---- the jobs ----

	@Test
	public void openShowsTheThumbnailsAndDownloadsTheMissingOnes() throws Exception {
		// With this option, opening the gallery downloads the missing thumbnails at once, with no
		// prompt.
		settings().setThumbnailsWithAccount(1);
		Image image = gallery();
		assertEquals(2, image.images.size());
		// created is compared only up to its first 10 characters, the date part.
		assertEquals("2024-03-01", image.images.get(0).created.substring(0, 10));
		assertEquals(0, count("asset_id = 10 AND file_thumb IS NULL"));
		RecyclerView list = image.findViewById(R.id.imagerecycler);
		// The first bound child is itself the ImageView; its thumbnail bitmap is 150 pixels wide.
		assertEquals(150, ((BitmapDrawable) ((ImageView) list.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		assertFalse(image.findViewById(android.R.id.empty).isShown());
		// Asset 15 still lacks one thumbnail, so only the opened asset's thumbnails were fetched.
		assertEquals(1, count("asset_id = 15 AND file_thumb IS NULL"));
	}

	@Test
	public void leavingWhileImagesDownloadReleasesTheScreen() throws Exception {
		settings().setThumbnailsWithAccount(1);
		browse("Main Building", "Room 101", "Laptop Alice");
		assets.findViewById(R.id.gallery_button_layout).performClick();
		Image image;
		AsyncTask<?, ?, ?>[] tasks = new AsyncTask<?, ?, ?>[2];
		Dialog[] progress = new Dialog[2];
		// Holding the state lock keeps the stub from answering, so both tasks are still running
		// when returnTo leaves the screen; the waits come after the block so the lock is free
		// again.
		synchronized (server.state()) { // the server holds its answers
			image = AccountFixture.start(assets, Image.class);
			tasks[0] = image.thumbnailTask;
			// The progress dialog each task shows is kept, to check after the tasks end that it
			// was dismissed.
			progress[0] = ShadowDialog.getLatestDialog();
			AccountFixture.returnTo(image);
			RecyclerView list = image.findViewById(R.id.imagerecycler);
			// Tapping the first thumbnail starts the full-image download, which is also held up by
			// the lock.
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			tasks[1] = image.fullImageTask;
			progress[1] = ShadowDialog.getLatestDialog();
			AccountFixture.returnTo(image);
		}
		waitFor(() -> tasks[0].getStatus() == AsyncTask.Status.FINISHED && tasks[1].getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(progress[0].isShowing() || progress[1].isShowing());
		// After both tasks end, the keep-screen-on flag must be cleared from the window's flags.
		assertEquals(0, image.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void anAssetWithoutImagesShowsTheEmptyView() throws Exception {
		browse("Main Building", "Room 101", "Monitor 24in");
		// Opens the gallery through the action sheet instead of the gallery button.
		AssetScreensTest.act(assets, R.id.layout_gallery);
		Image image = started(assets);
		assertEquals(0, image.images.size());
		assertTrue(image.findViewById(android.R.id.empty).isShown());
		// With no image shown full size there is nothing to delete, so the delete button is
		// hidden.
		assertFalse(image.findViewById(R.id.delete_button).isShown());
	}

	@Test
	public void anUnknownAssetsGalleryButtonOpensNothing() throws Exception {
		// No names given: this only logs in and opens the root list, so that assets can serve as
		// the context for the intent below.
		browse();
		// The account has no asset 99, so the screen reports a bad asset, which is dismissed
		// before the button is tried.
		AssetView unknown = Robolectric.buildActivity(AssetView.class,
				new Intent(assets, AssetView.class).putExtra("asset_id", 99)).setup().get();
		waitForDialog(unknown.getString(R.string.bad_asset_message, 99)).dismiss();
		unknown.findViewById(R.id.gallery_button_layout).performClick();
		// Drains every intent the screen started; none of them may open the Image screen.
		for (Intent next; (next = shadowOf(unknown).getNextStartedActivity()) != null; )
			assertFalse(next.filterEquals(new Intent(unknown, Image.class)));
	}

	@Test
	public void missingThumbnailsWaitForAYesWhenTheOptionAsks() throws Exception {
		settings().setThumbnailsWithAccount(1);
		// With the per-asset option set as well, the screen asks first: no task starts and both
		// thumbnails stay missing until Download is pressed.
		settings().setThumbnailsWithAsset(1);
		Image image = gallery();
		assertNull(image.thumbnailTask);
		assertEquals(2, count("asset_id = 10 AND file_thumb IS NULL"));
		press(DialogInterface.BUTTON_POSITIVE, "Download");
		waitFor(() -> image.thumbnailTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, count("asset_id = 10 AND file_thumb IS NULL"));
	}

	@Test
	public void offlineNothingIsFetched() throws Exception {
		settings().setThumbnailsWithAccount(1);
		browse("Main Building", "Room 101", "Laptop Alice");
		// Offline mode is switched on only after browsing, so the asset list was loaded from the
		// server but the gallery fetches nothing.
		settings().setOffline(true);
		assets.findViewById(R.id.gallery_button_layout).performClick();
		Image image = started(assets);
		assertNull(image.thumbnailTask);
		tap(image, 0);
		assertNull(image.fullImageTask);
		waitForDialog("Unable to download image in offline mode");
		// Neither a thumbnail nor a full image was stored for either of the asset's two images.
		assertEquals(2, count("asset_id = 10 AND file_thumb IS NULL AND file_full IS NULL"));
	}

	@Test
	public void tappingAThumbnailDownloadsAndShowsTheFullImage() throws Exception {
		Image image = gallery();
		// The full view stays hidden until a thumbnail is tapped.
		assertFalse(image.findViewById(R.id.asset_fullimage).isShown());
		tap(image, 0);
		assertNotNull(image.fullImageTask);
		// The downloaded full image of the first thumbnail is 320 pixels wide.
		assertEquals(320, shownWidth(image));
		assertTrue(image.findViewById(R.id.delete_button).isShown());
		// parago_id holds the server's image id; only image 1 has its full file stored.
		assertEquals(1, count("parago_id = 1 AND file_full IS NOT NULL"));
	}

	@Test
	public void theFullImageWaitsForAYesWhenTheOptionAsks() throws Exception {
		// This option makes a tap ask before the full download: until Download is pressed, the
		// view shows a 96-wide bitmap and no task exists.
		settings().setImagesWhenClicked(1);
		Image image = gallery();
		tap(image, 1);
		assertNull(image.fullImageTask);
		assertEquals(96, shownWidth(image));
		press(DialogInterface.BUTTON_POSITIVE, "Download");
		waitFor(() -> image.fullImageTask.getStatus() == AsyncTask.Status.FINISHED);
		// After the download, the 200-wide full image replaces the earlier bitmap.
		assertEquals(200, shownWidth(image));
	}

	@Test
	public void aFullImageTheServerNoLongerHasShowsTheError() throws Exception {
		Image image = gallery();
		synchronized (server.state()) {
			// The store is changed under its lock because the server thread reads it; the stub
			// then answers 404 for this image.
			account.image(1).deleted = true;
		}
		tap(image, 0);
		AlertDialog error = (AlertDialog) waitForDialog(image.getString(R.string.imagesfull_error_server_fault));
		// The error's details are hidden until extra_show_button is pressed.
		error.findViewById(R.id.extra_show_button).performClick();
		assertTrue(texts(error.getWindow().getDecorView()).contains("Response is 404"));
		// A failed download leaves no full file recorded.
		assertEquals(0, count("parago_id = 1 AND file_full IS NOT NULL"));
	}

	@Test
	public void aCameraPictureIsScaledToTheSizeOptionAndShown() throws Exception {
		cameraAndGallery();
		// With this size option, the 1000×750 picture below is stored at 640×480: the aspect ratio
		// of 4:3 is kept (1000/750 = 640/480).
		settings().setImageSize(1);
		Image image = gallery();
		image.findViewById(R.id.add_image).performClick();
		// The source dialog is found by the camera label; accepting it without changing the choice
		// takes the camera.
		press(DialogInterface.BUTTON_POSITIVE, image.getString(R.string.imagecapture_source_camera));
		ShadowActivity.IntentForResult capture = shadowOf(image).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera app writes the file behind the offered URI (here: the provider's images root).
		Uri offered = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The screen offers a file provider URI for the camera to write into.
		assertEquals("content://org.norrilio.android.fileprovider/images/capture.jpg", offered.toString());
		// The file under the Pictures external-files directory is where the offered URI points,
		// standing in for what a camera app would write.
		Files.write(new File(image.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture.jpg").toPath(), picture(1000, 750, "jpg"));
		// The camera result carries no data; the screen reads the file behind the URI it offered.
		shadowOf(image).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// After adding the picture the screen finishes and starts itself again, and started(image)
		// picks up the new instance.
		assertTrue(image.isFinishing());

		Image again = started(image);
		assertEquals(3, again.images.size());
		// The new image comes after the two downloaded ones and is marked new until a commit
		// uploads it.
		ImageItem added = again.images.get(2);
		assertTrue(added.isNew);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the dimensions, so the same Options can be reused for both
		// files.
		BitmapFactory.decodeFile(added.fileFull.getPath(), size);
		assertEquals(640, size.outWidth);
		assertEquals(480, size.outHeight);
		BitmapFactory.decodeFile(added.fileThumb.getPath(), size);
		assertEquals(150, size.outWidth);
		// image_Size records 640, the longer side of the scaled picture.
		assertEquals(1, count("asset_id = 10 AND is_new = 1 AND image_Size = 640"));
	}

	@Test
	public void aGalleryPictureIsAddedWhenChosenInThePicker() throws Exception {
		cameraAndGallery();
		Image image = gallery();
		image.findViewById(R.id.add_image).performClick();
		AlertDialog picker = (AlertDialog) waitForDialog(image.getString(R.string.imagecapture_source_gallery));
		ListView sources = picker.getListView();
		// Row 1 is the gallery source; the dialog is found by the gallery label and confirmed with
		// the positive button.
		sources.setItemChecked(1, true);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		pick(image, picture(40, 30, "png"));
		assertTrue(image.isFinishing());

		Image again = started(image);
		assertEquals(3, again.images.size());
		assertEquals("image/png", again.images.get(2).mimeTypeFull);
		// imageSize is 40, the width of the 40×30 picture.
		assertEquals(40, again.images.get(2).imageSize);
	}

	@Test
	public void deleteAsksThenRemovesTheImageAndMarksIt() throws Exception {
		Image image = gallery();
		tap(image, 1);
		image.findViewById(R.id.delete_button).performClick();
		// Cancelling the confirmation keeps both images.
		press(DialogInterface.BUTTON_NEGATIVE, "Are you sure you want to delete this image?");
		assertEquals(2, image.images.size());
		image.findViewById(R.id.delete_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE, "Are you sure you want to delete this image?");
		assertEquals(1, image.images.size());
		assertFalse(image.findViewById(R.id.delete_button).isShown());
		// The row stays in the table, marked is_deleted, so the commit can delete the image on the
		// server.
		assertEquals(1, count("parago_id = 2 AND is_deleted = 1"));
	}

	@Test
	public void assetAddKeepsThePictureUnderTheNewAsset() throws Exception {
		// With only a gallery app, Add image starts the picker without asking for a source.
		galleryOnly();
		browse("Main Building", "Room 101");
		AssetScreensTest.act(assets, R.id.layout_add_asset);
		AssetAdd add = AccountFixture.start(assets, AssetAdd.class);
		AssetScreensTest.pickByBrowsing(add, "IT Equipment", "Laptop");
		((EditText) add.findViewById(R.id.asset_name)).setText("Laptop Carol");
		// Add image is shown on the add-asset screen too, before the asset exists.
		assertTrue(add.findViewById(R.id.add_image).isShown());
		add.findViewById(R.id.add_image).performClick();
		pick(add, picture(40, 30, "png"));
		// Until the asset is saved, the picture is stored under asset_id 0.
		assertEquals(1, count("asset_id = 0"));
		add.findViewById(R.id.done_button).performClick();
		assertTrue(add.isFinishing());
		String id = AssetScreensTest.query("SELECT asset_id FROM Asset WHERE name = 'Laptop Carol'");
		// Done moves the picture to the new asset's id, leaving nothing under 0.
		assertEquals(1, count("asset_id = ? AND is_new = 1", id));
		assertEquals(0, count("asset_id = 0"));
	}

	@Test
	public void commitUploadsNewImagesAndDeletesDeletedOnes() throws Exception {
		galleryOnly();
		Image image = gallery();
		// One existing image is deleted and one new image is added, so the sync has to do both.
		tap(image, 1);
		image.findViewById(R.id.delete_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE, "Are you sure you want to delete this image?");
		image.findViewById(R.id.add_image).performClick();
		pick(image, picture(40, 30, "png"));
		// The sync is started from the account details screen and run to completion by the
		// fixture.
		AccountFixture.returnTo(details);
		details.findViewById(R.id.commitBtn).performClick();
		AccountFixture.runSync(details);

		Store.Image uploaded;
		// The store is read under its lock, as the server thread writes it.
		synchronized (server.state()) {
			assertTrue(account.image(2).deleted);
			// The uploaded image is the last one appended to the account's list.
			uploaded = account.images.get(account.images.size() - 1);
			assertEquals(10, uploaded.assetId);
			assertEquals("image/png", uploaded.mime);
			assertEquals(40, uploaded.maxSize);
			assertEquals(40, uploaded.width);
		}
		// After the sync, no row is left new or deleted, and the deleted image's row is gone.
		assertEquals(0, count("is_new = 1 OR is_deleted = 1 OR parago_id = 2"));
		// The uploaded row now carries the server's id and a thumbnail.
		assertEquals(1, count("asset_id = 10 AND parago_id = ? AND file_thumb IS NOT NULL", Integer.toString(uploaded.id)));
		assets.findViewById(R.id.gallery_button_layout).performClick();
		Image after = started(assets);
		assertEquals(2, after.images.size());
		// The new image's imageId is the name the server gave it.
		assertEquals(uploaded.name, after.images.get(1).imageId);
	}
}
