package org.norrilio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * DAO for handling the Asset Category table.
 */
public class AssetCategoryDao {
	public static String[] assetCategoryColumns = { "_id", "name" };

	/**
	 * Add a category to the library.
	 * 
	 * @param db
	 * @param name
	 */
	public static void insertCategory(SQLiteDatabase db, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// A duplicate name replaces the existing row, which gets a new _id, instead of throwing.
		db.insertOrThrow("AssetCategory", null, values);
	}
	
	/**
	 * Delete all entries in the asset category table.
	 * 
	 * @param db the DB handle
	 */
	public static void clearAll(SQLiteDatabase db) {
		db.delete("AssetCategory", null, null);
	}
	
	/**
	 * Create the asset categories library table.
	 * 
	 * @param db the DB handle
	 */
	public static void createTable(SQLiteDatabase db) {
		createTableNamed(db, "AssetCategory");
	}
	
	/**
	 * Create the asset categories library table.
	 * 
	 * @param db the DB handle
	 * @param table the name of the table to create
	 */
	private static void createTableNamed(SQLiteDatabase db, String table) {
		db.execSQL("CREATE TABLE \"" + table + "\" (" +
			"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"\"name\" TEXT NOT NULL UNIQUE ON CONFLICT REPLACE" +
		");");
	}
	
	/**
	 * Get a list of all asset category names.
	 * 
	 * @param db the DB handle
	 * @return a sorted array of all asset categories in the library
	 */
	public static String[] getNames(SQLiteDatabase db) {
		Cursor cursor = null;
		String[] list = null;
		try {
			cursor = db.query("AssetCategory", 
					assetCategoryColumns,
					null, null, null, null, "name ASC");
			int count = cursor.getCount();
			// With no rows this returns a zero-length array, not null.
			list = new String[count];
			cursor.moveToFirst();
			for (int i = 0; i < count && !cursor.isAfterLast(); ++i) {
				list[i] = cursor.getString(1);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Updates the database.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
		// New Asset Category table was created in version 4 of the database.
		if (newVersion >= 4 && oldVersion <= 3) {
			// Create asset category table.
			AssetCategoryDao.createTable(db);
		}
	}
}
