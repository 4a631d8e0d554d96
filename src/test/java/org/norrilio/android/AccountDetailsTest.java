/*
 * Drives the account screen through the fixture's real login against the stub server, then checks
 * both what the screen shows and what landed in the app's SQLite database. Each test starts with
 * either an unrefreshed screen (open) or a browsable one (loginAndRefresh). It then changes the
 * server's state under its lock, or the local database directly, and taps buttons and runs the
 * sync through AccountFixture. Database reads go through small helpers that open and close their
 * own connection, so they see whatever the app's tasks wrote. Where possible, expected counts come
 * from the stub's in-memory account field rather than from fixed numbers.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.norrilio.stub.Store;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

public class AccountDetailsTest extends ServerTestCase {

	private AccountDetails open() throws Exception {
		// The screen comes back before any refresh, which the first test relies on to see the
		// refresh-needed frame.
		return AccountFixture.open(server, AccountFixture.USER, AccountFixture.PASSWORD, AccountFixture.TOKEN);
	}

	private static String text(AccountDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	private static boolean shown(AccountDetails details, int id) {
		return details.findViewById(id).isShown();
	}

	/** The first column of the first row of a query on the app's database. */
	private static String query(String sql, String... args) {
		// Each call opens and closes its own connection, so it never holds the database while the
		// app's tasks use it. It returns null when the query yields no row.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			db.close();
		}
	}

	private static int count(String table, String where, String... args) {
		// The table name is quoted and the where clause is raw SQL. Callers pass "1" to count
		// every row. COUNT always returns one row, so parseInt never receives null.
		return Integer.parseInt(query("SELECT COUNT(1) FROM \"" + table + "\" WHERE " + where, args));
	}

	private static String shownText(Dialog dialog) {
		// Collects the text of every view in the dialog's window. Assertions match on substrings
		// because the exact layout can vary.
		return texts(dialog.getWindow().getDecorView());
	}

	/** An edit as AssetEdit saves it: the field changed and the row marked modified. */
	private static void editSerial(SQLiteDatabase db, int assetId, String serial) {
		// Changing the field and setting modified on the loaded asset is what makes the change
		// count as uncommitted on the account screen.
		Asset asset = Asset.getById(db, assetId);
		asset.extraFields.put("Serial No", serial);
		asset.modified = true;
		db.insertOrThrow("Asset", null, asset.toContentValues());
	}

	/** Logs in, refreshes Head Office and changes Monitor 24in's serial to LOCAL-1 on the device. */
	private AccountDetails refreshedWithOneChange() throws Exception {
		AccountDetails details = AccountFixture.loginAndRefresh(server);
		// The connection is closed before returnTo, so the screen's recount on resume reads the
		// committed edit and shows one uncommitted change.
		SQLiteDatabase db = new DatabaseHelper(details).getWritableDatabase();
		editSerial(db, 11, "LOCAL-1");
		db.close();
		AccountFixture.returnTo(details);
		return details;
	}

	@Test
	public void openingShowsTheAccountAndAsksForARefresh() throws Exception {
		AccountDetails details = open();
		assertEquals("Head Office", details.getSupportActionBar().getTitle());
		ImageView icon = details.findViewById(R.id.icon);
		// The account icon must have been resolved to something other than the placeholder.
		assertNotEquals(R.drawable.icon_unknown, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(shown(details, R.id.refreshNeededFrame));
		assertTrue(text(details, R.id.refreshMessage).startsWith("Refresh required."));
		assertFalse(shown(details, R.id.viewAccountLinearLayout));
		assertFalse(shown(details, R.id.searchAccountLinearLayout));
		assertFalse(shown(details, R.id.uncommittedChangesTextView));
	}

	@Test
	public void refreshDownloadsTheAccount() throws Exception {
		AccountDetails details = open();
		List<String> stages = AccountFixture.refresh(details);
		// Each stage only has to appear somewhere in the recorded messages. Its order and how
		// often it appears are not checked.
		for (int stage : new int[] { R.string.accountrefresh_progress_stage_system,
				R.string.accountrefresh_progress_stage_account_download,
				R.string.accountrefresh_progress_stage_image_download,
				R.string.accountrefresh_progress_stage_knowledgetree_download,
				R.string.accountrefresh_progress_stage_metatags_download })
			assertTrue(stages.toString(), stages.contains(details.getString(stage)));
		// The thumbnail stage is a format string, and with no pending thumbnails, 0L fills it in.
		// The assertion matches that exact text.
		assertTrue(stages.toString(), stages.contains(
				String.format(details.getString(R.string.accountrefresh_progress_stage_image_thumbnail), 0L)));

		assertEquals(account.kbps.size(), count("KBPList", "1"));
		assertEquals(account.selectionGroups.size(), count("SelectionGroup_Start", "1"));
		assertEquals(account.categories.size(), count("Category", "1"));
		assertEquals(8, count("MetaTag", "1"));
		// Deleted rows are left out, so the count compares live assets only.
		assertEquals(account.assets.size(), count("Asset", "\"deleted\" = 0"));
		assertEquals("3", query("SELECT parent_id FROM Asset WHERE asset_id = 10"));
		// A row counts only when it has both a thumbnail and a server id, so every image must have
		// been downloaded and thumbnailed.
		assertEquals(account.images.size(), count("Images", "file_thumb IS NOT NULL AND parago_id IS NOT NULL"));
		assertEquals(0, count("KBPList", "have_icon = 0"));
		assertTrue(shown(details, R.id.viewAccountLinearLayout));
		assertTrue(shown(details, R.id.searchAccountLinearLayout));
		assertFalse(shown(details, R.id.refreshNeededFrame));
		assertEquals("0 uncommitted changes", text(details, R.id.uncommittedChangesTextView));
	}

	@Test
	public void thumbnailsWaitWhenTheOptionSaysSo() throws Exception {
		// With this setting, the refresh must skip the thumbnail stage and leave every image's
		// thumbnail empty, while still finishing with a browsable screen.
		AppSettings.getInstance(RuntimeEnvironment.getApplication()).setThumbnailsWithAccount(1);
		AccountDetails details = open();
		List<String> stages = AccountFixture.refresh(details);
		assertFalse(stages.toString(), stages.contains(
				String.format(details.getString(R.string.accountrefresh_progress_stage_image_thumbnail), 0L)));
		assertEquals(account.images.size(), count("Images", "file_thumb IS NULL"));
		assertTrue(shown(details, R.id.viewAccountLinearLayout));
	}

	@Test
	public void aSecondRefreshDownloadsOnlyWhatChanged() throws Exception {
		AccountDetails details = AccountFixture.loginAndRefresh(server);
		SQLiteDatabase db = new DatabaseHelper(details).getWritableDatabase();
		// This local rename must survive, because asset 11's server version is unchanged and the
		// second refresh must not fetch it again.
		db.execSQL("UPDATE Asset SET name = 'Not downloaded again' WHERE asset_id = 11");
		db.close();
		// The stub server's state is changed under its own lock. Bumping the account version
		// together with asset 10's version marks only that asset as newer.
		synchronized (server.state()) {
			account.asset(10).name = "Laptop Bob";
			account.asset(10).version = ++account.version;
		}
		List<String> stages = AccountFixture.refresh(details);
		assertEquals("Laptop Bob", query("SELECT name FROM Asset WHERE asset_id = 10"));
		assertEquals("Not downloaded again", query("SELECT name FROM Asset WHERE asset_id = 11"));
		// The knowledge tree, meta tags and thumbnails did not change on the server, so their
		// stages must not run.
		assertFalse(stages.toString(), stages.contains(details.getString(R.string.accountrefresh_progress_stage_knowledgetree_download)));
		assertFalse(stages.toString(), stages.contains(details.getString(R.string.accountrefresh_progress_stage_metatags_download)));
		assertFalse(stages.toString(), stages.contains(
				String.format(details.getString(R.string.accountrefresh_progress_stage_image_thumbnail), 0L)));
	}

	@Test
	public void commitUploadsTheChangesAndTheRefreshShowsTheServersVersion() throws Exception {
		AccountDetails details = AccountFixture.loginAndRefresh(server);
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Asset chair = new Asset();
		chair.kbpUuid = 1302;
		chair.parentId = 3;
		chair.name = "Chair 101-B";
		chair.assetIdentifier = "NL-000099";
		// The new asset gets a local id, which the image import and the later check against
		// asset_id < 0 both depend on.
		int localId = chair.insertNew(db, false);
		editSerial(db, 11, "AD24-0099");
		// Only asset 4 is marked, but the assertions below expect 14 and 15 to go with it, and
		// 15's images too.
		Asset.getById(db, 4).markDeletedRecursively(db);
		long audit = AuditDao.insertAudit(db, 3, false);
		AuditDao.insertFoundIfAbsent(db, audit, 10, false);
		Asset.getById(db, 3).setLastAuditDate(db, DateValue.now());
		ImageItem front = ImageItem.findByParagoId(db, 1);
		front.removeOrMarkDeleted(db);
		db.close();
		File png = new File(context.getCacheDir(), "chair.png");
		// A blank 40 by 30 PNG in the cache directory serves as the new asset's photo.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// The import must succeed for the image to count as one of the seven changes below.
		assertTrue(Image.importUriIntoDb(context, helper, localId, Uri.fromFile(png)));
		AccountFixture.returnTo(details);
		// Four assets (new, edited, deleted, audited), one audit, two images (new, deleted).
		assertEquals("7 uncommitted changes", text(details, R.id.uncommittedChangesTextView));
		// The commit button's badge shows the same count as the text.
		assertEquals("7", text(details, R.id.badgeCommitBtn));

		AccountFixture.commit(details);

		Store.Asset uploaded;
		synchronized (server.state()) {
			// The new asset is found on the server by its identifier, because its server id is not
			// known until after the upload.
			uploaded = account.assetByCode("NL-000099");
			assertNotNull(uploaded);
			assertEquals(3, uploaded.parentId);
			assertEquals("AD24-0099", account.asset(11).vars.get("Serial No"));
			assertTrue(account.deletedIds().contains(4) && account.deletedIds().contains(15));
			assertEquals(1, account.audits.size());
			assertEquals(3, account.audits.get(0).parentId);
			assertEquals(List.of(10), account.audits.get(0).children);
			assertTrue(account.images.stream().anyMatch(im -> im.assetId == uploaded.id && !im.deleted));
			assertTrue(account.image(1).deleted);
		}
		String serverId = Integer.toString(uploaded.id);
		// The local row must now carry the server's id. The next assertion checks that no local-id
		// rows are left.
		assertEquals("Chair 101-B", query("SELECT name FROM Asset WHERE asset_id = ?", serverId));
		assertEquals(0, count("Asset", "asset_id < 0 OR asset_id IN (4, 14, 15)"));
		// The uploaded image must be re-keyed to the server's asset id, no longer flagged new, and
		// thumbnailed.
		assertEquals(1, count("Images", "asset_id = ? AND is_new = 0 AND parago_id IS NOT NULL AND file_thumb IS NOT NULL", serverId));
		assertEquals(0, count("Images", "asset_id = 15 OR parago_id = 1 OR is_deleted <> 0"));
		assertEquals(0, count("Audit", "1"));
		assertEquals("0 uncommitted changes", text(details, R.id.uncommittedChangesTextView));
		assertFalse(shown(details, R.id.badgeCommitBtn));
	}

	@Test
	public void thumbnailsTheAppCannotShowDoNotStallTheRefresh() throws Exception {
		// The images' type and bytes are replaced under the server's lock so that none of them can
		// be decoded into a thumbnail.
		synchronized (server.state()) {
			for (Store.Image image : account.images) {
				image.mime = "image/tiff";
				image.data = "not a picture".getBytes();
			}
		}
		// loginAndRefresh itself asserts that the screen became browsable, so the refresh must
		// have finished despite the undecodable images.
		AccountFixture.loginAndRefresh(server);
		assertEquals(account.images.size(), count("Images", "file_thumb IS NULL"));
	}

	@Test
	public void leavingDuringARefreshReleasesTheScreen() throws Exception {
		AccountDetails details = open();
		details.findViewById(R.id.refreshBtn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The task is captured before returnTo, because the wait below must follow this task even
		// if the field changes.
		AsyncTask<?, ?, ?> refresh = details.syncTask;
		AccountFixture.returnTo(details); // cancels the refresh
		waitFor(() -> refresh.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(progress.isShowing());
		// After the refresh is cancelled, the screen must stop forcing the display on and give
		// rotation back to the sensor.
		assertEquals(0, details.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, details.getRequestedOrientation());
		assertTrue(shown(details, R.id.refreshNeededFrame));
	}

	@Test
	public void refreshWithUncommittedChangesAsksFirst() throws Exception {
		AccountDetails details = refreshedWithOneChange();
		// Kept so the test can show that declining the prompt starts no new sync task.
		Object lastTask = details.syncTask;

		details.findViewById(R.id.refreshBtn).performClick();
		AlertDialog ask = (AlertDialog) waitForDialog();
		assertTrue(shownText(ask), shownText(ask).contains("changes to the account Head Office"));
		// NEGATIVE declines. The local serial and the uncommitted count must stay as they were.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertSame(lastTask, details.syncTask);
		assertEquals("LOCAL-1", query("SELECT serial_no FROM Asset WHERE asset_id = 11"));
		assertEquals("1 uncommitted change", text(details, R.id.uncommittedChangesTextView));

		details.findViewById(R.id.refreshBtn).performClick();
		((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AccountFixture.runSync(details);
		// The server's serial replaces the local edit.
		assertEquals("AD24-0042", query("SELECT serial_no FROM Asset WHERE asset_id = 11"));
		assertEquals("0 uncommitted changes", text(details, R.id.uncommittedChangesTextView));
	}

	@Test
	public void offlineCommitAndRefreshShowTheOfflineMessage() throws Exception {
		AccountDetails details = refreshedWithOneChange();
		// With offline set, both buttons must show their own offline message and start no sync
		// task.
		AppSettings.getInstance(details).setOffline(true);
		Object lastTask = details.syncTask;

		details.findViewById(R.id.commitBtn).performClick();
		Dialog dialog = waitForDialog();
		assertTrue(shownText(dialog), shownText(dialog).contains(details.getString(R.string.accountcommit_offline_msg)));
		dialog.dismiss();
		details.findViewById(R.id.refreshBtn).performClick();
		dialog = waitForDialog();
		assertTrue(shownText(dialog), shownText(dialog).contains(details.getString(R.string.accountrefresh_offline_msg)));
		assertSame(lastTask, details.syncTask);
	}

	@Test
	public void theHelpDeskRowShowsTheNewTicketCount() throws Exception {
		AccountDetails details = AccountFixture.loginAndRefresh(server);
		// The expected badge counts the stub's tickets that are open and not yet read by user 101.
		long unread = account.helpdesk.tickets.values().stream().filter(t -> !t.closed && !t.readBy.contains(101)).count();
		assertTrue(shown(details, R.id.helpDeskLinearLayout));
		assertEquals(Long.toString(unread), text(details, R.id.totalNewTicketsText));
		assertTrue(shown(details, R.id.totalNewTicketsText));
	}

	@Test
	public void changeAccountReturnsToTheList() throws Exception {
		AccountDetails details = open();
		details.findViewById(R.id.changeAccountLinearLayout).performClick();
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(AccountList.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP must be set, so the list is reached by dropping the screens above it rather
		// than by stacking a new copy.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void aServerFaultDuringRefreshIsShown() throws Exception {
		AccountDetails details = open();
		synchronized (server.state()) {
			// An inaccessible account makes the stub report a server fault, which carries this
			// message.
			account.accessible = false;
			account.accessibleMsg = "This account has been archived.";
		}
		AccountFixture.refresh(details);
		Dialog dialog = waitForDialog();
		// The server's message is inside the dialog's expandable part, so it has to be opened
		// before the text is read.
		dialog.findViewById(R.id.extra_show_button).performClick();
		String shown = shownText(dialog);
		assertTrue(shown, shown.contains(details.getString(R.string.accountrefresh_error_title)));
		assertTrue(shown, shown.contains(details.getString(R.string.accountrefresh_error_server_fault)));
		assertTrue(shown, shown.contains("This account has been archived."));
		assertTrue(shown(details, R.id.refreshNeededFrame));
	}

	@Test
	public void rejectedCredentialsDuringRefreshAreShown() throws Exception {
		AccountDetails details = open();
		synchronized (server.state()) {
			// The password changes on the server after login, so the refresh's request is refused
			// and the authentication error must be shown.
			server.state().userByLogin(AccountFixture.USER).password = "changed";
		}
		AccountFixture.refresh(details);
		String shown = shownText(waitForDialog());
		assertTrue(shown, shown.contains(details.getString(R.string.accountrefresh_error_title)));
		assertTrue(shown, shown.contains(details.getString(R.string.accountrefresh_error_authenication)));
	}
}
