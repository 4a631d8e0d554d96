/*
 * Maps rows of the KBPList table, a hierarchy in which each row has a depth and a start/end range,
 * to KbpEntry beans. Static methods create, upgrade, clear and count the table, rebuild each row's
 * parent_kbpuuid from the nesting of ranges one level up, and look up one entry by kbpuuid.
 * Instance methods list an entry's children, either through parent_kbpuuid and the Groups table or
 * through the Category table and selection group ranges. Every query that yields beans projects
 * the columns array, because the Cursor constructor reads by position. findChildrenInGroup depends
 * on parent_kbpuuid, which stays at its default of 0 until a parent pass has filled it in.
 */
package org.norrilio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * Bean holding a single asset
 */
public class KbpEntry implements Serializable {
	/**
	 * The order here is the fixed index order read by KbpEntry(Cursor): 1 is kbpuuid, 5 is start, 15
	 * is isAuditUnlikely. migrate also uses entries 1 onward as its INSERT column list. Any query
	 * that builds an KbpEntry must pass this array as its projection, and inserting or reordering
	 * entries shifts every index.
	 */
	public static String[] columns = { "_id", "kbpuuid", "kbp", "depth", "parent_kbpuuid", "start", "end", "isLeaf", "label", "selectionGroup", "isRequired", "isInvisible", "isAddEditBlocked", "isAuditBlocked", "isPaTestable", "isAuditUnlikely" };

	/**
	 * Only these fields are kept on the bean; the other columns the Cursor constructor reads are
	 * dropped, so an entry has no kbp, depth, parent or end.
	 */
	public int kbpuuid;
	public int start;
	public boolean isLeaf;
	public String label;
	public int selectionGroup;
	public boolean isRequired;
	public boolean isInvisible;
	public boolean isAuditBlocked;
	public boolean isPaTestable;
	public boolean isAuditUnlikely;

	/**
	 * Leaves every field at its Java default: 0, false and a null label.
	 */
	public KbpEntry() {
	}
	
	/**
	 * Creates a {@link KbpEntry} bean from a {@link Cursor} instance.
	 * <p>
	 * No validation will be done on the cursor passed in; the caller is
	 * responsible for making sure the requested cursor contains the correct
	 * columns (see the {@link #columns} array). Additionally, the cursor will
	 * not be closed when exiting this function. The caller is responsible for
	 * closing the cursor or avoiding leaking the DB handle.
	 * 
	 * @param cursor a cursor containing a valid {@link KbpEntry}.
	 */
	public KbpEntry(Cursor cursor) {
		int isAddEditBlocked;

		kbpuuid = cursor.getInt(1);          // Skip the _id, since we don't need it.
		String kbp              = cursor.getString(2);   // The depth and parent_kbpuuid aren't important for the asset.
		int depth               = cursor.getInt(3);
		int parent_kbpuuid      = cursor.getInt(4);
		start                   = cursor.getInt(5);      // Container range (not required)
		// end is read into a local only, so the bean carries the start of its range but not the
		// end.
		int end                 = cursor.getInt(6);
		// Booleans are stored as integers, so any nonzero value reads as true.
		isLeaf       = cursor.getInt(7) != 0;
		label                   = cursor.getString(8);
		selectionGroup          = cursor.getInt(9);
		isRequired   = cursor.getInt(10) != 0;
		isInvisible  = cursor.getInt(11) != 0;
		isAddEditBlocked        = cursor.getInt(12);     // Unused
		isAuditBlocked        = cursor.getInt(13) != 0;
		isPaTestable  = cursor.getInt(14) != 0;
		isAuditUnlikely      = cursor.getInt(15) != 0;
	}
	
