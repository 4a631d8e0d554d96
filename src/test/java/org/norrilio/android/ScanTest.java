/*
 * Drives the asset screens through Robolectric against the stub server. Each test logs in to the
 * Head Office account, opens AssetView, and then either types a code into the entry dialog or
 * feeds a synthesized camera frame to BarcodeCaptureActivity. It checks the text of the dialog
 * that follows and what each dialog button does to the local database. Asset rows are read back
 * through a fresh DatabaseHelper, so the assertions see what the screens actually wrote.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Before;
import org.junit.Test;
import org.norrilio.android.googlevision.BarcodeCaptureActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Scanning asset codes in AssetView, AssetAdd and AssetEdit, by camera and by hand. */
public class ScanTest extends ServerTestCase {
	/**
	 * The AssetView opened by setup. Tests tap into its list, press its Scan button and read its
	 * assetId.
	 */
	AssetView view;

	/**
	 * JUnit runs the superclass's startServer before this method, so server is already listening
	 * when loginAndRefresh uses it.
	 */
	@Before
	public void openHeadOffice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// scan() reads the capture activity's camera and its preview size, so the emulated device
		// needs the camera feature, a camera at index 0 and the granted permission before any
		// activity starts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Logs in, taps the account row and opens AssetView on the account's top-level asset,
		// which later tests treat as asset 1.
		AccountDetails details = AccountFixture.loginAndRefresh(server);
		details.findViewById(R.id.viewAccountLinearLayout).performClick();
		view = AccountFixture.start(details, AssetView.class);
	}

	/** Answers the scan the activity started with a camera frame showing the code. */
	static void scan(Activity from, String code) {
		// Takes the request the activity queued with startActivityForResult. The assertion fails
		// fast if Scan started anything other than the capture activity.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(BarcodeCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
		ActivityController<BarcodeCaptureActivity> capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent).setup();
		// The capture activity keeps its camera in a private field, so reflection is the only way
		// to reach the shadow camera and push frames to it.
		Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The barcode bitmap is sized to the preview, so each bar maps one-to-one onto a luma
		// pixel.
		BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, size.width, size.height);
		// A YUV 4:2:0 preview frame has a full luma plane followed by chroma at half the size
		// again. For a 640x480 preview that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A value of 128 everywhere gives flat mid-grey luma and neutral chroma. The first
		// callback therefore carries no code, and the activity must keep running.
		Arrays.fill(frame, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse("a blank frame is no code", capture.get().isFinishing());
		// Only the first width*height bytes, the luma plane, are overwritten: 0 where the matrix
		// bit is set and 255 where it is not. The chroma bytes stay at 128.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (bars.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.get().isFinishing());
		// Pausing the activity must release the camera; the next assertion checks exactly that.
		capture.pause();
		assertTrue(shadowOf(camera).isReleased());
		// Delivers the capture activity's result code and intent back to the scanning screen, as
		// onActivityResult would on a device.
		shadowOf(from).receiveResult(request.intent, shadowOf(capture.get()).getResultCode(),
				shadowOf(capture.get()).getResultIntent());
	}

	/** Taps Scan with the camera option off and types the code into the entry dialog. */
	private void enter(String code) {
		AppSettings.getInstance(view).setCameraState(0);
		view.findViewById(R.id.scan_button).performClick();
		// With the camera state at 0, the tap opens a plain alert whose custom view is the
		// EditText.
		AlertDialog entry = (AlertDialog) waitForDialog();
		((EditText) shadowOf(entry).getView()).setText(code);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Asserting visibility first makes a hidden button fail the test instead of being clicked
	 * silently.
	 */
	private static void press(Dialog dialog, int button) {
		assertTrue(dialog.findViewById(button).isShown());
		dialog.findViewById(button).performClick();
	}

	private static Asset asset(int id) {
		// Each call opens its own helper and closes it in finally. Repeated calls therefore read
		// the current rows, not a cached Asset.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try {
			return Asset.getById(db, id);
		} finally {
			db.close();
		}
	}

	/** The position of the child with this name in the asset list, or -1. */
	private int position(String name) {
		// Searches the adapter rows in order and returns the first whose name matches. Names are
		// compared exactly.
		ListView list = view.findViewById(R.id.assetListView);
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((Asset) list.getItemAtPosition(i)).name))
				return i;
		return -1;
	}

	private void tap(String name) {
		assertTrue("no " + name, position(name) >= 0);
		// The position is looked up again after the assertion. The list is not changed in between,
		// so both lookups agree.
		shadowOf((ListView) view.findViewById(R.id.assetListView)).performItemClick(position(name));
	}

	@Test
	public void aCameraScanShowsTheAssetAndGotoOpensIt() {
		// Camera state 2 makes Scan start BarcodeCaptureActivity, which scan() then answers.
		AppSettings.getInstance(view).setCameraState(2);
		view.findViewById(R.id.scan_button).performClick();
		scan(view, "NL-000010");
		press(waitForDialog("The code belongs to Laptop Alice, which is in Room 101."), R.id.dialog_scanned_goto_button);
		// Goto starts a new AssetView for the scanned asset and finishes the one that scanned.
		AssetView laptop = AccountFixture.start(view, AssetView.class);
		assertEquals(10, laptop.assetId);
		assertTrue(view.isFinishing());
	}

	@Test
	public void aTypedCodeShowsTheSameDialogAndAnEmptyOneNothing() {
		// A code of a single space must produce no ScannedDialog. Idling the main looper first
		// lets any dialog that would be posted actually show.
		enter(" ");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ScannedDialog);
		enter("NL-000010");
		Dialog dialog = waitForDialog("The code belongs to Laptop Alice, which is in Room 101.");
		assertTrue(dialog instanceof ScannedDialog);
	}

	@Test
	public void theTopLevelAssetsCodeShowsItThoughItHasNoParent() {
		// Moves into a child asset, then scans the top-level asset's code to check the lookup does
		// not need a parent.
		tap("Main Building");
		enter("HO-0001");
		waitForDialog("The code belongs to Head Office, which is in");
	}

	@Test
	public void anUnknownCodeOffersANewAssetWithTheCode() {
		enter("NL-000099");
		press(waitForDialog("No asset has the code NL-000099."), R.id.dialog_scanned_new_button);
		// The new asset is created under the asset on screen, so after returning it is listed
		// there with parentId 1.
		AccountFixture.addScannedAsset(view, "NL-000099", 1301, "Desk HO");
		AccountFixture.returnTo(view);
		tap("Desk HO");
		assertEquals("NL-000099", asset(view.assetId).assetIdentifier);
		assertEquals(1, asset(view.assetId).parentId);
	}

	@Test
	public void pairGivesTheCurrentAssetTheCode() {
		enter("NL-000098");
		press(waitForDialog("No asset has the code NL-000098."), R.id.dialog_scanned_pair_button);
		// Pair writes the scanned code onto asset 1, the one on screen, and marks it modified so
		// it is sent back to the server.
		assertEquals("NL-000098", asset(1).assetIdentifier);
		assertTrue(asset(1).modified);
	}

	@Test
	public void repairAsksFirstThenTakesTheCodeFromItsHolder() {
		// Even with this option set to 0, the test expects a confirmation dialog before the code
		// moves.
		AppSettings.getInstance(view).setWarnWhenRepairing(0);
		enter("NL-000011");
		press(waitForDialog("Monitor 24in"), R.id.dialog_scanned_repair_button);
		AlertDialog ask = (AlertDialog) waitForDialog("The code NL-000011 already belongs to 1 other asset. Take it from that asset and give it to this one?");
		// Until the confirmation is accepted, the code stays with its holder, asset 11.
		assertEquals("NL-000011", asset(11).assetIdentifier);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The change runs after the click, so the looper is idled before the database is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("NL-000011", asset(1).assetIdentifier);
		// The former holder is left with an empty identifier and flagged modified, not deleted.
		assertEquals("", asset(11).assetIdentifier);
		assertTrue(asset(11).modified);
	}

	@Test
	public void moveBringsTheAssetUnderTheCurrentOne() {
		tap("Main Building");
		tap("Room 102");
		enter("NL-000010");
		press(waitForDialog("The code belongs to Laptop Alice, which is in Room 101."), R.id.dialog_scanned_move_button);
		// Move re-parents asset 10 under the asset on screen, and the refreshed list now shows it.
		assertEquals(4, asset(10).parentId);
		assertTrue(position("Laptop Alice") >= 0);
	}

	@Test
	public void addAndEditFillIdentifierAndSerialFromAScan() {
		AppSettings.getInstance(view).setCameraState(2);
		// AssetAdd and AssetEdit are built directly from their intent extras. Camera state 2 makes
		// both of their scan buttons use the capture activity.
		Activity add = Robolectric.buildActivity(AssetAdd.class,
				new Intent(view, AssetAdd.class).putExtra("parent_id", 1).putExtra("selection_group", 1)).setup().get();
		Activity edit = Robolectric.buildActivity(AssetEdit.class,
				new Intent(view, AssetEdit.class).putExtra("asset_id", 11)).setup().get();
		// Each scan consumes the request queued by the click just before it, so the clicks and
		// scans must alternate in this order.
		for (Activity screen : new Activity[] { add, edit }) {
			screen.findViewById(R.id.scanAssetBarcode).performClick();
			scan(screen, "NL-000077");
			screen.findViewById(R.id.scanSerialBarcode).performClick();
			scan(screen, "SN-4242");
			assertEquals("NL-000077", ((TextView) screen.findViewById(R.id.asset_id)).getText().toString());
			assertEquals("SN-4242", ((TextView) screen.findViewById(R.id.asset_serial)).getText().toString());
		}
	}
}
