/*
 * Opens the app's SQLite database under a fixed name at schema version 10 and hands table setup to
 * each data class. A fresh database runs every create method. A version change runs every upgrade
 * method with the old and new numbers inside one transaction, so each class decides which of its
 * own steps apply.
 */
package org.norrilio.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;

public class DatabaseHelper extends SQLiteOpenHelper implements Serializable {
	/**
	 * Marked transient because Context is not Serializable, so it is null after deserialization.
	 * onUpgrade passes it on to SettingsDatabase and ImageItem.
	 */
	transient Context context = null;

	public DatabaseHelper(Context context) {
		super(context, "norrilio", null, 10);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SettingsDatabase.createSettingsTable(db);
		Account.createTable(db);
		Asset.createAssetTable(db);
		AuditDao.createTables(db);
		RecentKbpTable.createRecent(db);
		ImageItem.createTable(db);
		KbpEntry.createTable(db);
		CategoryDao.createTable(db);
		SelectionGroupTable.createTables(db);
		GroupsTable.createGroups(db);
		MetaTagTable.createMetaTagTable(db);
		AssetCategoryDao.createTable(db);
		PaTestDao.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Everything runs in one transaction. If any step throws, endTransaction runs without
		// setTransactionSuccessful, the work done here rolls back, and the exception leaves
		// onUpgrade.
		db.beginTransaction();
		try {
			SettingsDatabase.upgradeSchema(context, db, oldVersion, newVersion);
			Account.upgradeTable(db, oldVersion, newVersion);
			Asset.upgrade(db, oldVersion, newVersion);
			AuditDao.migrate(db, oldVersion, newVersion);
			ImageItem.upgradeTable(context, db, oldVersion, newVersion);
			RecentKbpTable.upgradeRecent(db, oldVersion, newVersion);
			KbpEntry.migrate(db, oldVersion, newVersion);
			CategoryDao.migrate(db, oldVersion, newVersion);
			GroupsTable.upgradeGroups(db, oldVersion, newVersion);
			SelectionGroupTable.upgradeTables(db, oldVersion, newVersion);
			MetaTagTable.upgradeMetaTags(db, oldVersion, newVersion);
			AssetCategoryDao.migrate(db, oldVersion, newVersion);
			PaTestDao.upgradeTables(db, oldVersion, newVersion);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}
}
