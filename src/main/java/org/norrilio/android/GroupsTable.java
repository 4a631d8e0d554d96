/*
 * Creates, clears and migrates the Groups table, which pairs a category_id with a selection_group
 * and indexes both columns together. The upgrade from version 1 to 2 builds a temporary table of
 * the new shape and copies the old parentId and childId values into it. It then drops the old
 * table and renames the temporary one in its place.
 */
package org.norrilio.android;

import android.database.sqlite.SQLiteDatabase;

public class GroupsTable {

    /**
     * Index 0 is the autoincrement key, and the upgrade copies only the entries from index 1
     * onward.
     */
    public static String[] GROUP_COLUMNS = {
        "_id",
        "category_id",
        "selection_group",
    };

    public static void clearGroups(SQLiteDatabase db) {
        db.delete("Groups", null, null);
    }

    public static void createGroups(SQLiteDatabase db) {
        createTable(db, "Groups");
    }

    private static void createTable(SQLiteDatabase db, String table) {
        db.execSQL(
            "CREATE TABLE \"" + table + "\" ("
            + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "\"category_id\" INTEGER NOT NULL, "
            + "\"selection_group\" INTEGER NOT NULL);"
        );
        db.execSQL("CREATE INDEX \"Groups_all\" ON \"" + table + "\" (\"category_id\", \"selection_group\");");
    }

    public static void upgradeGroups(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 2 && oldVersion <= 1) {
            String tempTable = "Groups_TEMP";
            createTable(db, tempTable);
            StringBuilder moveStatement = new StringBuilder();
            moveStatement.append("INSERT INTO \"");
            moveStatement.append(tempTable);
            moveStatement.append("\" (\"");
            // Starting at 1 skips _id, so copied rows get fresh keys. With the current columns
            // this writes "category_id", "selection_group" as the target list, paired in order
            // with parentId and childId.
            for (int i = 1, n = GROUP_COLUMNS.length; i < n; i++) {
                if (i != 1) {
                    moveStatement.append("\", \"");
                }
                moveStatement.append(GROUP_COLUMNS[i]);
            }
            moveStatement.append("\") SELECT \"");
            moveStatement.append("parentId");
            moveStatement.append("\", \"");
            moveStatement.append("childId");
            moveStatement.append("\" FROM \"");
            moveStatement.append("Groups");
            moveStatement.append("\";");
            db.execSQL(moveStatement.toString());
            db.execSQL("DROP TABLE IF EXISTS \"Groups\";");
            db.execSQL("ALTER TABLE \"" + tempTable + "\" RENAME TO \"Groups\";");
        }
    }

}
