/*
 * Keeps a recentKBP table of KBP ids with the time each was last added, capped at 50 rows, and
 * reads it back joined to KBPList. Adding inserts the id and relies on the UNIQUE ON CONFLICT
 * REPLACE column, so a repeat replaces the old row with a fresh timestamp. It then deletes
 * everything past the newest 50 in the same transaction. Reading builds one SQL string, cached
 * after the first call, and maps each row to a KbpEntry.
 */
package org.norrilio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class RecentKbpTable {

    public static String[] RECENT_COLUMNS = {
        "_id",
        "kbpuuid",
        "last_added_date",
    };

    private static String recentQuery;

    // Record a KBP as recent and keep only the 50 most recent records
    public static void addRecentKbp(SQLiteDatabase db, int kbpuuid) {
        db.beginTransaction();
        Cursor recentRecordsCursor = null;
        try {
            // Insert new record into recent KBP records table
            ContentValues kbpuuidCV = new ContentValues();
            kbpuuidCV.put("kbpuuid", kbpuuid);
            db.insertOrThrow("recentKBP", null, kbpuuidCV);
            //Clear out all records after the 50 most recent
            String tail="\"last_added_date\" DESC LIMIT 50,-1";
            recentRecordsCursor = db.query("recentKBP",
                    RECENT_COLUMNS, null, null, null, null, tail);
            String[] delArgs = new String[1];
            if (recentRecordsCursor.getCount() > 0) {
                int columnIndex = 1; // column for KBPUUID
                recentRecordsCursor.moveToFirst();
                while (!recentRecordsCursor.isAfterLast()) {
                    delArgs[0] = recentRecordsCursor.getString(columnIndex);
                    // Deleting by kbpuuid removes exactly the row just read, since that column is
                    // unique.
                    db.delete("recentKBP", "\"kbpuuid\" = ?", delArgs);
                    recentRecordsCursor.moveToNext();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            if (recentRecordsCursor != null) {
                recentRecordsCursor.close();
            }
        }
    }

    public static void createRecent(SQLiteDatabase db) {
        createTable(db, "recentKBP");
    }

    private static void createTable(SQLiteDatabase db, String table) {
        db.execSQL(
            "CREATE TABLE \"" + table + "\" ("
            + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "\"kbpuuid\" INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, "
            + "\"last_added_date\" TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP);"
        );
    }

    /**
     * Returns null when nothing matches or the query throws. It returns at most limit entries,
     * newest first, limited to the given selection group.
     */
    public static KbpEntry[] queryRecent(SQLiteDatabase db, int selectionGroup, int limit) {
        KbpEntry[] recentRecords = null;
        Cursor recentRecordsCursor = null;
        try {
            String query = buildRecentQuery();
            // Arguments bind in placeholder order: the selection group in the EXISTS clause, then
            // the limit.
            recentRecordsCursor = db.rawQuery(query, new String[] { Integer.toString(selectionGroup), Integer.toString(limit) });
            // Create array and store information
            int recordCount = recentRecordsCursor.getCount();
            // recordCount sizes the array, so the loop below fills every slot exactly once.
            if (recordCount > 0) {
                int row = 0;
                recentRecords = new KbpEntry[recordCount];
                // Now iterate over records and add them to the return
                // set
                recentRecordsCursor.moveToFirst();
                while (!recentRecordsCursor.isAfterLast()) {
                    recentRecords[row++] = new KbpEntry(recentRecordsCursor);
                    recentRecordsCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recentRecordsCursor != null) {
                recentRecordsCursor.close();
            }
        }
        return recentRecords;
    }

    private static String buildRecentQuery() {
        // The query text never changes, so it is built once and kept in a static field for later
        // calls.
        if (recentQuery == null) {
            final String KBP_LIST = "KBPList";
            StringBuilder query = new StringBuilder();
            // Columns
            query.append("SELECT \"");
            for (int i = 0, n = KbpEntry.columns.length; i < n; i++) {
                if (i != 0) {
                    query.append("\", \"");
                }
                query.append(KBP_LIST);
                query.append("\".\"");
                query.append(KbpEntry.columns[i]);
            }
            query.append("\" FROM \"");
            query.append(KBP_LIST);
            // Join/from tables
            query.append("\" INNER JOIN \"");
            query.append("recentKBP");
            query.append("\" ON \"");
            query.append(KBP_LIST);
            query.append("\".\"");
            query.append("kbpuuid");
            query.append("\" = \"");
            query.append("recentKBP");
            query.append("\".\"");
            query.append("kbpuuid");
            query.append("\" WHERE ");
            // A KBP is kept only if its start falls within some start–end range stored for the
            // bound selection group.
            query.append("EXISTS(SELECT 1 FROM \"SelectionGroup_Ranges\" WHERE \"SelectionGroup_Ranges\".\"selection_group\" = ? AND \"SelectionGroup_Ranges\".\"start\" <= \"KBPList\".\"start\" AND \"KBPList\".\"start\" <= \"SelectionGroup_Ranges\".\"end\")");
            query.append("ORDER BY ");
            query.append("\"last_added_date\" DESC");
            query.append(" LIMIT ?");
            recentQuery = query.toString();
        }
        return recentQuery;
    }

    public static void upgradeRecent(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 2 && oldVersion <= 1) {
            // Dropping and recreating discards every recorded entry rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS \"recentKBP\";");
            createRecent(db);
        }

    }

}
