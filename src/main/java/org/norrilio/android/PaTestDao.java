/*
 * Stores PA tests and the assets found during each one. PATest has one row per test, tied to an
 * asset, and PATestFound has one row per found asset, tied back to the test through patest_id,
 * which equals PATest._id. insertPaTest returns the new test's _id, and that is the value
 * addFoundAsset expects. listFoundAssetIds goes from a test's asset to the ids of its found
 * assets. createTables and upgradeTables run the same three steps, the tables first and then the
 * trigger that depends on them.
 */
package org.norrilio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PaTestDao {

	/**
	 * These columns are shared by both tables, but PATest has no patest_id (index 1). Passing the
	 * whole array as a PATest projection would fail.
	 */
	public static String[] COLUMNS = new String[] { "_id", "patest_id", "asset_id", "patest_time" };

	private static void createFoundTable(final SQLiteDatabase db, final String foundTable)
	{
		StringBuilder foundSb = new StringBuilder();
		foundSb.append("CREATE TABLE ");
		foundSb.append("\"").append(foundTable).append("\" (");
		foundSb.append("\"").append(COLUMNS[0]).append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		foundSb.append("\"").append(COLUMNS[1]).append("\" INTEGER NOT NULL, ");
		foundSb.append("\"").append(COLUMNS[2]).append("\" INTEGER NOT NULL, ");
		// When an insert leaves patest_time out, SQLite fills it with CURRENT_TIMESTAMP text in
		// UTC.
		foundSb.append("\"").append(COLUMNS[3]).append("\" TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP");
		foundSb.append(");");

		db.execSQL(foundSb.toString());
	}
	
	private static void createPaTestTable(final SQLiteDatabase db, final String paTable)
	{
		StringBuilder paSb = new StringBuilder();
		paSb.append("CREATE TABLE ");
		paSb.append("\"").append(paTable).append("\" (");
		paSb.append("\"").append(COLUMNS[0]).append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		paSb.append("\"").append(COLUMNS[2]).append("\" INTEGER NOT NULL, ");
		paSb.append("\"").append(COLUMNS[3]).append("\" TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP");
		paSb.append(");");

		db.execSQL(paSb.toString());
	}

	public static void createTables(SQLiteDatabase db)
	{
		createPaTestTable(db, "PATest");
		createFoundTable(db, "PATestFound");
		
		createDeleteTrigger(db);
	}

	/**
	 * Deleting a PATest row removes its PATestFound rows. Both tables must exist before this runs.
	 */
	private static void createDeleteTrigger(final SQLiteDatabase db) {
		StringBuilder deleteTriggerSb = new StringBuilder();
		deleteTriggerSb.append("CREATE TRIGGER \"PATestDeleteTrigger\" ");
		deleteTriggerSb.append("AFTER DELETE ON \"PATest\" BEGIN ");
		deleteTriggerSb.append("DELETE FROM \"PATestFound\" WHERE \"patest_id\" = old._id; ");
		deleteTriggerSb.append("END;");

		db.execSQL(deleteTriggerSb.toString());
	}

	/**
	 * When timesFound is false, patest_time is stored as "" instead of the default timestamp. A
	 * row is inserted only if this test/asset pair is not already present.
	 */
	public static void addFoundAsset(final SQLiteDatabase db, final long patestId, final int assetId, final boolean timesFound)
	{
		ContentValues vals = new ContentValues();
		vals.put(COLUMNS[1], patestId);
		vals.put(COLUMNS[2], assetId);
		if (!timesFound)
			vals.put(COLUMNS[3], "");

		Cursor cur = null;

		try {
			// Only the row count of this query is used, to decide whether the pair is already
			// stored.
			cur = db.query("PATestFound",
					COLUMNS,
					"\"" + COLUMNS[1] + "\" = ? AND \"" + COLUMNS[2] + "\" = ?",
					new String[] { Long.toString(patestId), Integer.toString(assetId) },
					null, null, null);

			// insertOrThrow raises SQLException on failure rather than returning -1.
			if (cur.getCount() == 0)
				db.insertOrThrow("PATestFound", null, vals);
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Returns -1 when the asset has no test. If several rows match, the first is used.
	 */
	public static long findPaTestIdByAsset(final SQLiteDatabase db, final int assetId)
	{
		Cursor cur = null;
		
		try {
			// There is no ORDER BY, so SQLite decides which matching row comes first.
			cur = db.query("PATest", new String[] { COLUMNS[0] }, "\"" + COLUMNS[2] + "\" = ?",
					new String[] { Integer.toString(assetId) }, null, null, null);

			// -1 cannot be a real _id, because AUTOINCREMENT ids start at 1.
			long patestId = -1;
			if (cur.getCount() > 0)
			{
				cur.moveToFirst();

				patestId = cur.getInt(0);
			}
			
			return patestId;
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
	}

	public static List<Integer> listFoundAssetIds(final SQLiteDatabase db, final int testAssetId)
	{
		Cursor cur = null;
		
		try {
			// A missing test yields -1, which matches no rows, so the result is an empty list.
			long testId = findPaTestIdByAsset(db, testAssetId);
			
			// The projection is _id followed by asset_id, so cursor column 1 below is asset_id.
			cur = db.query("PATestFound",
					new String[] { COLUMNS[0], COLUMNS[2] },
					"\"" + COLUMNS[1] + "\" = ?",
					new String[] { Long.toString(testId) },
					null, null, null);

			List<Integer> list = new ArrayList<Integer>(cur.getCount());

			// On an empty cursor this leaves isAfterLast true, so the loop does not run.
			cur.moveToFirst();

			while (!cur.isAfterLast())
			{
				list.add(cur.getInt(1));
				
				cur.moveToNext();
			}
			
			return list;
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
	}

	public static long insertPaTest(final SQLiteDatabase db, final int testAssetId, final boolean timesFound)
	{
		ContentValues vals = new ContentValues();
		vals.put(COLUMNS[2], testAssetId);
		if (!timesFound)
			vals.put(COLUMNS[3], "");
		
		// Returns the new row's _id, which found rows then use as their patest_id.
		return db.insertOrThrow("PATest", null, vals);
	}

	public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// New in version 9
		if (newVersion >= 9 && oldVersion <= 8)
		{
			// The tables are created without IF NOT EXISTS, so this must run only once per
			// database; the version check limits it to upgrades from 8 or lower to 9 or higher.
			createPaTestTable(db, "PATest");
			createFoundTable(db, "PATestFound");

			createDeleteTrigger(db);
		}
	}
}
