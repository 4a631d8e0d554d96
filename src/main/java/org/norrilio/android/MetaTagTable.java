/*
 * Keeps a MetaTag table of single words linked to KBP ids and searches KBPList entries by those
 * words. The search builds SQL whose placeholders depend on the word count, binds the selection
 * group, one LIKE pattern per word and a row limit, and turns each result row into a KbpEntry. The
 * version 3 upgrade creates the table and fills it by splitting each leaf KBP's label on
 * whitespace. It reads KBPList under one of two schemas, told apart by the stored CREATE
 * statement.
 */
package org.norrilio.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MetaTagTable {

    /**
     * Placeholders run in this order: the selection group, then tagCount LIKE patterns, then the
     * LIMIT, which is how searchMetaTags fills its argument array. A row qualifies if its start
     * lies in some range of the group, it is a leaf, and it joins a tag matching any pattern.
     */
    private static String buildMetaTagQuery(int tagCount) {
        final String KBP_LIST = "KBPList";
        StringBuilder query = new StringBuilder();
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
        query.append("\" INNER JOIN \"");
        query.append("MetaTag");
        query.append("\" ON \"");
        query.append(KBP_LIST);
        query.append("\".\"");
        query.append("kbpuuid");
        query.append("\" = \"");
        query.append("MetaTag");
        query.append("\".\"");
        query.append("kbpuuid");
        query.append("\" WHERE ");
        query.append("EXISTS(SELECT 1 FROM \"SelectionGroup_Ranges\" WHERE \"SelectionGroup_Ranges\".\"selection_group\" = ? AND \"SelectionGroup_Ranges\".\"start\" <= \"KBPList\".\"start\" AND \"KBPList\".\"start\" <= \"SelectionGroup_Ranges\".\"end\")");
        query.append(" AND ");
        query.append(" (");
        for (int i = 0; i < tagCount; i++) {
            if (i != 0) {
                query.append(" OR ");
            }
            query.append("\"");
            query.append("MetaTag");
            query.append("\".\"");
            query.append("tag_name");
            query.append("\" LIKE ? ESCAPE '\\'");
        }
        query.append(") AND \"");
        query.append(KBP_LIST);
        query.append("\".\"");
        query.append("isLeaf");
        query.append("\" <> 0 ");

        query.append(" GROUP BY \"");
        query.append(KBP_LIST);
        query.append("\".\"");
        query.append("kbpuuid");
        query.append("\"");

        // Grouping by kbpuuid counts the joined tag rows that match any pattern. For tags "red
        // car" a KBP needs at least two such rows. With one word this clause is skipped and a
        // single match is enough.
        if (tagCount > 1) {
            query.append(" HAVING COUNT(\"");
            query.append(KBP_LIST);
            query.append("\".\"");
            query.append("kbpuuid");
            query.append("\") >= ");
            query.append(tagCount);
        }
        query.append(" ORDER BY \"");
        query.append(KBP_LIST);
        query.append("\".\"");
        query.append("label");
        query.append("\" LIMIT ?");
        return query.toString();
    }

    public static void clearMetaTags(SQLiteDatabase db) {
        db.delete("MetaTag", null, null);
    }

    public static void createMetaTagTable(SQLiteDatabase db) {
        createTable(db, "MetaTag");
    }

    /**
     * The IF NOT EXISTS clauses let this run against an existing table, and the delete then
     * empties it, so calling it again discards every stored tag.
     */
    private static void createTable(SQLiteDatabase db, String table) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS \"" + table + "\" ("
            + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "\"tag_name\" TEXT NOT NULL, "
            + "\"kbpuuid\"  INTEGER NOT NULL);"
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS \"MetaTag_all\" ON \"" + table + "\" (\"tag_name\", \"kbpuuid\");");
        db.delete(table, null, null);
    }

    public static KbpEntry[] searchMetaTags(SQLiteDatabase db, String tagList, int selectionGroup, int limit) {
        KbpEntry[] ret = null;
        Cursor cursor = null;
        try {
            // A leading space yields an empty first word, whose pattern "%%" matches any tag.
            String[] tags = tagList.split("\\s+");
            String[] selectArgs = new String[tags.length + 2];
            selectArgs[0] = Integer.toString(selectionGroup);
            int i = 1;
            for (String tag: tags) {
                // The backslash passed here is the character named in the query's ESCAPE clause.
                // The surrounding % signs make each word a substring match.
                selectArgs[i++] = "%" + InputUtil.escape(tag, '\\') + "%";
            }
            selectArgs[tags.length + 1] = Integer.toString(limit);
            cursor = db.rawQuery(buildMetaTagQuery(tags.length), selectArgs);
            // When no rows match, the method returns null rather than an empty array.
            int count = cursor.getCount();
            if (count > 0) {
                int row = 0;
                ret = new KbpEntry[count];
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ret[row++] = new KbpEntry(cursor);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public static void upgradeMetaTags(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor sql = null;
        try {
            if (newVersion >= 3 && oldVersion <= 2) {
                // Create the MetaTagTable if we are upgrading to a version that supports it
                createMetaTagTable(db);

                // The stored CREATE TABLE text of KBPList decides which column names to read. If
                // there is no KBPList row, nothing is copied.
                sql = db.query("sqlite_master", new String[] {"sql"}, "type = 'table' and name = ?", new String[] { "KBPList" }, null, null, null, null);
                sql.moveToFirst();
                if (!sql.isAfterLast()) {
                    String createTable;
                    String[] sourceColumns;
                    String sourceWhere;
                    String schema = sql.getString(0);
                    StringBuilder b = new StringBuilder();

                    // Both column lists keep the id at index 1 and the label at index 2, which the
                    // copy loop reads by position.
                    if (schema.contains("UUID")) {
                        // Old schema
                        sourceColumns = new String[] {
                            "_id",
                            "UUID",
                            "label",
                        };
                        sourceWhere = "\"IsLeaf\" <> 0 AND \"KBPHierarchy\" NOT LIKE 'root.category%'";
                    } else {
                        // New schema
                        sourceColumns = new String[] {
                            "_id",
                            "kbpuuid",
                            "label",
                        };
                        // Here b holds the start of the clause and sourceWhere closes the quoted
                        // column name. In the old-schema branch b stays empty and sourceWhere is
                        // the whole clause.
                        b.append("\"");
                        b.append("isLeaf");
                        b.append("\" <> 0 AND \"");
                        b.append("kbp");
                        sourceWhere = "\" NOT LIKE 'root.category%'";
                    }

                    b.append(sourceWhere);

                    sql.close();
                    sql = db.query("KBPList", sourceColumns, b.toString(), null, null, null, null, null);
                    // One ContentValues is reused. kbpuuid is set once per KBP row and tag_name is
                    // overwritten per word, so each insert carries the current pair.
                    ContentValues cv = new ContentValues();
                    // Copy tags from the available source table to this one
                    sql.moveToFirst();
                    while (!sql.isAfterLast()) {
                        // Get UUID
                        cv.put("kbpuuid", sql.getInt(1));
                        // Turn tags into entries
                        for ( String tag : sql.getString(2).split("\\s+")) {
                            cv.put("tag_name", tag);
                            db.insertOrThrow("MetaTag", null, cv);
                        }

                        sql.moveToNext();
                    }
                }
            }
        } finally {
            if (sql != null) {
                sql.close();
            }
        }

    }

}
