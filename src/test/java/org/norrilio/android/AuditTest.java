/*
 * Tests the audit screen on an account that is refreshed before each test, with the camera state
 * set to 0 before any audit screen is built; the scan helper expects the typed entry dialog.
 * Screens are built straight from an intent carrying an asset id, and rows are flattened as a name
 * plus tick or cross. Gestures are row clicks, scan entries and dialog buttons, each followed by a
 * looper wait. Results are checked in the Audit, AuditFound and Asset tables or, after a commit,
 * in the server's store.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.norrilio.stub.Store;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Auditing a location: Room 101 (Desk, Laptop, Monitor, audit-unlikely Network Cable) and Room 102. */
public class AuditTest extends ServerTestCase {
	/**
	 * The refreshed account screen; the commit test returns to it.
	 */
	AccountDetails details;

	@Before
	public void refreshHeadOffice() throws Exception {
		details = AccountFixture.loginAndRefresh(server);
		AppSettings.getInstance(details).setCameraState(0);
	}

	/** Audit on the asset, started with the intent the action sheet builds. */
	static Audit audit(int assetId) {
		// Only the asset id extra is set; setup() runs the screen through to resumed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audit.class).putExtra("asset_id", assetId);
		return Robolectric.buildActivity(Audit.class, intent).setup().get();
	}

