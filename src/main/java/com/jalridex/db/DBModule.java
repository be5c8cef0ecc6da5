/*
 * Exposes the app database to uni-app JavaScript through four callable methods: update, exec,
 * execAll and query. Each call fetches the shared DBHelper, does the SQL work on a new thread and
 * answers once through the callback. The answer is a JSON object whose code is 0 on success or -1
 * on failure, with msg holding "success" or the exception text. update, exec and execAll open the
 * writable database on the calling thread before starting the worker, so onCreate or onUpgrade may
 * run there; query opens it inside the worker. The static query and cursorToJson helpers turn
 * cursor rows into JSON objects keyed by column name.
 */
package com.jalridex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DBModule extends UniModule {

    private static final String TAG = "DBModule";

    /**
     * Reassigned from the singleton at the start of each JS method, so it always refers to the
     * same shared helper.
     */
    private DBHelper dbHelper;

    @UniJSMethod
    public void update(JSONObject param, UniJSCallback callback) {
        dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
        String tableName = param.getString("tableName");
        JSONObject set = param.getJSONObject("set");
        String where = param.getString("where");
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : set.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // 根据value的类型，选择对应的add方法
            if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            }
        }

        JSONObject result = new JSONObject();
        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        new Thread(() -> {
            try {
                int rows = writableDatabase.update(tableName, values, where, new String[]{});
                result.put("code", 0);
                result.put("msg", "success");
                result.put("rows", rows);
            } catch (Exception e) {
                e.printStackTrace();
                result.put("code", -1);
                result.put("msg", e.toString());
                result.put("rows", 0);
            }
            callback.invoke(result);
        }).start();
    }

    @UniJSMethod
    public void exec(JSONObject param, UniJSCallback callback) {
        dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
        String sql = param.getString("sql");
        JSONObject result = new JSONObject();
        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        new Thread(() -> {
            try {
                writableDatabase.execSQL(sql);
                result.put("code", 0);
                result.put("msg", "success");
            } catch (Exception e) {
                e.printStackTrace();
                result.put("code", -1);
                result.put("msg", e.toString());
            }
            callback.invoke(result);
        }).start();
    }

    @UniJSMethod
    public void execAll(JSONObject param, UniJSCallback callback) {
        dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
        JSONArray sqlList = param.getJSONArray("sqlList");
        JSONObject result = new JSONObject();
        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        new Thread(() -> {
            writableDatabase.beginTransaction();
            try {
                for (int i = 0; i < sqlList.size(); i++) {
                    String sql = sqlList.getString(i);
                    try {
                        writableDatabase.execSQL(sql);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }

                writableDatabase.setTransactionSuccessful();
                result.put("code", 0);
                result.put("msg", "success");
            } catch (Exception e) {
                e.printStackTrace();
                result.put("code", -1);
                result.put("msg", e.toString());
            } finally {
                // Runs on both paths, closing the transaction begun before the try even when
                // reading sqlList throws.
                writableDatabase.endTransaction();
            }
            callback.invoke(result);
        }).start();
    }

    @UniJSMethod
    public void query(JSONObject param, UniJSCallback callback) {
        dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
        Log.d(TAG, "" + Thread.currentThread());
        String sql = param.getString("sql");
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        new Thread(() -> {
            query(dbHelper, sql, result, array);
            callback.invoke(result);
        }).start();
    }

    private void query(DBHelper dbHelper, String sql, JSONObject result, JSONArray array) {
        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        // Sets Chinese as the database locale, which the LOCALIZED collation uses when ordering
        // text.
        writableDatabase.setLocale(Locale.CHINESE);
        try (Cursor cursor = writableDatabase.rawQuery(sql, null)) {
            // Forces the cursor to run the query and fill its window inside the try, so errors are
            // reported through the result.
            cursor.getCount();
            String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                JSONObject json = cursorToJson(cursor, columnNames);
                array.add(json);
            }
            result.put("code", 0);
            result.put("msg", "success");
            result.put("data", array);
            result.put("totalSize", array.size());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", -1);
            result.put("msg", e.toString());
            result.put("totalSize", 0);
        }
    }

    public static JSONArray query(DBHelper dbHelper, String sql) {
        final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.setLocale(Locale.CHINESE);
        return query(writableDatabase, sql);
    }


    /**
     * Errors are only logged. The caller gets the rows read before the failure, or an empty array,
     * and cannot tell a failed query from one with no matches.
     */
    public static JSONArray query(SQLiteDatabase db, String sql) {
        JSONArray array = new JSONArray();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.getCount();
            String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                JSONObject json = cursorToJson(cursor, columnNames);
                array.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    public static JSONObject cursorToJson(Cursor cursor, String[] columnNames) {
        return cursorToJson(cursor, columnNames, null);
    }

    /**
     * Builds one JSON object from the current row. Integer columns become Long, float columns
     * Double and text columns String; NULL and BLOB values fall to the default branch, so their
     * keys are omitted. Names in excludeCols, or names the cursor does not know, are skipped, and
     * a null set excludes nothing. When two result columns share a name, getColumnIndex yields one
     * index, so both write the same value to a single key.
     */
    public static JSONObject cursorToJson(Cursor cursor, String[] columnNames, Set<String> excludeCols) {
        JSONObject json = new JSONObject();
        for (String columnName : columnNames) {
            if (excludeCols != null && excludeCols.contains(columnName)) {
                continue;
            }
            int index = cursor.getColumnIndex(columnName);
            if (index == -1) {
                continue;
            }
            int type = cursor.getType(index);
            switch (type) {
                case Cursor.FIELD_TYPE_INTEGER:
                    json.put(columnName, cursor.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    json.put(columnName, cursor.getDouble(index));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    json.put(columnName, cursor.getString(index));
                    break;
                default:
                    break;
            }
        }
        return json;
    }
}
