package org.norrilio.android;

import android.database.sqlite.SQLiteDatabase;

/**
 * DAO for the "Category" table, which maps assets (kbpuuid) to categories
 * (category_id).
 * <p>
 * NOTE: No linked functions call {@link SQLiteDatabase#beginTransaction()}.
 * This is the responsibility of the calling code to wrap one of the calls in
 * a transaction if it contains multiple requests to improve performance.
 */
public class CategoryDao {
	/**
	 * Entries 1 and 2 form the migrate INSERT column list, so their order must match the SELECT
	 * there.
	 */
	public static String[] categoryColumns = { "_id", "category_id", "kbpuuid"};
	
	/**
	 * Delete all entries in the Category table.
	 * 
	 * @param db the DB handle
	 */
	public static void clearAll(SQLiteDatabase db) {
		db.delete("Category", null, null);
	}

	/**
	 * Creates the table for mapping assets to a category.
	 * 
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		createTableNamed(db, "Category");
	}

	/**
	 * Creates the table for mapping assets to a category.
	 * 
	 * @param db
	 * @param name
	 */
	private static void createTableNamed(SQLiteDatabase db, String name) {
		db.execSQL("CREATE TABLE \"" + name + "\" (" +
				"\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"\"category_id\" INTEGER NOT NULL, " +
				"\"kbpuuid\" INTEGER NOT NULL);");
		// The index name is fixed and does not depend on name, so only one table built here can
		// exist at a time. findRangeChildren looks rows up by category_id and kbpuuid.
		db.execSQL("CREATE INDEX \"Category_all\" ON \"" + name + "\" (\"category_id\", \"kbpuuid\");");
	}
	
	/**
	 * Updates the database.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion >= 2 && oldVersion <= 1) {
			createTableNamed(db, "Category_TEMP");
			
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO \"Category_TEMP\" (\"");
			// This builds INSERT INTO "Category_TEMP" ("category_id", "kbpuuid"), which takes
			// categoryId and childId by position. _id is skipped, so rows get fresh ids.
			for (int i = 1; i < categoryColumns.length; ++i) {
				if (i != 1) sb.append("\", \"");
				sb.append(categoryColumns[i]);
			}
			sb.append("\") SELECT \"categoryId\", \"childId\" FROM \"Category\";");
			db.execSQL(sb.toString());
			
			// Replace the original with the upgraded copy
			db.execSQL("DROP TABLE IF EXISTS \"Category\";");
			// The old table is dropped first so that its name is free for the rename.
			db.execSQL("ALTER TABLE \"" + "Category_TEMP" + "\" RENAME TO \"" + "Category" + "\";");
		}
	}
}
