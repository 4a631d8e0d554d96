/*
 * Builds databases as an older app release left them and checks that they are upgraded.
 * oldDatabase writes raw tables into the file DatabaseHelper opens and stamps a schema version on
 * it. The first test closes that handle before opening the helper, whose getReadableDatabase sees
 * the lower version and upgrades every table. The second test calls ImageItem.upgradeTable
 * directly on the still-open handle, with no helper involved. value reads one string back from a
 * query.
 */
package org.norrilio.android;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** An installed app's database of an older schema, opened by the new app: DatabaseHelper upgrades it. */
public class DatabaseUpgradeTest extends AppTestCase {

	/**
	 * Creates or reopens the "norrilio" file in the app's database directory and runs the
	 * statements in the order given. setVersion comes last, so the stamped number is what the
	 * helper later compares against. The first test closes the returned handle so the helper can
	 * open the same file; the second keeps using it.
	 */
	static SQLiteDatabase oldDatabase(int version, String... statements) {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("norrilio"), null);
		for (String sql : statements)
			db.execSQL(sql);
		db.setVersion(version);
		return db;
	}

	/**
	 * Returns the first column of the first row as text. DatabaseUtils.stringForQuery throws when
	 * the query yields no row, so a missing row fails the test rather than returning null.
	 */
	static String value(SQLiteDatabase db, String sql) {
		return DatabaseUtils.stringForQuery(db, sql, null);
	}

	@Test
	public void versionOneTablesAreCarriedOver() {
		oldDatabase(1,
				"CREATE TABLE Account (_id INTEGER PRIMARY KEY, name, mobileToken, serverVersion, KTVersion, rootKBPUUID, status, quota, accountId)",
				"CREATE TABLE Asset (_id INTEGER PRIMARY KEY, identifier, KBPUUID, parentId, lastModifiedDate, deleted, name, assetID, model, serialNumber,"
						+ " purchaseDate, cost, notes, lastAuditDate, lastPaTestDate, lastPaTestedBy, paTestPassed, paTestRequired)",
				"INSERT INTO Asset VALUES (1, 7, 1102, 3, 5, 1, 'Laptop', 'A-7', 'T14', 'SN1', '2020-01-02', '900', 'note', '', '', '', 'Yes', 'No')",
				"CREATE TABLE Audit (_id INTEGER PRIMARY KEY, parentId, identifier, auditOrder)",
				"CREATE TABLE Images (_id INTEGER PRIMARY KEY, identifier, caption, mimeType, URI, isNew)",
				"CREATE TABLE KBPList (_id INTEGER PRIMARY KEY, UUID, KBPHierarchy, depth, start, end, isLeaf, label, selectionGroup,"
						+ " isRequired, isInvisible, isAddEditBlocked, isAuditBlocked, isPaTestable)",
				"INSERT INTO KBPList VALUES (1, 1102, 'root.room', 1, 2, 3, 1, 'Room office', 2, 0, 0, 0, 0, 1)",
				"INSERT INTO KBPList VALUES (2, 1200, 'root.category.it', 1, 4, 5, 1, 'IT', 0, 0, 0, 0, 0, 0)",
				"CREATE TABLE Category (_id INTEGER PRIMARY KEY, categoryId, childId)",
				"CREATE TABLE Groups (_id INTEGER PRIMARY KEY, parentId, childId)",
				"CREATE TABLE SelectionGroup (_id INTEGER PRIMARY KEY, groupId, startLocation)",
				"CREATE TABLE SelectionGroupRange (_id INTEGER PRIMARY KEY, groupId, start, end)").close();

		// The file already carries version 1, so opening it through the helper runs the upgrade
		// before the query.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Traces the renamed columns: old identifier 7 becomes asset_id, KBPUUID 1102 becomes
		// kbpuuid, and parentId 3 becomes parent_id. The old lastModifiedDate of 5 reads back as
		// modified 1, and parent_modified, which version 1 lacked, is also 1. The empty audit and
		// test-date fields do not appear in the result.
		assertEquals("7 1102 3 1 1 1 Laptop A-7 T14 SN1 2020-01-02 900 note Yes No", value(db, "SELECT asset_id||' '||kbpuuid||' '||parent_id||' '||modified||' '||deleted"
				+ "||' '||parent_modified||' '||name||' '||asset_identifier||' '||model||' '||serial_no||' '||purchase_date||' '||cost||' '||notes"
				+ "||' '||pa_test_passed||' '||pa_test_required FROM Asset"));
		// The old KBPHierarchy path carries over as kbp. isAuditUnlikely, which version 1 lacked,
		// reads 0.
		assertEquals("root.room 0", value(db, "SELECT kbp||' '||isAuditUnlikely FROM KBPList WHERE kbpuuid = 1102"));
		// Category pages get no search tags; other leaves get one per word of their label.
		assertEquals("1102:Room,1102:office", value(db, "SELECT group_concat(kbpuuid||':'||tag_name) FROM (SELECT * FROM MetaTag ORDER BY tag_name)"));
	}

	@Test
	public void versionTwoImagesGainTheirServerKey() {
		// Version 2's Images table replaces on conflict over (image_id, is_new). It holds one row,
		// marked new.
		SQLiteDatabase db = oldDatabase(2,
				"CREATE TABLE Images (_id INTEGER PRIMARY KEY AUTOINCREMENT, asset_id INTEGER NOT NULL, image_id TEXT NOT NULL, created TEXT NOT NULL DEFAULT '',"
						+ " caption TEXT NOT NULL DEFAULT '', mime_type_full TEXT, file_full TEXT, mime_type_thumb TEXT, file_thumb TEXT,"
						+ " is_new INTEGER NOT NULL DEFAULT 0, is_deleted INTEGER NOT NULL DEFAULT 0, CONSTRAINT Images_image_id_new UNIQUE (image_id, is_new) ON CONFLICT REPLACE)",
				"CREATE INDEX Images_asset_id ON Images (asset_id)",
				"CREATE INDEX Images_is_deleted ON Images (is_deleted)",
				"INSERT INTO Images (asset_id, image_id, caption, is_new) VALUES (10, 'pic', 'Front', 1)");
		// Upgrades only this table, from version 2 to version 10, on the open handle.
		ImageItem.upgradeTable(RuntimeEnvironment.getApplication(), db, 2, 10);

		// Both inserts reuse the same values, so they share asset_id 10 and parago_id "dev-1" and
		// differ only in image_id. The upgraded "pic" row survives both inserts.
		ContentValues values = new ContentValues();
		values.put("asset_id", 10);
		values.put("image_id", "srv-1");
		values.put("parago_id", "dev-1");
		db.insertOrThrow("Images", null, values);
		values.put("image_id", "srv-2");
		db.insertOrThrow("Images", null, values);
		// The server's key is unique: an image stored again under it replaces the earlier row.
		assertEquals("pic,srv-2", value(db, "SELECT group_concat(image_id) FROM Images"));
		db.close();
	}
}
