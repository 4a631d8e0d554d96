/*
 * Drives the asset screens end to end against the stub server. Each test logs in and refreshes an
 * account, walks the asset tree by tapping list rows, and uses the action sheet, details, add,
 * edit and search screens. It then checks the app's database directly or, after a commit, the
 * server's store. Helpers turn each gesture into view clicks followed by a looper wait, and they
 * pass results between activities by hand through receiveResult.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.norrilio.android.activity.SelectKBPTabActivity;
import org.norrilio.stub.Store;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

/**
 * The asset screens on Head Office, refreshed from the stub server: browse, details, add (with the
 * type picker), edit, search and the action sheet, then the commit of what they changed.
 */
public class AssetScreensTest extends ServerTestCase {
	/**
	 * Set by browse(); the commit test returns to this account screen after leaving the asset
	 * screens.
	 */
	AccountDetails details;

	// ---- helpers ----

	/** The first column of the first row of a query on the app's database. */
	static String query(String sql, String... args) {
		// A new helper is opened per query and closed afterwards, so nothing stays open between
		// checks; only the first row's first column is read, and null means no row matched.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			// getString returns SQLite's text form, so numbers compare as strings such as "1" or
			// "650.00".
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			db.close();
		}
	}

	static String field(int assetId, String column) {
		// The column name is concatenated inside double quotes so it is read as an identifier,
		// while the id goes in as a bound argument.
		return query("SELECT \"" + column + "\" FROM Asset WHERE asset_id = ?", Integer.toString(assetId));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The names (or labels) in a list, joined by "|". */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Items must be Asset or KbpEntry; any other adapter item fails here with a
			// ClassCastException.
			out.append(item instanceof Asset ? ((Asset) item).name : ((KbpEntry) item).label).append('|');
		}
		return out.toString();
	}

	/** Taps the row showing this name or label. */
	static void tap(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// The loop stops at the first match, so when two rows share a name the upper one is
			// tapped.
			if (name.equals(item instanceof Asset ? ((Asset) item).name : ((KbpEntry) item).label)) {
				shadowOf(list).performItemClick(i);
				waitFor(() -> true);
				return;
			}
		}
		// The failure lists the current rows, which shows where a walk down the tree went wrong.
		throw new AssertionError(name + " not in " + rows(list));
	}

	/** The account screen's Browse: the root asset's screen. */
	AssetView browse() throws Exception {
		details = AccountFixture.loginAndRefresh(server);
		details.findViewById(R.id.viewAccountLinearLayout).performClick();
		return AccountFixture.start(details, AssetView.class);
	}

	/** Browses down the path of names from the root. */
	AssetView browse(String... path) throws Exception {
		AssetView view = browse();
		for (String name : path)
			tap(view.findViewById(R.id.assetListView), name);
		return view;
	}

	static String children(AssetView view) {
		return rows(view.findViewById(R.id.assetListView));
	}

	/** Opens the action sheet of the shown asset and taps one of its buttons. */
	static void act(AssetView view, int button) {
		view.findViewById(R.id.action_button).performClick();
		// The sheet is taken as the latest showing dialog; isShown also rejects a button that is
		// in the layout but hidden for this asset.
		View action = waitForDialog().findViewById(button);
		assertTrue("action shown", action != null && action.isShown());
		action.performClick();
		waitFor(() -> true);
	}

	static boolean offered(AssetView view, int button) {
		view.findViewById(R.id.action_button).performClick();
		Dialog sheet = waitForDialog();
		boolean shown = sheet.findViewById(button) != null;
		// The sheet is dismissed before returning, so the next waitForDialog does not pick it up
		// again.
		sheet.dismiss();
		waitFor(() -> true);
		return shown;
	}

	/** Presses a button of an alert and lets it act. */
	static void press(Dialog alert, int which) {
		((AlertDialog) alert).getButton(which).performClick();
		waitFor(() -> true);
	}

	/** Puts a child asset on the server before the refresh. */
	void serverAsset(int id, int kbpuuid, String name, int parentId) {
		Store.Asset asset = new Store.Asset();
		asset.id = id;
		asset.kbpuuid = kbpuuid;
		asset.name = name;
		asset.parentId = parentId;
		// The store is changed while holding the server's state object, which every test here
		// locks before touching the store. The child is both stored and added to its parent's
		// children list; without that link, the refresh could not reach it from the tree.
		synchronized (server.state()) {
			account.assets.put(id, asset);
			account.asset(parentId).children.add(id);
		}
	}

	/** Hands a finished screen's result to the screen that started it, as Android does. */
	static void returnResult(Activity to, Activity finished) {
		assertTrue(finished.isFinishing());
		// The starter's onActivityResult receives the finished screen's start intent, result code
		// and result data, replayed by Robolectric.
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		waitFor(() -> true);
	}

	/** Opens the type picker from the add screen. */
	static SelectKBPTabActivity picker(AssetAdd add) {
		add.findViewById(R.id.set_type).performClick();
		return AccountFixture.start(add, SelectKBPTabActivity.class);
	}

	/** Picks a type through the browse tab: into a folder, then a leaf. */
	static void pickByBrowsing(AssetAdd add, String folder, String leaf) {
		SelectKBPTabActivity picker = picker(add);
		ListView list = picker.findViewById(R.id.selectkbp_browse_list);
		// The first tap opens the folder inside the same list; the second picks the leaf and
		// finishes the picker with its result.
		tap(list, folder);
		tap(list, leaf);
		returnResult(add, picker);
	}

	/** Adds one asset of the type under the shown asset with the action sheet. */
	static void add(AssetView view, String folder, String leaf, String name) {
		act(view, R.id.layout_add_asset);
		AssetAdd add = AccountFixture.start(view, AssetAdd.class);
		pickByBrowsing(add, folder, leaf);
		((EditText) add.findViewById(R.id.asset_name)).setText(name);
		add.findViewById(R.id.done_button).performClick();
		assertTrue(add.isFinishing());
		AccountFixture.returnTo(view);
	}

	/** Opens the details of a child of the shown asset with the row's detail button. */
	static AssetDetails details(AssetView view, String name) {
		// Rows are searched as laid-out child views, not adapter items, because the detail button
		// lives inside each row layout; a row that is not laid out cannot be found.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the list out
		ListView list = view.findViewById(R.id.assetListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.asset_name)).getText().toString().equals(name)) {
				list.getChildAt(i).findViewById(R.id.viewAssetDetailLinearLayoutBtn).performClick();
				return AccountFixture.start(view, AssetDetails.class);
			}
		}
		throw new AssertionError(name + " not shown in " + children(view));
	}

	/** Edits a child's serial number through its details and the editor. */
	static void editSerial(AssetView view, String name, String serial) {
		AssetDetails shown = details(view, name);
		shown.findViewById(R.id.edit_button).performClick();
		AssetEdit edit = AccountFixture.start(shown, AssetEdit.class);
		((EditText) edit.findViewById(R.id.asset_serial)).setText(serial);
		edit.findViewById(R.id.done_button).performClick();
		assertTrue(edit.isFinishing());
	}

	/** Cuts the shown asset, goes up to the parent's parent and pastes it into another child. */
	static void cutAndPasteInto(AssetView view, String otherFolder) {
		act(view, R.id.layout_cut);
		// The view must be at least two levels deep, or the second press finishes the screen, as
		// happens at the root in the first test.
		view.onBackPressed();
		view.onBackPressed();
		tap(view.findViewById(R.id.assetListView), otherFolder);
		act(view, R.id.layout_paste);
	}

	/** Deletes the shown asset with the action sheet, confirming the question. */
	static void delete(AssetView view) {
		act(view, R.id.layout_delete_asset);
		// The question is matched by its title, so another dialog showing first keeps the wait
		// going.
		press(waitForDialog(view.getString(R.string.delete_asset_title)), DialogInterface.BUTTON_POSITIVE);
	}

	// ---- the jobs ----

	@Test
	public void browseShowsChildrenWithIconsAndBackGoesUp() throws Exception {
		AssetView view = browse();
		ListView list = view.findViewById(R.id.assetListView);
		// The root's two children from the stub's data; the trailing bar comes from rows().
		assertEquals("Main Building|Server Room|", children(view));
		ImageView icon = list.getChildAt(0).findViewById(R.id.asset_icon);
		assertEquals("Building", icon.getContentDescription());
		// The icon must come from the type's own drawable, not the fallback unknown icon.
		assertNotEquals(R.drawable.icon_unknown, shadowOf(icon.getDrawable()).getCreatedFromResId());

		tap(list, "Main Building");
		assertEquals("Room 101|Room 102|", children(view));
		assertEquals("Main Building", text(view, R.id.abTitle));
		// Back first climbs one level; only at the root does it finish the screen.
		view.onBackPressed();
		assertEquals("Main Building|Server Room|", children(view));
		assertFalse(view.isFinishing());
		view.onBackPressed();
		assertTrue(view.isFinishing());
	}

	@Test
	public void detailsShowTheFieldsAndOfferTheEditor() throws Exception {
		synchronized (server.state()) {
			// Notes go into the server asset's vars map before the refresh, so the details screen
			// has a value to show.
			account.asset(10).vars.put("Notes", "Docking station in drawer");
		}
		AssetView view = browse("Main Building", "Room 101");
		AssetDetails shown = details(view, "Laptop Alice");
		assertEquals("Laptop Alice", text(shown, R.id.asset_name));
		assertEquals("NL-000010", text(shown, R.id.asset_assetid));
		assertEquals("Acme Computing", text(shown, R.id.asset_manufacturer));
		assertEquals("Book 14", text(shown, R.id.asset_model));
		assertEquals("AC14-55501", text(shown, R.id.asset_serial));
		assertEquals("$1,199.00", text(shown, R.id.asset_cost));
		// The pattern allows either of two neighbouring days, so the check holds even if a
		// time-zone shift moves the shown day by one.
		assertTrue(text(shown, R.id.asset_purchased), text(shown, R.id.asset_purchased).matches("May (9|10), 2022"));
		assertTrue(text(shown, R.id.asset_lastaudit), text(shown, R.id.asset_lastaudit).matches("Jan (14|15), 2024"));
		assertEquals("Docking station in drawer", text(shown, R.id.asset_notes));
		assertEquals("Category", text(shown, R.id.asset_category_label));
		assertEquals("IT Hardware", text(shown, R.id.asset_category));
		assertEquals("$650.00", text(shown, R.id.asset_current_value));
		assertEquals("Yes", text(shown, R.id.asset_capitalised_cost_value));

		shown.findViewById(R.id.edit_button).performClick();
		AssetEdit edit = AccountFixture.start(shown, AssetEdit.class);
		assertEquals("AC14-55501", text(edit, R.id.asset_serial));
	}

	@Test
	public void anAssetWhoseTypeBlocksEditingOffersNoEditor() throws Exception {
		AssetView view = browse("Server Room");
		AssetDetails shown = details(view, "Printer 1st Floor");
		// isShown is false when the button or any ancestor is not visible, so hiding either one
		// passes.
		assertFalse(shown.findViewById(R.id.edit_button).isShown());
	}

	@Test
	public void addPicksATypeAndAddsOneAssetOrSeveralCopies() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		act(view, R.id.layout_add_asset);
		AssetAdd add = AccountFixture.start(view, AssetAdd.class);
		pickByBrowsing(add, "IT Equipment", "Laptop");
		assertEquals("Laptop", text(add, R.id.asset_type));
		// Picking a type fills the empty name with the type's label.
		assertEquals("Laptop", text(add, R.id.asset_name));
		((EditText) add.findViewById(R.id.asset_name)).setText("Laptop Carol");
		add.findViewById(R.id.purchasedate_picker).performClick();
		AlertDialog date = (AlertDialog) waitForDialog();
		((DatePicker) date.findViewById(R.id.datePicker)).updateDate(2023, 2, 15);
		press(date, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Mar 15, 2023", text(add, R.id.purchasedate));
		add.findViewById(R.id.done_button).performClick();
		assertTrue(add.isFinishing());
		AccountFixture.returnTo(view);
		assertTrue(children(view), children(view).contains("Laptop Carol|"));
		String id = query("SELECT asset_id FROM Asset WHERE name = 'Laptop Carol'");
		// A new local asset gets a negative id; parent 3 is the room browsed into.
		assertTrue(Integer.parseInt(id) < 0);
		assertEquals("3", field(Integer.parseInt(id), "parent_id"));
		assertEquals("1201", field(Integer.parseInt(id), "kbpuuid"));
		// Only the prefix up to the tens digit of the day is compared, so any day from the 10th to
		// the 19th passes.
		assertTrue(field(Integer.parseInt(id), "purchase_date").startsWith("2023-03-1"));

		// The recent tab offers the type just used; the search tab finds types by metatag.
		act(view, R.id.layout_add_asset);
		add = AccountFixture.start(view, AssetAdd.class);
		SelectKBPTabActivity picker = picker(add);
		TabLayout tabs = picker.findViewById(R.id.tabs);
		// Tabs are reached by index and clicked through their own view, as a user's tap would be.
		tabs.getTabAt(1).view.performClick();
		ListView recent = picker.findViewById(R.id.selectkbp_recent_list);
		assertEquals("Laptop|", rows(recent));
		tap(recent, "Laptop");
		returnResult(add, picker);
		assertEquals("Laptop", text(add, R.id.asset_type));
		picker = picker(add);
		((TabLayout) picker.findViewById(R.id.tabs)).getTabAt(2).view.performClick();
		((EditText) picker.findViewById(R.id.selectkbp_tab_search_term)).setText("screen");
		ListView found = picker.findViewById(R.id.selectkbp_tab_search_result_list);
		assertEquals("Monitor|", rows(found));
		tap(found, "Monitor");
		returnResult(add, picker);
		assertEquals("Monitor", text(add, R.id.asset_name));
		((EditText) add.findViewById(R.id.asset_quantity)).setText("3");
		// With a quantity above one, the identifier row must be hidden.
		assertFalse(add.findViewById(R.id.asset_id_row).isShown());
		add.findViewById(R.id.done_button).performClick();
		assertTrue(add.isFinishing());
		// The add screen is not handed back to the view here; three rows with the same name,
		// parent and type show that done saved every copy.
		assertEquals("3", query("SELECT COUNT(1) FROM Asset WHERE name = 'Monitor' AND parent_id = 3 AND kbpuuid = 1202"));
	}

	@Test
	public void aSecondPickerFindsTheSameSearchAgain() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		act(view, R.id.layout_add_asset);
		AssetAdd add = AccountFixture.start(view, AssetAdd.class);
		for (int i = 0; i < 2; i++) {
			SelectKBPTabActivity picker = picker(add);
			((TabLayout) picker.findViewById(R.id.tabs)).getTabAt(2).view.performClick();
			((EditText) picker.findViewById(R.id.selectkbp_tab_search_term)).setText("screen");
			assertEquals("Monitor|", rows(picker.findViewById(R.id.selectkbp_tab_search_result_list)));
			// The picker finishes without a result, so the add screen stays with no type set
			// before the next round.
			picker.finish();
		}
	}

	@Test
	public void addWithoutATypeAsksForOne() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		act(view, R.id.layout_add_asset);
		AssetAdd add = AccountFixture.start(view, AssetAdd.class);
		((EditText) add.findViewById(R.id.asset_name)).setText("Something");
		add.findViewById(R.id.done_button).performClick();
		// The positive answer to the no-type warning opens the type picker instead of saving; the
		// null query confirms nothing was written.
		press(waitForDialog(add.getString(R.string.assetadd_warning_no_type_message)), DialogInterface.BUTTON_POSITIVE);
		assertFalse(add.isFinishing());
		assertNotNull(AccountFixture.start(add, SelectKBPTabActivity.class));
		assertNull(query("SELECT asset_id FROM Asset WHERE name = 'Something'"));
	}

	@Test
	public void aQuantityOverThirtyIsRefused() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		act(view, R.id.layout_add_asset);
		AssetAdd add = AccountFixture.start(view, AssetAdd.class);
		EditText quantity = add.findViewById(R.id.asset_quantity);
		quantity.setText("3");
		// Appending turns 3 into 31, which is over the maximum of 30; a dialog naming 30 shows and
		// the field goes back to 3.
		quantity.append("1");
		waitForDialog(add.getString(R.string.assetadd_quantity_invalid_maximum_message, 30));
		assertEquals("3", quantity.getText().toString());
	}

	@Test
	public void editSavesTheChangeAndBackAfterAChangeAsksToDiscard() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		editSerial(view, "Monitor 24in", "AD24-0100");
		assertEquals("AD24-0100", field(11, "serial_no"));
		// modified = 1 marks the row for the next commit.
		assertEquals("1", field(11, "modified"));

		AssetDetails shown = details(view, "Laptop Alice");
		shown.findViewById(R.id.edit_button).performClick();
		AssetEdit edit = AccountFixture.start(shown, AssetEdit.class);
		((EditText) edit.findViewById(R.id.asset_name)).setText("Laptop Eve");
		// Back after an unsaved change asks first; the positive answer discards the change, so the
		// row keeps its name and stays unmodified.
		edit.onBackPressed();
		Dialog ask = waitForDialog();
		assertFalse(edit.isFinishing());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals("Laptop Alice", field(10, "name"));
		assertEquals("0", field(10, "modified"));
	}

	@Test
	public void editInACommaDecimalLocaleKeepsTheCostAndValue() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		Locale locale = Locale.getDefault();
		// The default locale is switched only around the edit and restored in finally, so later
		// tests run in the original locale; under a comma-decimal locale the amounts must still be
		// stored with a point.
		Locale.setDefault(Locale.GERMANY);
		try {
			editSerial(view, "Laptop Alice", "AC14-55502");
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("1199.00", field(10, "cost"));
		assertEquals("650.00", field(10, "current_value"));
	}

	@Test
	public void searchFindsByNameIdentifierModelOrSerial() throws Exception {
		// Four extra chairs under Room 102 (id 4) are added on the server before the refresh.
		for (int id = 40; id < 44; id++)
			serverAsset(id, 1302, "Chair 102-" + (id - 38), 4); // 17 assets with a "0"
		details = AccountFixture.loginAndRefresh(server);
		details.findViewById(R.id.searchAccountLinearLayout).performClick();
		Search search = AccountFixture.start(details, Search.class);
		EditText term = search.findViewById(R.id.assetsearch_term);
		ListView results = search.findViewById(R.id.assetsearch_result_list);
		String[][] finds = { { "laptop", "Laptop Alice|" }, { "NL-000016", "File Server|" },
				{ "Book 14", "Laptop Alice|" }, { "AD24", "Monitor 24in|" } };
		for (String[] find : finds) {
			term.setText(find[0]);
			assertEquals(find[0], find[1], rows(results));
		}
		term.setText("0");
		// Seventeen assets match, but sixteen rows show with one footer view, so the list stops at
		// sixteen and adds a footer.
		assertEquals(16, results.getAdapter().getCount() - results.getFooterViewsCount());
		assertEquals(1, results.getFooterViewsCount());

		// After recreation the same sixteen results are back, so the term and list survive the
		// activity being rebuilt.
		search = AccountFixture.recreate(search);
		results = search.findViewById(R.id.assetsearch_result_list);
		assertEquals(16, results.getAdapter().getCount() - results.getFooterViewsCount());

		term = search.findViewById(R.id.assetsearch_term);
		term.setText("Kettle");
		// Position 0 is the only Kettle match; tapping it starts AssetView with that asset's id
		// and finishes the search screen.
		shadowOf(results).performItemClick(0);
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals(AssetView.class.getName(), opened.getComponent().getClassName());
		assertEquals(15, opened.getIntExtra("asset_id", 0));
		assertTrue(search.isFinishing());
	}

	@Test
	public void homeLeavesTheAssetScreens() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		act(view, R.id.layout_home);
		assertTrue(view.isFinishing());
		SQLiteDatabase db = new DatabaseHelper(view).getReadableDatabase();
		// Home stores the shown room's id, 3, as the asset to return to.
		assertEquals(3, SettingsDatabase.getReturnToAsset(db));
		db.close();
	}

	@Test
	public void markAuditedSetsTheLastAuditDate() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		act(view, R.id.layout_mark_audited);
		// Only the date part, the first ten characters of DateValue's string, is compared.
		assertEquals(DateValue.now().toString().substring(0, 10), field(3, "last_audit_date").substring(0, 10));
		assertEquals("1", field(3, "modified"));
	}

	@Test
	public void cutThenPasteOnAnotherFolderMovesTheAsset() throws Exception {
		AssetView view = browse("Main Building", "Room 101", "Desk 101-A");
		// Nothing is cut yet, so paste is not offered; after the paste it is gone again.
		assertFalse(offered(view, R.id.layout_paste));
		cutAndPasteInto(view, "Room 102");
		// The desk (id 12) is now among Room 102's rows, and parent_modified marks the move for
		// commit.
		assertEquals("Chair 102-1|Desk 101-A|Kettle|", children(view));
		assertEquals("4", field(12, "parent_id"));
		assertEquals("1", field(12, "parent_modified"));
		assertFalse(offered(view, R.id.layout_paste));
	}

	@Test
	public void deleteAsksAndRemovesTheAsset() throws Exception {
		AssetView view = browse("Main Building", "Room 102", "Chair 102-1");
		delete(view);
		assertEquals("Kettle|", children(view));
		// Delete only flags the row, so the commit still has something to send for it.
		assertEquals("1", field(14, "deleted"));
	}

	@Test
	public void anAuditUnlikelyAssetWithChildrenIsNotDeleted() throws Exception {
		// Giving the cable (id 13) a child makes delete refuse; the expected text is the plural
		// form for one child.
		serverAsset(40, 1204, "Patch Lead", 13);
		AssetView view = browse("Main Building", "Room 101", "Network Cable 3m");
		act(view, R.id.layout_delete_asset);
		waitForDialog(view.getResources().getQuantityString(R.plurals.delete_asset_cant_message, 1, 1));
		assertEquals("0", field(13, "deleted"));
	}

	@Test
	public void commitUploadsWhatTheScreensChanged() throws Exception {
		AssetView view = browse("Main Building", "Room 101");
		// Each step leaves the view where the next needs it. Add and edit stay in Room 101, and
		// tapping the desk goes down a level. The cut and paste lands in Room 102, tapping the
		// chair goes down again, and its delete returns to Room 102.
		add(view, "Furniture", "Desk", "Desk 101-B");
		editSerial(view, "Monitor 24in", "AD24-0100");
		act(view, R.id.layout_mark_audited);
		tap(view.findViewById(R.id.assetListView), "Desk 101-A");
		cutAndPasteInto(view, "Room 102");
		tap(view.findViewById(R.id.assetListView), "Chair 102-1");
		delete(view);
		// From Room 102, three back presses reach Main Building, then the root, then close the
		// screen.
		view.onBackPressed();
		view.onBackPressed();
		view.onBackPressed();
		assertTrue(view.isFinishing());
		AccountFixture.returnTo(details);

		details.findViewById(R.id.commitBtn).performClick();
		AccountFixture.runSync(details);
		// After the sync, the server's store is read under its lock: the new desk with its type,
		// the serial in the asset's vars, the audit date, the move and the deletion.
		synchronized (server.state()) {
			Store.Asset desk = account.assets.values().stream().filter(a -> a.name.equals("Desk 101-B")).findFirst().get();
			assertEquals(3, desk.parentId);
			assertEquals(1301, desk.kbpuuid);
			assertEquals("AD24-0100", account.asset(11).vars.get("Serial No"));
			assertTrue(account.asset(3).vars.get("Last Audit Date").startsWith(DateValue.now().toString().substring(0, 10)));
			assertEquals(4, account.asset(12).parentId);
			assertTrue(account.deletedIds().contains(14));
		}
		// A zero count confirms the commit took every local change.
		assertEquals("0 uncommitted changes", text(details, R.id.uncommittedChangesTextView));
	}
}