	/**
	 * Creates an {@link KbpEntry} bean for an unknown asset, used when the
	 * requested asset is not in the database.
	 */
	private KbpEntry(int kbpuuid) {
		this.kbpuuid = kbpuuid;
		
		// "Unknown Type" information
		String kbp = "unknown." + kbpuuid;
		start = 0;
		isLeaf = true;
		// The label ends with the id, so kbpuuid 42 gives a label ending in " 42". kbp above is
		// built but never stored.
		label = "Uknown Type " + kbpuuid;
		selectionGroup = 0;
		isRequired = true;
		// These flags are fixed values; nothing is read from the database for an unknown id, and
		// the placeholder is never written to it.
		isInvisible = true;
		isAuditBlocked = true;
		isPaTestable = false;
		isAuditUnlikely = false;
	}
	
	/**
	 * Delete all assets in the asset table.
	 *
	 * @param db the DB handle
	 */
	public static void clearAll(SQLiteDatabase db) {
		// Deletes every row but keeps the table, its index and its AUTOINCREMENT counter, so later
		// rows do not reuse old _id values.
		db.delete("KBPList", null, null);
	}
	
	/**
	 * Count how many dots (periods) are in a string
	 * 
	 * @param string the string
	 * @return number of dots
	 */
	public static int countDots(String string) {
		int pos, nextPos;
		int count = 0;
		
		// Each match bumps the count and resumes one past that dot. For example, "a.b.c" gives 2,
		// "a..b" gives 2 and "" gives 0.
		for (pos = 0; (nextPos = string.indexOf('.', pos)) != -1; ++count, pos = nextPos + 1);
		return count;
	}