	/** Each row's name and mark: + ticked, x crossed. */
	static String rows(Audit audit) {
		ListView list = audit.findViewById(R.id.auditList);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			FlaggedAsset row = (FlaggedAsset) list.getItemAtPosition(i);
			// Every state other than TICK prints as x.
			out.append(row.asset.name).append(row.state == FlaggedAsset.FlagState.TICK ? " +|" : " x|");
		}
		return out.toString();
	}

	static void tap(Audit audit, String... names) {
		ListView list = audit.findViewById(R.id.auditList);
		// Every row matching a name is clicked, so a name given twice toggles back; one wait
		// follows all the taps.
		for (String name : names)
			for (int i = 0; i < list.getCount(); i++)
				if (((FlaggedAsset) list.getItemAtPosition(i)).asset.name.equals(name))
					shadowOf(list).performItemClick(i);
		waitFor(() -> true);
	}

	/** Scan with the camera option off: types the code into the entry dialog. */
	static Dialog enter(Audit audit, String code, String answer) {
		audit.findViewById(R.id.scan_button).performClick();
		AlertDialog entry = (AlertDialog) waitForDialog();
		((EditText) shadowOf(entry).getView()).setText(code);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The answer dialog is found by its text and returned, so the caller can press its
		// buttons.
		return waitForDialog(answer);
	}

	/** Done, expecting the warning; its dialog. */
	static AlertDialog done(Audit audit, String warning) {
		audit.findViewById(R.id.audit_done_button).performClick();
		return (AlertDialog) waitForDialog(warning);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		waitFor(() -> true);
	}

	static String query(String sql, String... args) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			StringBuilder out = new StringBuilder();
			// All rows are joined with a bar, so an empty result is the empty string rather than
			// null.
			while (cursor.moveToNext())
				out.append(cursor.getString(0)).append('|');
			return out.toString();
		} finally {
			db.close();
		}
	}

	/**
	 * Room 101's children in list order, all crossed, as a fresh audit shows them.
	 */
	static final String ROOM_101 = "Desk 101-A x|Laptop Alice x|Monitor 24in x|Network Cable 3m x|";

	@Test
	public void theActionSheetOpensTheListCrossedAndTapsTickAndCross() throws Exception {
		details.findViewById(R.id.viewAccountLinearLayout).performClick();
		AssetView view = AccountFixture.start(details, AssetView.class);
		for (String name : new String[] { "Main Building", "Room 101" }) {
			ListView list = view.findViewById(R.id.assetListView);
			// Both taps act on the same AssetView, which descends a level per tap.
			for (int i = 0; i < list.getCount(); i++)
				if (((Asset) list.getItemAtPosition(i)).name.equals(name))
					shadowOf(list).performItemClick(i);
		}
		view.findViewById(R.id.action_button).performClick();
		waitForDialog().findViewById(R.id.layout_audit).performClick();
		Audit audit = AccountFixture.start(view, Audit.class);
		assertEquals(ROOM_101, rows(audit));
		ListView list = audit.findViewById(R.id.auditList);
		// Row 1 is the second row; it shows the asset's identifier and the failed icon until it is
		// ticked.
		assertEquals("NL-000010", ((TextView) list.getChildAt(1).findViewById(R.id.asset_id)).getText().toString());
		ImageView mark = list.getChildAt(1).findViewById(R.id.found);
		assertEquals(R.mipmap.ic_failed, shadowOf(mark.getDrawable()).getCreatedFromResId());

		tap(audit, "Laptop Alice");
		assertEquals("Desk 101-A x|Laptop Alice +|Monitor 24in x|Network Cable 3m x|", rows(audit));
		mark = list.getChildAt(1).findViewById(R.id.found);
		assertEquals(R.mipmap.ic_doubletick, shadowOf(mark.getDrawable()).getCreatedFromResId());
		// A second tap clears the tick, so taps toggle.
		tap(audit, "Laptop Alice");
		assertEquals(ROOM_101, rows(audit));
	}

	@Test
	public void scanningAChildTicksIt() {
		Audit audit = audit(3);
		enter(audit, "NL-000011", "NL-000011 has been ticked.");
		assertEquals("Desk 101-A x|Laptop Alice x|Monitor 24in +|Network Cable 3m x|", rows(audit));
	}

	@Test
	public void aCodeFromAnotherLocationOffersMoveAndTheAssetJoinsTicked() {
		Audit audit = audit(3);
		// The answer names the asset and its room; moving adds it ticked at the top and rewrites
		// its parent to Room 101 (id 3).
		Dialog offer = enter(audit, "NL-000014", "The code belongs to Chair 102-1, which is in Room 102. Move it here?");
		offer.findViewById(R.id.dialog_scanned_move_button).performClick();
		assertEquals("Chair 102-1 +|" + ROOM_101, rows(audit));
		assertEquals("3|", query("SELECT parent_id FROM Asset WHERE asset_id = 14"));
	}

	@Test
	public void aTopLevelCodeCannotMoveHere() {
		Audit audit = audit(3);
		// A top-level code only gets a message with no move, and the list stays unchanged.
		enter(audit, "HO-0001", "The code belongs to Head Office in");
		assertEquals(ROOM_101, rows(audit));
	}

	@Test
	public void anUnknownCodeOffersNewAndTheNewAssetJoinsTicked() {
		Audit audit = audit(3);
		Dialog offer = enter(audit, "NL-000099", "No asset has the code NL-000099.");
		offer.findViewById(R.id.dialog_scanned_new_button).performClick();
		// The new-asset screen's result is fed back by hand, which adds the asset ticked at the
		// top with Room 101 as parent.
		AssetAdd add = AccountFixture.addScannedAsset(audit, "NL-000099", 1302, "Chair 101-1");
		shadowOf(audit).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals("Chair 101-1 +|" + ROOM_101, rows(audit));
		assertEquals("3|", query("SELECT parent_id FROM Asset WHERE asset_identifier = 'NL-000099'"));
	}

	@Test
	public void doneWarnsWhenAnAuditUnlikelyItemIsUnticked() {
		Audit audit = audit(3);
		tap(audit, "Desk 101-A", "Laptop Alice", "Monitor 24in");
		// The cable is the unticked audit-unlikely item; the negative button keeps the screen open
		// and saves nothing.
		AlertDialog warning = done(audit, "1 asset that rarely goes missing is not ticked. Save the audit anyway?");
		press(warning, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(audit.isFinishing());
		assertEquals("", query("SELECT asset_id FROM Audit"));
	}

	@Test
	public void doneWarnsWhenNoneIsTicked() {
		Audit audit = audit(4);
		// Room 102 (id 4) with nothing ticked.
		done(audit, "No asset is ticked. Save the audit anyway?");
		assertFalse(audit.isFinishing());
	}

	@Test
	public void doneWarnsWhenHalfOrMoreAreUntickedAndOkSavesAnyway() {
		// In Room 102, one of two rows ticked counts as half; OK saves the audit with only the
		// kettle found.
		Audit audit = audit(4);
		tap(audit, "Kettle");
		AlertDialog warning = done(audit, "Half or more of the assets are not ticked. Save the audit anyway?");
		press(warning, DialogInterface.BUTTON_POSITIVE);
		assertTrue(audit.isFinishing());
		assertEquals("15|", query("SELECT asset_id FROM AuditFound"));
	}

	@Test
	public void doneSavesTheAuditAndReopeningShowsItTicked() {
		Audit audit = audit(3);
		tap(audit, "Laptop Alice", "Monitor 24in", "Network Cable 3m");
		audit.findViewById(R.id.audit_done_button).performClick();
		assertTrue(audit.isFinishing());
		assertEquals("3|", query("SELECT asset_id FROM Audit"));
		// Found rows hold only the ticked children; the last audit date is set on the location and
		// on each ticked child, but not on the unticked desk.
		assertEquals("10|11|13|", query("SELECT asset_id FROM AuditFound ORDER BY asset_id"));
		String today = DateValue.now().toString().substring(0, 10);
		assertEquals("3|10|11|13|", query("SELECT asset_id FROM Asset WHERE last_audit_date LIKE ? ORDER BY asset_id", today + "%"));

		Audit again = audit(3);
		// Reopening reads the saved audit back as ticks.
		assertEquals("Desk 101-A x|Laptop Alice +|Monitor 24in +|Network Cable 3m +|", rows(again));
	}

	@Test
	public void backAsksToDiscardAndCancelLeavesWithoutSaving() {
		Audit audit = audit(3);
		tap(audit, "Laptop Alice", "Monitor 24in", "Network Cable 3m");
		audit.onBackPressed();
		AlertDialog ask = (AlertDialog) waitForDialog(audit.getString(R.string.discard_changes_message));
		// Negative on the discard question keeps the screen; positive on the second question
		// leaves without saving.
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(audit.isFinishing());
		audit.onBackPressed();
		press((AlertDialog) waitForDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(audit.isFinishing());

		audit = audit(3);
		tap(audit, "Laptop Alice");
		// Cancel leaves at once without asking, even after a tap, and stores no audit.
		audit.findViewById(R.id.audit_cancel_button).performClick();
		assertTrue(audit.isFinishing());
		assertEquals("", query("SELECT asset_id FROM Audit"));
		assertEquals(ROOM_101, rows(audit(3)));
	}

	@Test
	public void commitUploadsTheAudit() {
		Audit audit = audit(3);
		tap(audit, "Laptop Alice", "Monitor 24in", "Network Cable 3m");
		audit.findViewById(R.id.audit_done_button).performClick();
		AccountFixture.returnTo(details);
		// After the commit, the server holds one audit for Room 101 with the three ticked children
		// in id order, and the local Audit table is empty.
		AccountFixture.commit(details);
		synchronized (server.state()) {
			Store.Account account = server.state().account(AccountFixture.TOKEN);
			assertEquals(1, account.audits.size());
			assertEquals(3, account.audits.get(0).parentId);
			assertEquals(Arrays.asList(10, 11, 13), account.audits.get(0).children);
		}
		assertEquals("", query("SELECT asset_id FROM Audit"));
	}
}
