/*
 * Robolectric tests of PA test recording against the stub server: for a single asset through the
 * action sheet, and for a location's children on the PATest screen. Each test first logs in,
 * refreshes and opens the asset list; helpers browse by name, open the sheet and answer the PA
 * test dialog. Results are checked in the Asset table through field(), in the rows the screen
 * draws, and after a commit in the server's store. Opening the screen goes through the location's
 * action sheet, so browse must stop on a location before openRoom or reopen.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.norrilio.stub.Store;
import org.robolectric.RuntimeEnvironment;

/** PA tests: one asset from the action sheet, and a location's children on the PA test screen. */
public class PaTestTest extends ServerTestCase {
	/**
	 * Kept so the commit test can return to it and press Commit.
	 */
	AccountDetails details;
	/**
	 * The asset list every helper browses and acts on; it stays open while the PATest screen runs.
	 */
	AssetView view;

	@Before
	public void openHeadOffice() throws Exception {
		details = AccountFixture.loginAndRefresh(server);
		details.findViewById(R.id.viewAccountLinearLayout).performClick();
		view = AccountFixture.start(details, AssetView.class);
	}

	static String field(int assetId, String column) {
		// The column name is put in quotes, so names with spaces work; the value comes back as
		// text, so flags read as "1" or "0".
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery("SELECT \"" + column + "\" FROM Asset WHERE asset_id = ?",
				new String[] { Integer.toString(assetId) })) {
			// null when no asset row has that id.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			db.close();
		}
	}

	/** Browses down the path of names from the root. */
	void browse(String... path) {
		for (String name : path) {
			ListView list = view.findViewById(R.id.assetListView);
			int i = 0;
			// The loop has no bound: the name must be in the list.
			while (!name.equals(((Asset) list.getItemAtPosition(i)).name))
				i++;
			shadowOf(list).performItemClick(i);
			// Each tap opens the next level, which is given a turn to load before the next name is
			// looked up.
			waitFor(() -> true);
		}
	}

	/** Opens the action sheet and taps one of its buttons; returns the sheet. */
	Dialog act(int button) {
		view.findViewById(R.id.action_button).performClick();
		// The sheet is the dialog the action button opened; the tapped entry may open a dialog or
		// screen of its own.
		Dialog sheet = waitForDialog();
		sheet.findViewById(button).performClick();
		waitFor(() -> true);
		return sheet;
	}

	/** Answers the PA test dialog: passed, or failed with the reason; null reason presses Cancel. */
	static void answer(Dialog dialog, boolean passed, String reason) {
		assertTrue(dialog instanceof PaTestDialog);
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("PA Test Result"));
		// The checkbox starts unchecked, so one click marks the asset as passed.
		if (passed)
			dialog.findViewById(R.id.patest_result).performClick();
		assertEquals(passed, ((CheckBox) dialog.findViewById(R.id.patest_result)).isChecked());
		if (reason != null)
			((EditText) dialog.findViewById(R.id.patest_reason)).setText(reason);
		// Passed, or failed with a reason, is saved with Done; failed with no reason presses
		// Cancel, so nothing is recorded.
		dialog.findViewById(passed || reason != null ? R.id.done_button : R.id.cancel_button).performClick();
		// Both buttons must close the dialog.
		assertFalse(dialog.isShowing());
		waitFor(() -> true);
	}

	// ---- the action sheet ----

	@Test
	public void sheetPassedRecordsTodayAndTheUser() {
		browse("Main Building", "Room 101", "Laptop Alice");
		// A laptop is no location, so its sheet offers no location PA test (Room 101's does, see openRoom).
		assertNull(act(R.id.layout_patest).findViewById(R.id.layout_patest_location));
		answer(waitForDialog(), true, null);
		assertEquals("Yes", field(10, "pa_test_passed"));
		assertEquals("alice", field(10, "last_pa_tested_by"));
		// Only the date part is compared, since the stored value also holds a time.
		assertEquals(DateValue.now().toString().substring(0, 10), field(10, "last_pa_test_date").substring(0, 10));
		// The change is marked modified so that a commit will upload it.
		assertEquals("1", field(10, "modified"));
	}

	@Test
	public void sheetFailedPutsTheReasonInTheNotes() {
		browse("Main Building", "Room 101", "Monitor 24in");
		act(R.id.layout_patest);
		answer(waitForDialog(), false, "Frayed cable");
		assertEquals("No", field(11, "pa_test_passed"));
		// A failure appends a dated line with the reason to the notes.
		assertEquals("PA Test failed " + DateValue.now().toDisplayDate() + ": Frayed cable\n", field(11, "notes"));
	}

	@Test
	public void sheetCancelRecordsNothing() {
		browse("Main Building", "Room 101", "Monitor 24in");
		act(R.id.layout_patest);
		answer(waitForDialog(), false, null);
		assertNull(field(11, "pa_test_passed"));
		// Cancel leaves the asset unchanged, not even marked modified.
		assertEquals("0", field(11, "modified"));
	}

	// ---- the PA test screen ----

	/** Opens the PA test screen of Room 101 from its action sheet. */
	PATest openRoom() {
		browse("Main Building", "Room 101");
		return reopen();
	}

	PATest reopen() {
		// Only a location's sheet has this entry; it starts the PATest screen from the asset view.
		act(R.id.layout_patest_location);
		return AccountFixture.start(view, PATest.class);
	}

	/** The rows as shown: name, and the tick or cross description when one shows. */
	static String rows(PATest screen) {
		// Gives pending list updates a turn before the rows are read.
		waitFor(() -> true);
		ListView list = screen.findViewById(R.id.auditList);
		StringBuilder out = new StringBuilder();
		// Reads the bound child views, which for these few rows are all of them.
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append(((TextView) list.getChildAt(i).findViewById(R.id.asset_name)).getText());
			// The tick or cross is shown only for a tested row, and its content description tells
			// passed from failed.
			if (list.getChildAt(i).findViewById(R.id.found).isShown())
				out.append(": ").append(list.getChildAt(i).findViewById(R.id.found).getContentDescription());
			out.append('|');
		}
		return out.toString();
	}

	static void tap(PATest screen, String name) {
		ListView list = screen.findViewById(R.id.auditList);
		int i = 0;
		// Rows are FlaggedAsset items; the name is matched on the wrapped asset.
		while (!name.equals(((FlaggedAsset) list.getItemAtPosition(i)).asset.name))
			i++;
		shadowOf(list).performItemClick(i);
	}

	/** Taps Scan with the camera option off and types the code into the entry dialog. */
	static void enter(PATest screen, String code) {
		// With the camera option off, Scan opens a dialog for typing the code.
		AppSettings.getInstance(screen).setCameraState(0);
		screen.findViewById(R.id.scan_button).performClick();
		AlertDialog entry = (AlertDialog) waitForDialog();
		((EditText) shadowOf(entry).getView()).setText(code);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Tests Laptop Alice passed and Monitor 24in failed, then taps Done. */
	static void testRoomAndSave(PATest screen) {
		tap(screen, "Laptop Alice");
		answer(waitForDialog(), true, null);
		tap(screen, "Monitor 24in");
		answer(waitForDialog(), false, "Cracked case");
		// Done saves and finishes the screen.
		screen.findViewById(R.id.audit_done_button).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void screenListsThePaTestableChildrenAndTapsTickOrCross() {
		PATest screen = openRoom();
		// Only the PA-testable children appear, ordered by name, with no mark before testing.
		assertEquals("Laptop Alice|Monitor 24in|", rows(screen));
		tap(screen, "Laptop Alice");
		answer(waitForDialog(), true, null);
		tap(screen, "Monitor 24in");
		answer(waitForDialog(), false, "Cracked case");
		assertEquals("Laptop Alice: PA test passed|Monitor 24in: PA test failed|", rows(screen));
	}

	@Test
	public void scanningAChildOpensItsDialogThenScansAgain() {
		PATest screen = openRoom();
		enter(screen, "NL-000011");
		answer(waitForDialog(), true, null);
		// The scanned code opened the monitor's dialog, so the monitor is now ticked.
		assertEquals("Laptop Alice|Monitor 24in: PA test passed|", rows(screen));
		// After the answer, the screen opens the entry dialog again for the next scan.
		assertTrue(waitForDialog() instanceof AlertDialog);
	}

	@Test
	public void aChildThatNeedsNoPaTestIsSaidSo() {
		PATest screen = openRoom();
		enter(screen, "NL-000012");
		// A child that needs no PA test gets a ScannedDialog saying so, with no test dialog.
		assertTrue(waitForDialog(screen.getString(R.string.dialog_scanned_message_not_pattestable_here, "NL-000012"))
				instanceof ScannedDialog);
	}

	@Test
	public void aTopLevelCodeNeedsNoPaTestHere() {
		PATest screen = openRoom();
		enter(screen, "HO-0001");
		// A code outside this location gives a message naming where that asset is.
		waitForDialog("The asset with the code HO-0001 is in");
	}

	@Test
	public void anUnknownCodeOffersNewAndAPaTestableNewAssetJoins() {
		PATest screen = openRoom();
		enter(screen, "NL-000090");
		waitForDialog("No asset has the code NL-000090.").findViewById(R.id.dialog_scanned_new_button).performClick();
		// The fixture fills in the add-asset screen for the scanned code and saves the new asset.
		AssetAdd add = AccountFixture.addScannedAsset(screen, "NL-000090", 1201, "Laptop Bob");
		// The add screen's result is handed back to the PATest screen, as Robolectric does not
		// deliver it by itself.
		shadowOf(screen).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		answer(waitForDialog(), true, null);
		// The new asset is PA-testable, so it joins the rows in name order, already tested.
		assertEquals("Laptop Alice|Laptop Bob: PA test passed|Monitor 24in|", rows(screen));
	}

	@Test
	public void moveBringsAPaTestableAssetFromElsewhere() {
		PATest screen = openRoom();
		enter(screen, "NL-000015");
		waitForDialog("The code belongs to Kettle, which is in Room 102. Move it here?")
				.findViewById(R.id.dialog_scanned_move_button).performClick();
		// Move makes the room (asset 3) the scanned asset's parent.
		assertEquals("3", field(15, "parent_id"));
		answer(waitForDialog(), false, "Loose plug");
		// The moved asset joins the rows and takes the failed result.
		assertEquals("Kettle: PA test failed|Laptop Alice|Monitor 24in|", rows(screen));
	}

	@Test
	public void doneSavesAndReopeningShowsTheResults() {
		testRoomAndSave(openRoom());
		String date = field(10, "last_pa_test_date");
		assertTrue(date.startsWith(DateValue.now().toString().substring(0, 10)));
		assertEquals("alice", field(10, "last_pa_tested_by"));
		assertEquals("Yes", field(10, "pa_test_passed"));
		assertEquals("No", field(11, "pa_test_passed"));
		assertTrue(field(11, "notes").endsWith(": Cracked case\n"));
		assertEquals("1", field(11, "modified"));
		SQLiteDatabase db = new DatabaseHelper(view).getReadableDatabase();
		// The DAO lists both tested children of location 3.
		assertEquals("[10, 11]", PaTestDao.listFoundAssetIds(db, 3).toString());
		db.close();

		PATest again = reopen();
		assertEquals("Laptop Alice: PA test passed|Monitor 24in: PA test failed|", rows(again));
		again.findViewById(R.id.audit_done_button).performClick();
		// Pressing Done without new answers leaves the stored date unchanged.
		assertEquals(date, field(10, "last_pa_test_date"));
	}

	@Test
	public void backWithChangesAsksToSaveOrDiscard() {
		PATest screen = openRoom();
		tap(screen, "Laptop Alice");
		answer(waitForDialog(), true, null);
		screen = AccountFixture.recreate(screen); // as on rotating: the tick and the change stay
		assertEquals("Laptop Alice: PA test passed|Monitor 24in|", rows(screen));
		screen.onBackPressed();
		// Back with unsaved changes asks, and the screen stays open until the question is
		// answered.
		AlertDialog ask = (AlertDialog) waitForDialog(screen.getString(R.string.discard_changes_message));
		assertFalse(screen.isFinishing());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After the negative answer the screen finishes; the field below is Yes while modified
		// stays 0.
		waitFor(screen::isFinishing);
		assertEquals("Yes", field(10, "pa_test_passed"));
		assertEquals("0", field(10, "modified"));
	}

	@Test
	public void commitUploadsThePaResults() {
		testRoomAndSave(openRoom());
		// Three back presses leave the asset view, and the test then returns to the account
		// details to commit.
		view.onBackPressed();
		view.onBackPressed();
		view.onBackPressed();
		AccountFixture.returnTo(details);
		details.findViewById(R.id.commitBtn).performClick();
		AccountFixture.runSync(details);
		synchronized (server.state()) {
			// The store is read under its lock; the account is found by the fixture's token.
			Store.Account account = server.state().account(AccountFixture.TOKEN);
			assertEquals("Yes", account.asset(10).vars.get("PA Test Passed"));
			assertEquals("alice", account.asset(10).vars.get("PA Last Tested By"));
			// The server keeps the results in named asset variables; the date is compared by its
			// date part only.
			assertTrue(account.asset(10).vars.get("PA Last Test Date").startsWith(DateValue.now().toString().substring(0, 10)));
			assertEquals("No", account.asset(11).vars.get("PA Test Passed"));
			// The failure's note, ending with the reason, is uploaded with the asset.
			assertTrue(account.asset(11).vars.get("Notes").endsWith(": Cracked case\n"));
		}
	}
}
