/*
 * Reads the rows of a caller-supplied SQL query into Group objects, taking each row's id and name
 * by column name, and offers read-only access to both.
 */
package com.jalridex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of jalridex_group.
 */
public class Group {
    private int groupId;
    private String groupName;

    public static List<Group> query(SQLiteDatabase db, String sql) {
        List<Group> groups = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws; a query with no
        // rows gives an empty list.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // Columns are found by name, so the query must select columns named groupId and
            // groupName, with aliases if the table names them otherwise.
            int idIndex = cursor.getColumnIndex("groupId");
            int nameIndex = cursor.getColumnIndex("groupName");
            while (cursor.moveToNext()) {
                Group group = new Group();
                group.groupId = cursor.getInt(idIndex);
                group.groupName = cursor.getString(nameIndex);
                groups.add(group);
            }
        }
        return groups;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