	/**
	 * Update the parent links of all assets.
	 * 
	 * @param db
	 * @param progressListener
	 */
	public static void updateParentLinks(SQLiteDatabase db, ProgressListener progressListener) {
		// Link parents based on how the KBP table encodes the hierarchy (i.e. the
		// parent's range starts before and ends after the child's)
		Cursor cursor = null;
		try {
			// The LEFT JOIN keeps rows that have no enclosing row one level up; their third column
			// is null. A parent must start strictly before the child and end at or after it. If
			// several rows match, the child appears more than once, and the last update wins.
			cursor = db.rawQuery("SELECT A.\"_id\", A.\"kbpuuid\", B.\"kbpuuid\" FROM \"KBPList\" AS \"A\" " +
					"LEFT JOIN \"KBPList\" AS \"B\" " +
					"ON B.\"depth\" = A.\"depth\" - 1 " +
					"AND B.\"start\" < A.\"start\" " +
					"AND B.\"end\" >= A.\"end\"", null);
			// On an empty result, moveToFirst leaves the cursor after last, so the loop body never
			// runs.
			cursor.moveToFirst();
			// values and kbpArgs are reused for every row; each put replaces the single key, so
			// nothing stale carries over between rows.
			ContentValues values = new ContentValues();
			String[] kbpArgs = new String[1];
			
			// If there are a lot of assets, this might be a potentially slow operation; post progress
			long counter = 0, totalRows = cursor.getCount();
			while (!cursor.isAfterLast()) {
				// Progress is reported before each row, so the listener sees 0 to totalRows - 1.
				if (progressListener != null) {
					progressListener.onProgress(counter, totalRows);
					++counter;
				}
				// 0 means "no parent" and matches the column default.
				values.put("parent_kbpuuid", cursor.isNull(2) ? 0 : cursor.getInt(2));
				// Worked case: a depth-2 row with range 10..20 under a depth-1 row with range
				// 5..30 gets that row's kbpuuid, while a depth-0 row finds no row at depth -1 and
				// gets 0.
				kbpArgs[0] = Integer.toString(cursor.getInt(1));
				// kbpuuid is UNIQUE, so this touches only the child's own row.
				db.update("KBPList", values, "kbpuuid = ?", kbpArgs);
				cursor.moveToNext();
			}
		} finally {
			// The cursor is closed in finally even if an update throws; updates already made stay
			// unless the caller holds a transaction.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Creates the asset table.
	 * 
	 * @param db the DB handle
	 */
	public static void createTable(SQLiteDatabase db) {
		// Builds the newest layout, including have_icon, isAuditUnlikely and the parent index.
		// kbpuuid is UNIQUE ON CONFLICT REPLACE, so inserting an id that exists replaces that row
		// and gives it a new _id.
		createTableNamed(db, "KBPList");
	}
	
	/**
	 * Updates the database.
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows are copied into a new table with the new layout, parent links are filled in, and
		// then the new table takes the old name.
		if (newVersion >= 2 && oldVersion <= 1) {
			// The parent index is created on the copy here and stays attached to it through the
			// rename at the end.
			createTableNamed(db, "KBPList_TEMP");
			
			StringBuilder sb = new StringBuilder();
			// The statement takes the form INSERT INTO "KBPList_TEMP" ("kbpuuid", "kbp", ...
			// "isAuditUnlikely", "have_icon") followed by the SELECT, with each name quoted.
			sb.append("INSERT INTO ").append("KBPList_TEMP").append(" (\"");
			// The loop starts at 1 to skip _id, so copied rows get fresh ids. The SELECT values
			// are matched to this column list by position, with parent_kbpuuid copied as 0 here
			// and filled in below.
			for (int i = 1; i < columns.length; ++i) {
				// The separator goes before every name but the first, so the list has no leading
				// or trailing comma.
				if (i != 1) sb.append("\", \"");
				sb.append(columns[i]);
			}
			// have_icon comes after all the columns entries, so the final two SELECT values map to
			// isAuditUnlikely (0) and have_icon (1). The first four map as UUID to kbpuuid,
			// KBPHierarchy to kbp, depth to depth and 0 to parent_kbpuuid.
			sb.append("\", \"").append("have_icon");
			// Null booleans are copied as 0, and version 1 has no isAuditUnlikely
			sb.append("\") SELECT \"UUID\", \"KBPHierarchy\", \"depth\", 0, " +
					"\"start\", \"end\", \"isLeaf\", \"label\", \"selectionGroup\", " +
					"CASE WHEN \"isRequired\" NOTNULL THEN \"isRequired\" ELSE 0 END, " +
					"CASE WHEN \"isInvisible\" NOTNULL THEN \"isInvisible\" ELSE 0 END, " +
					"CASE WHEN \"isAddEditBlocked\" NOTNULL THEN \"isAddEditBlocked\" ELSE 0 END, " +
					"CASE WHEN \"isAuditBlocked\" NOTNULL THEN \"isAuditBlocked\" ELSE 0 END, " +
					"CASE WHEN \"isPaTestable\" NOTNULL THEN \"isPaTestable\" ELSE 0 END, " +
					"0, 1 FROM \"KBPList\";");
			// One statement copies every old row or none. A UUID that appears twice ends up as a
			// single row, because the later copy replaces the earlier one under the UNIQUE ON
			// CONFLICT REPLACE rule.
			db.execSQL(sb.toString());
			
			// Link parents based on how the KBP table encodes the hierarchy (i.e. the
			// parent's range starts before and ends after the child's)
			Cursor cursor = null;
			try {
				// The old table still has its own layout here, so the UUID column is read from it.
				// Results are written to the copy. In this pass the parent must end strictly after
				// the child.
				cursor = db.rawQuery("SELECT A.\"_id\", A.\"UUID\", B.\"UUID\" FROM \"KBPList\" AS \"A\" " +
						"LEFT JOIN \"KBPList\" AS \"B\"  " +
						"ON B.\"depth\" = A.\"depth\" - 1 " +
						"AND B.\"start\" < A.\"start\" " +
						"AND B.\"end\" > A.\"end\"", null);
				cursor.moveToFirst();
				ContentValues values = new ContentValues();
				String[] kbpArgs = new String[1];
				
				while (!cursor.isAfterLast()) {
					// The parent's UUID is written as the child's parent_kbpuuid, and the row is
					// found through the child's UUID, which the copy above stored as kbpuuid.
					values.put("parent_kbpuuid", cursor.isNull(2) ? 0 : cursor.getInt(2));
					kbpArgs[0] = Integer.toString(cursor.getInt(1));
					db.update("KBPList_TEMP", values, "kbpuuid = ?", kbpArgs);
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Replace the original with the upgraded copy
			db.execSQL("DROP TABLE IF EXISTS \"KBPList\";");
			// The old table is dropped first so that its name is free for the rename.
			db.execSQL("ALTER TABLE \"" + "KBPList_TEMP" + "\" RENAME TO \"" + "KBPList" + "\";");
			// The copy already has isAuditUnlikely, so the step below is not for it.
			return;
		}
		
		// NOT NULL needs the default so that existing rows get a value.
		if (newVersion >= 4 && oldVersion <= 3) {
			// For example, going from 3 to 4 adds the column here, and so does going from 2 to 5;
			// the first branch only handles an oldVersion of 1 or less.
			db.execSQL("ALTER TABLE \"KBPList\" ADD COLUMN \"isAuditUnlikely\" BOOL NOT NULL DEFAULT 0;");
		}
	}
	
	/**
	 * Creates an asset table with the given name.
	 * 
	 * @param db the DB handle
	 * @param tableName the name of the table the create
	 */
	private static void createTableNamed(SQLiteDatabase db, String tableName) {
		// Table structure
		db.execSQL("CREATE TABLE " + tableName + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"kbpuuid INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, " +
				"kbp TEXT NOT NULL, " +
				"depth INTEGER NOT NULL, " +
				"parent_kbpuuid INTEGER NOT NULL DEFAULT 0, " +
				"start INTEGER NOT NULL, " +
				"end INTEGER NOT NULL, " +
				"isLeaf BOOL NOT NULL, " +
				"label TEXT NOT NULL, " +
				"selectionGroup INTEGER NOT NULL, " +
				"isRequired BOOL NOT NULL, " +
				"isInvisible BOOL NOT NULL, " +
				"isAddEditBlocked BOOL NOT NULL, " +
				"isAuditBlocked BOOL NOT NULL, " +
				"isPaTestable BOOL NOT NULL, " +
				"have_icon BOOL NOT NULL DEFAULT 0," +
				"isAuditUnlikely BOOL NOT NULL DEFAULT 0" +
				");");
		
		// Index for finding child assets
		db.execSQL("CREATE INDEX KBPList_parent ON " + tableName + " (parent_kbpuuid);");
	}
	
	/**
	 * Finds an asset with the requested UUID.
	 * <p>
	 * If an asset is not found but <code>returnUnknown</code> is true, an 
	 * 'Unknown Type' asset will be returned.
	 * 
	 * @param db the DB handle
	 * @param kbpuuid the UUID of the asset to find.
	 * @param returnUnknown if true, returns an asset showing the asset does not exist (yet)
	 * @return a single {@link KbpEntry} if the UUID was specified or <code>null</code> if no match was found.
	 */
	public static KbpEntry find(SQLiteDatabase db, int kbpuuid, boolean returnUnknown) {
		// cursor starts as null so the finally block can tell whether the query ran at all.
		Cursor cursor = null;
		KbpEntry instance = null;
		try {
			// Does this asset exist in the database?
			cursor = db.query("KBPList", 
					KbpEntry.columns, 
					"kbpuuid = ?", 
					new String[] { Integer.toString(kbpuuid) }, 
					null, null, null);
			// kbpuuid is unique, so there is at most one row.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The constructor reads by position, which is why the query projects the columns
				// array.
				instance = new KbpEntry(cursor);
			} else if (returnUnknown) {
				// KbpEntry is not in the database.
				instance = new KbpEntry(kbpuuid);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// null comes back only when no row matches and returnUnknown is false.
		return instance;
	}

	/**
	 * Count the number of assets in the database.
	 * 
	 * @param db the DB handle
	 * @return the number of assets in the database
	 */
	public static int count(SQLiteDatabase db) {
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = db.query("KBPList",
					new String[] { "_id" },
					null, null, null, null, null);
			// Rows are counted by fetching only _id.
			count = cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Select all children of this asset that belong to the requested selection group.
	 * @param db
	 * @param selectionGroup
	 * @return the matching assets, or <code>null</code> if there are none
	 */
	public KbpEntry[] findChildrenInGroup(SQLiteDatabase db, int selectionGroup) {
		KbpEntry[] assets = null;
		Cursor cursor = null;
		
		// Find all assets in the table as long as they are in the correct selectionGroup
		try {
			// This matches direct children only (parent_kbpuuid equals this kbpuuid) that also
			// appear in Groups under the requested group. Results are ordered by label.
			cursor =  db.query("KBPList",
					KbpEntry.columns,
					"parent_kbpuuid = ? AND "
							+ "EXISTS("
							+ "SELECT 1 FROM \"Groups\" WHERE \"Groups\".\"category_id\" = \"KBPList\".\"kbpuuid\" "
							+ "AND \"Groups\".\"selection_group\" = ?"
							+ ")",
					new String[] {Integer.toString(this.kbpuuid), Integer.toString(selectionGroup) },
					null, null, 
					"label ASC");
			// A child listed in Groups more than once for the same group still appears once,
			// because EXISTS only tests for a match and does not join. getCount sizes the array,
			// so the loop below fills exactly count slots.
			int count = cursor.getCount();
			// When there are no rows the method returns null, not an empty array.
			if (count > 0) {
				assets = new KbpEntry[count];
				int i = 0;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					assets[i++] = new KbpEntry(cursor);
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assets;
	}
	
	/**
	 * Select all assets in this asset's category (but only if they fall within
	 * the ranges of the requested selection group).
	 * 
	 * @param db
	 * @param selectionGroup
	 * @return the matching assets, or <code>null</code> if there are none
	 */
	public KbpEntry[] findRangeChildren(SQLiteDatabase db, int selectionGroup) {
		// Unlike findChildrenInGroup, membership comes from the Category table, not from
		// parent_kbpuuid, so assets at any depth can match and no parent links are needed.
		KbpEntry[] assets = null;
		Cursor cursor = null;
		
		// Find all assets in the table as long as they are in the correct selectionGroup
		try {
			// Category membership is matched with category_id equal to this asset's kbpuuid. The
			// child's start must fall within a range of the group, with both ends inclusive.
			cursor =  db.query("KBPList",
					KbpEntry.columns,
					"EXISTS("
							+ "SELECT 1 FROM \"Category\" "
							+ "WHERE \"Category\".\"kbpuuid\" = \"KBPList\".\"kbpuuid\" "
							+ "AND \"Category\".\"category_id\" = ?"
							+ ") AND EXISTS("
							+ "SELECT 1 FROM \"SelectionGroup_Ranges\" "
							+ "WHERE \"SelectionGroup_Ranges\".\"selection_group\" = ? "
							+ "AND \"SelectionGroup_Ranges\".\"start\" <= \"KBPList\".\"start\" "
							+ "AND \"KBPList\".\"start\" <= \"SelectionGroup_Ranges\".\"end\""
							+ ")",
					new String[] {Integer.toString(this.kbpuuid), Integer.toString(selectionGroup) },
					null, null, 
					"label ASC");
			// EXISTS keeps each asset once even when it has several Category rows or falls in
			// several overlapping ranges. Worked case: a group range of 100..200 takes assets that
			// start at 100, 150 or 200, but not one that starts at 201.
			int count = cursor.getCount();
			if (count > 0) {
				assets = new KbpEntry[count];
				int i = 0;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					assets[i++] = new KbpEntry(cursor);
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return assets;
	}
}
