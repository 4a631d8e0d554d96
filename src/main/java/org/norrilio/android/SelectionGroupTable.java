/*
 * Stores selection groups in two SQLite tables: SelectionGroup_Start maps each group to a kbpuuid,
 * and SelectionGroup_Ranges holds any number of inclusive start-to-end ranges per group.
 * createTables builds both for a fresh database. upgradeTables builds them under temporary names,
 * fills them from older tables and renames them. The lookup methods each query one table and close
 * their cursor, letting database errors reach the caller.
 */
package org.norrilio.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SelectionGroupTable {

	public static String[] SELECTION_GROUP_START_COLUMNS = new String[] { "_id", "selection_group", "kbpuuid" };
	public static String[] RANGE_COLUMNS = new String[] { "_id", "selection_group", "start", "end" };

	/**
	 * Deletes all rows from both tables but keeps the tables and the index.
	 */
	public static void clearAll(SQLiteDatabase db)
	{
		db.delete("SelectionGroup_Start", null, null);
		db.delete("SelectionGroup_Ranges", null, null);
	}
	
	private static void createRangesTable(final SQLiteDatabase db, final String rangesTable) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE \"").append(rangesTable).append("\" (");
		sb.append("\"").append(RANGE_COLUMNS[0]).append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("\"").append(RANGE_COLUMNS[1]).append("\" INTEGER NOT NULL, ");
		sb.append("\"").append(RANGE_COLUMNS[2]).append("\" INTEGER NOT NULL, ");
		sb.append("\"").append(RANGE_COLUMNS[3]).append("\" INTEGER NOT NULL");
		sb.append(");");
		
		db.execSQL(sb.toString());
		
		sb = new StringBuilder();
		// The index on selection_group serves the per-group lookup in containsPage. Because its
		// name is fixed, only one ranges table can carry it at a time, and it follows the table
		// through the rename in upgradeTables.
		sb.append("CREATE INDEX \"SelectionGroup_Ranges_group\" ");
		sb.append("ON \"").append(rangesTable).append("\" (");
		sb.append("\"").append(RANGE_COLUMNS[1]).append("\"");
		sb.append(");");
		
		db.execSQL(sb.toString());
	}
	
	private static void createStartTable(final SQLiteDatabase db, final String startTable) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE \"").append(startTable).append("\" (");
		sb.append("\"").append(SELECTION_GROUP_START_COLUMNS[0]).append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// UNIQUE ON CONFLICT REPLACE keeps one row per group, so inserting a group again replaces
		// its row and kbpuuid.
		sb.append("\"").append(SELECTION_GROUP_START_COLUMNS[1]).append("\" INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, ");
		sb.append("\"").append(SELECTION_GROUP_START_COLUMNS[2]).append("\" INTEGER NOT NULL");
		sb.append(");");
		
		db.execSQL(sb.toString());
	}

	public static void createTables(SQLiteDatabase db)
	{
		createStartTable(db, "SelectionGroup_Start");
		createRangesTable(db, "SelectionGroup_Ranges");
	}

	/**
	 * Returns the kbpuuid from the group's start row, or 0 when the group has none.
	 */
	public static int getKbpUuidForGroup(final SQLiteDatabase db, final int groupId)
	{
		Cursor cur = null;
		
		try {
			cur = db.query("SelectionGroup_Start", SELECTION_GROUP_START_COLUMNS, "\"" + SELECTION_GROUP_START_COLUMNS[1] + "\" = ?",
					new String[] { Integer.toString(groupId) }, null, null, null);
			
			cur.moveToFirst();

			if (!cur.isAfterLast())
				return cur.getInt(2);
		}
		finally
		{
			if (cur != null)
				cur.close();
		}

		return 0;
	}

	/**
	 * True when some range of the group covers page.start, with both ends inclusive. With a range
	 * of 10 to 20, starts 10 and 20 match and 21 does not. Only page.start is tested.
	 */
	public static boolean containsPage(final SQLiteDatabase db, final int groupId, final KbpEntry page)
	{
		Cursor cur = null;
		
		try {
			cur = db.query("SelectionGroup_Ranges", RANGE_COLUMNS,
					"\"SelectionGroup_Ranges\".\"" + RANGE_COLUMNS[1] + "\" = ? AND \"SelectionGroup_Ranges\".\"" +
							RANGE_COLUMNS[2] + "\" <= ? AND ? <= \"SelectionGroup_Ranges\".\"" + RANGE_COLUMNS[3] + "\"",
					new String[] { Integer.toString(groupId), Integer.toString(page.start), Integer.toString(page.start) },
					null, null, null);

			return (cur.getCount() > 0);
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
	}

	public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		//New in version 2
		if (newVersion >= 2 && oldVersion <= 1)
		{
			// Both temporary tables exist before any data is copied, so the old tables are dropped
			// only after both copies have run.
			createStartTable(db, "SelectionGroup_Start_TEMP");
			createRangesTable(db, "SelectionGroup_Ranges_TEMP");

			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO \"").append("SelectionGroup_Start_TEMP").append("\" (\"");
			
			int columnCount = SELECTION_GROUP_START_COLUMNS.length;
			// Starting at 1 skips _id, giving the list "selection_group", "kbpuuid", which are
			// filled from the old groupId and startLocation columns in that order.
			for (int i = 1; i < columnCount; i++)
			{
				if (i != 1)
					sb.append("\", \"");

				sb.append(SELECTION_GROUP_START_COLUMNS[i]);
			}
			
			sb.append("\") SELECT \"groupId\", \"startLocation\" FROM \"SelectionGroup\";");
			
			db.execSQL(sb.toString());

			sb = new StringBuilder();
			sb.append("INSERT INTO \"").append("SelectionGroup_Ranges_TEMP").append("\" (\"");
			
			columnCount = RANGE_COLUMNS.length;
			// Gives "selection_group", "start", "end", which line up with groupId, start and end
			// from SelectionGroupRange.
			for (int i = 1; i < columnCount; i++)
			{
				if (i != 1)
					sb.append("\", \"");

				sb.append(RANGE_COLUMNS[i]);
			}
			sb.append("\") SELECT \"groupId\", \"start\", \"end\" FROM \"SelectionGroupRange\";");

			db.execSQL(sb.toString());
			
			db.execSQL("DROP TABLE IF EXISTS \"SelectionGroup\";");
			db.execSQL("ALTER TABLE \"SelectionGroup_Start_TEMP\" RENAME TO \"SelectionGroup_Start\";");
			db.execSQL("DROP TABLE IF EXISTS \"SelectionGroupRange\";");
			db.execSQL("ALTER TABLE \"SelectionGroup_Ranges_TEMP\" RENAME TO \"SelectionGroup_Ranges\";");
		}
		
	}

}
