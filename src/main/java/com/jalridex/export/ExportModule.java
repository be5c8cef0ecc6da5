/*
 * Moves card records between the local SQLite database and files through three uni-app JS methods:
 * a spreadsheet export, a paged JSON backup packed into a password-protected zip, and an import
 * that unzips such a backup and inserts its cards. Each method does its database and file work on
 * a new background thread. It reports through the JS callback, using invokeAndKeepAlive for
 * progress messages with code 1 and invoke for the final result. The constructor builds lookup
 * tables shared by every call: convertMap drives the spreadsheet columns, exportExcludeSet is
 * handed to the backup row reader, and importIncludeSet whitelists imported fields. During import,
 * source group ids are rewritten through one GroupImportInfo shared across all data files, and the
 * collected group rows are inserted only after every card file has run.
 */
package com.jalridex.export;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.db.Card;
import com.jalridex.db.DBHelper;
import com.jalridex.db.DBModule;
import com.jalridex.db.Group;
import com.jalridex.util.CommonUtil;
import com.jalridex.util.Pinyin;
import com.jalridex.util.StrWriteFileUtil;
import com.jalridex.util.ZipUtil;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import net.lingala.zip4j.exception.ZipException;

public class ExportModule extends UniModule {

    /**
     * Log tag shared by every method and the background threads they start.
     */
    private static final String TAG = "ExportModule";

    // 单个文件最多导出多少条
    private static final int MAX_EXCEL_EXPORT = 50000;

    // 表头和对应的各种转换处理
    private final Map<String, ConvertConfig> convertMap = new LinkedHashMap<>();

    // 导出时要忽略的 json 字段名
    private final Set<String> exportExcludeSet = new HashSet<>();

    // 导入时要导入的 json 字段名
    private final Set<String> importIncludeSet = new HashSet<>();

    public ExportModule() {
        super();
        // These names are passed to DBModule.cursorToJson as the exclude set by queryAllCard,
        // which builds the JSON written to backup data files.
        this.exportExcludeSet.add("addToContact");
        this.exportExcludeSet.add("contactId");

        // Whitelist for cardJsonToInsertSQL: any imported card field not listed here, _id
        // included, is removed before the insert SQL is built, so a new card column must be added
        // here to be imported.
        this.importIncludeSet.add("cardId");
        this.importIncludeSet.add("characteristics");
        this.importIncludeSet.add("userId");
        this.importIncludeSet.add("localCardId");
        this.importIncludeSet.add("timestamp");
        this.importIncludeSet.add("firstName");
        this.importIncludeSet.add("firstNameEn");
        this.importIncludeSet.add("middleNameEn");
        this.importIncludeSet.add("lastName");
        this.importIncludeSet.add("lastNameEn");
        this.importIncludeSet.add("name");
        this.importIncludeSet.add("nameEn");
        this.importIncludeSet.add("letter");
        this.importIncludeSet.add("school");
        this.importIncludeSet.add("birthday");
        this.importIncludeSet.add("industry");
        this.importIncludeSet.add("resultType");
        this.importIncludeSet.add("relCompany");
        this.importIncludeSet.add("privacy");
        this.importIncludeSet.add("company");
        this.importIncludeSet.add("companyLetter");
        this.importIncludeSet.add("companyIndex");
        this.importIncludeSet.add("department");
        this.importIncludeSet.add("address");
        this.importIncludeSet.add("mobile");
        this.importIncludeSet.add("phoneFax");
        this.importIncludeSet.add("phoneCompany");
        this.importIncludeSet.add("phoneHome");
        this.importIncludeSet.add("title");
        this.importIncludeSet.add("titleEn");
        this.importIncludeSet.add("email");
        this.importIncludeSet.add("website");
        this.importIncludeSet.add("weibo");
        this.importIncludeSet.add("im");
        this.importIncludeSet.add("postcode");
        this.importIncludeSet.add("picLocalPath");
        this.importIncludeSet.add("bacPicLocalPath");
        this.importIncludeSet.add("createTime");
        this.importIncludeSet.add("updateTime");
        this.importIncludeSet.add("isUpload");
        this.importIncludeSet.add("isSuccess");
        this.importIncludeSet.add("groupId");
        this.importIncludeSet.add("groupName");
        this.importIncludeSet.add("cardType");
        this.importIncludeSet.add("rotateType");
        this.importIncludeSet.add("rotateBackType");
        this.importIncludeSet.add("phoneIphone");
        this.importIncludeSet.add("phoneOther");
        this.importIncludeSet.add("emailWork");
        this.importIncludeSet.add("emailPrivate");
        this.importIncludeSet.add("emailOther");
        this.importIncludeSet.add("city");
        this.importIncludeSet.add("gender");
        this.importIncludeSet.add("weixin");
        this.importIncludeSet.add("qq");
        this.importIncludeSet.add("remark");
        this.importIncludeSet.add("sync");
        this.importIncludeSet.add("isNew");
        this.importIncludeSet.add("verifytime");
        this.importIncludeSet.add("version");
        this.importIncludeSet.add("versionSimilar");
        this.importIncludeSet.add("picUrl");
        this.importIncludeSet.add("backPicUrl");
        this.importIncludeSet.add("star");
        this.importIncludeSet.add("starTimeStamp");

        // convertMap is a LinkedHashMap, so insertion order here is the spreadsheet column order:
        // creation date first, group name last.
        convertMap.put("createTime", ConvertConfig.ofDate("创建日期", "yyyy-MM-dd"));
        convertMap.put("name", new ConvertConfig("中文姓名"));
        convertMap.put("nameEn", new ConvertConfig("英文姓名"));
        // A non-empty second argument is a separator stored inside the value; formatExcelString
        // splits on it and rejoins with commas, so "A@@@B" becomes "A,B".
        convertMap.put("company", new ConvertConfig("公司", "@@@"));
        convertMap.put("department", new ConvertConfig("部门", "@@@"));
        // titleEn is appended to the title cell after a comma when it has a value, and it is
        // formatted with this same config.
        convertMap.put("title", new ConvertConfig("职称", "@@@", new String[] { "titleEn" }));
        // A true flag means the column stores a JSON array of objects whose "v" entries are the
        // numbers; formatExcelString flattens them.
        convertMap.put("mobile", new ConvertConfig("手机号", true));
        convertMap.put("phoneCompany", new ConvertConfig("工作电话", true));
        convertMap.put("phoneHome", new ConvertConfig("住宅电话", true));
        convertMap.put("phoneOther", new ConvertConfig("其他电话", true));
        convertMap.put("phoneFax", new ConvertConfig("工作传真", true));
        // Three extra email columns fold into the one email cell, each preceded by a comma and
        // only when non-empty.
        convertMap.put("email", new ConvertConfig("邮箱", "@@@", new String[] { "emailWork", "emailPrivate", "emailOther" }));
        convertMap.put("address", new ConvertConfig("地址", "@@@"));
        convertMap.put("website", new ConvertConfig("网址", "@@@"));
        convertMap.put("weixin", new ConvertConfig("微信"));
        convertMap.put("qq", new ConvertConfig("QQ"));
        convertMap.put("weibo", new ConvertConfig("微博"));
        convertMap.put("im", new ConvertConfig("其他IM", "@@@"));
        convertMap.put("remark", new ConvertConfig("备注"));
        convertMap.put("school", new ConvertConfig("学校", "@@@"));
        convertMap.put("groupName", new ConvertConfig("分组信息"));
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles single quotes so a value can sit inside '...' in hand-built SQL, e.g. Team's
        // becomes Team''s; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    @UniJSMethod()
    public void startExcelExport(JSONObject options, UniJSCallback callback) {
        // The export writes under the external storage root, so the MANAGE_EXTERNAL_STORAGE
        // permission is requested first; the export itself starts only from the granted callback.
        XXPermissions.with(mUniSDKInstance.getContext())
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Log.d(TAG, "onGranted(): " + all);
                        // all is false when only part of the requested list was granted; that case
                        // is reported as a failure just like a denial.
                        if (all) {
                            startExcelExportInternal(options, callback);
                        } else {
                            JSONObject failObj = new JSONObject();
                            failObj.put("code", -1);
                            failObj.put("msg", "未授予权限");
                            callback.invoke(failObj);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // After the library's default denial handling, the JS side gets code -1 so
                        // its callback is still answered.
                        OnPermissionCallback.super.onDenied(permissions, never);
                        JSONObject failObj = new JSONObject();
                        failObj.put("code", -1);
                        failObj.put("msg", "未授予权限");
                        callback.invoke(failObj);
                    }
                });
    }

    /**
     * Reads the cursor from the caller's sql, maps each row through convertMap into string cells,
     * writes .xls files of at most MAX_EXCEL_EXPORT rows each, zips them and returns both paths.
     * header, items and fileList are filled only by the worker thread.
     */
    private void startExcelExportInternal(JSONObject options, UniJSCallback callback) {
        DBHelper dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
        Log.d(TAG, "" + Thread.currentThread());
        String userId = options.getString("userId");
        String sql = options.getString("sql");
        // Read as a Boolean and later unboxed in formatExcelString, where it decides whether "+86"
        // is stripped from phone numbers.
        Boolean hidePrefix = options.getBoolean("hidePrefix");
        List<String> header = new ArrayList<>();
        List<List<String>> items = new ArrayList<>();
        JSONObject failObj = new JSONObject();
        // Collects every finished spreadsheet; the final one is added after the loop, and all of
        // them go into one zip.
        List<File> fileList = new ArrayList<>();
        new Thread(() -> {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // try-with-resources closes the cursor; any exception from the query or from building
            // rows answers the JS side with code -1 and ends the thread.
            try (Cursor cursor = db.rawQuery(sql, null)) {
                String[] columnNames = cursor.getColumnNames();
                boolean isFirstIteration = true;
                int sizePerExcel = 0;
                while (cursor.moveToNext()) {
                    sizePerExcel++;
                    // Splits output across files. With 120,000 rows, row 50,001 flushes rows
                    // 1–50,000 to the first file, row 100,001 flushes the second, and the last
                    // 20,000 rows go to the file written after the loop.
                    if (sizePerExcel > MAX_EXCEL_EXPORT) {
                        sizePerExcel = 1;
                        fileList.add(new File(listToExcel(header, items)));
                        // The header list is not cleared, so every file gets the same first row.
                        items.clear();
                    }

                    List<String> cardList = new ArrayList<>();
                    // Iterating convertMap, not the cursor's columns, keeps one cell per
                    // convertMap entry in every row in the map's order.
                    for (Map.Entry<String, ConvertConfig> entry : convertMap.entrySet()) {
                        ConvertConfig config = entry.getValue();

                        int index = cursor.getColumnIndex(entry.getKey());
                        if (index != -1) {
                            // The header is built from the first row only, and only for convertMap
                            // keys the query actually returns; with no rows at all the header
                            // stays empty.
                            if (isFirstIteration) {
                                header.add(config.displayName);
                            }

                            // The cell format follows the column's SQLite storage type for this
                            // row, so the same column can be formatted differently from row to
                            // row.
                            switch (cursor.getType(index)) {
                                case Cursor.FIELD_TYPE_STRING:
                                    String excelString = formatExcelString(config, cursor, index, hidePrefix);
                                    // formatExcelString returns "" for null or empty text; the
                                    // check keeps the StringBuilder start non-null either way.
                                    excelString = TextUtils.isEmpty(excelString) ? "" : excelString;
                                    StringBuilder sb = new StringBuilder(excelString);
                                    // 合并多个列
                                    if (config.mergeColumns != null) {
                                        // Merged columns are formatted with the main column's
                                        // config; if the main value is empty and titleEn is "CEO",
                                        // the cell becomes ",CEO".
                                        for (String mergeColumn : config.mergeColumns) {
                                            int mergeIndex = cursor.getColumnIndex(mergeColumn);
                                            if (mergeIndex != -1) {
                                                String excelString2 = formatExcelString(config, cursor, mergeIndex, hidePrefix);
                                                if (!TextUtils.isEmpty(excelString2)) {
                                                    sb.append(",");
                                                    sb.append(excelString2);
                                                }
                                            }
                                        }
                                    }
                                    cardList.add(sb.toString());
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    // 是不是时间
                                    if (TextUtils.isEmpty(config.date)) {
                                        // Integer columns without a date pattern are read with
                                        // getInt, i.e. as 32-bit values.
                                        cardList.add(cursor.getInt(index) + "");
                                    } else {
                                        // Integer columns with a date pattern are treated as epoch
                                        // milliseconds and formatted in the device's default time
                                        // zone; with the UTC zone, 0 becomes "1970-01-01".
                                        DateFormat dateFormat = new SimpleDateFormat(config.date);
                                        cardList.add(dateFormat.format(new Date(cursor.getLong(index))));
                                    }
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    cardList.add(cursor.getFloat(index) + "");
                                    break;
                                // 其他类型留空
                                case Cursor.FIELD_TYPE_BLOB:
                                // BLOB and NULL cells, and any unknown type, become empty cells so
                                // the row keeps its length.
                                case Cursor.FIELD_TYPE_NULL:
                                default:
                                    cardList.add("");
                            }
                        } else {
                            // A convertMap key missing from the query still produces an empty cell
                            // in the row.
                            cardList.add("");
                        }
                    }
                    items.add(cardList);
                    // Cleared after the first row so header names are added exactly once per
                    // export.
                    isFirstIteration = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failObj.put("code", -1);
                failObj.put("msg", e.toString());
                callback.invoke(failObj);
                return;
            }

            String docUrl;

            try {
                // Writes the remaining rows; this runs even when the loop flushed exactly at a
                // boundary, so the last file may contain only the header.
                docUrl = listToExcel(header, items);
                // Uses the same CardStar directory that listToExcel creates, and listToExcel has
                // just run, so the directory exists before the zip is written.
                File zipDir = new File(Environment.getExternalStorageDirectory(), "CardStar");
                String name = System.currentTimeMillis() + "";
                File zipFile = new File(zipDir, name + ".zip");
                fileList.add(new File(docUrl));
                Log.d(TAG, "zip start: " + zipFile.getAbsolutePath());
                // Passes an empty password string, unlike the backup export, which passes the
                // caller's password.
                ZipUtil.zip(zipFile, fileList, "");
                JSONObject successObj = new JSONObject();
                successObj.put("code", 0);
                successObj.put("msg", "success");
                // url holds only the last spreadsheet; the zip path covers every file when the
                // export was split.
                successObj.put("url", docUrl);
                successObj.put("zip", zipFile.getAbsolutePath());
                callback.invoke(successObj);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                failObj.put("code", -1);
                failObj.put("msg", e.toString());
                callback.invoke(failObj);
                return;
            }

        }).start();
    }

    /**
     * Turns one TEXT cell into display text. The separator rule is checked first, then the phone
     * JSON rule, and otherwise the raw text is returned.
     */
    private String formatExcelString(ConvertConfig config, Cursor cursor, int index, Boolean hidePrefix) {
        String string = cursor.getString(index);
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        if (!TextUtils.isEmpty(config.splitReplace)) {
            // String.split treats the separator as a regular expression; "@@@" has no special
            // characters, so it splits literally.
            return CommonUtil.joinString(string.split(config.splitReplace), ",");
        }
        // Phone columns hold a JSON array such as [{"v":"+86 123"},{"v":"456"}], which becomes
        // "123,456" when hidePrefix is true.
        if (config.phone) {
            try {
                JSONArray array = JSON.parseArray(string);
                String[] result = new String[array.size()];
                for (int j = 0; j < array.size(); j++) {
                    JSONObject item = array.getJSONObject(j);
                    String v = item.getString("v");
                    // replace removes every "+86" occurrence in the number, not just a leading
                    // one, then trims surrounding spaces.
                    if (hidePrefix) {
                        v = v.replace("+86", "").trim();
                    }
                    result[j] = v;
                }
                // A single number gets a trailing comma, so [{"v":"123"}] becomes "123," while two
                // numbers join as "a,b".
                if (result.length == 1) {
                    return result[0] + ",";
                }
                return CommonUtil.joinString(result, ",");
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or access failure, including a non-array value, falls back to the raw
                // stored text.
                return string;
            }
        } else {
            return string;
        }
    }

    /**
     * Per-column export rule: displayName is the header text, a non-empty splitReplace marks an
     * in-value separator, phone marks a JSON number list, date is a SimpleDateFormat pattern for
     * integer milliseconds, and mergeColumns are extra columns folded into the same cell.
     */
    static class ConvertConfig {

        public String displayName;

        /**
         * The default "" means no separator handling; formatExcelString skips that rule when it is
         * empty.
         */
        public String splitReplace = "";

        public boolean phone = false;

        public String date = null;

        public String[] mergeColumns = null;

        public ConvertConfig(String displayName) {
            this.displayName = displayName;
        }

        public ConvertConfig(String displayName, boolean phone) {
            this(displayName, phone, null);
        }


        public ConvertConfig(String displayName, boolean phone, String[] mergeColumns) {
            this.displayName = displayName;
            this.phone = phone;
            this.mergeColumns = mergeColumns;
        }

        public ConvertConfig(String displayName, String splitReplace) {
            this(displayName, splitReplace, null);
        }

        public ConvertConfig(String displayName, String splitReplace, String[] mergeColumns) {
            this.displayName = displayName;
            this.splitReplace = splitReplace;
            this.mergeColumns = mergeColumns;
        }

        /**
         * Only creationTime-style integer columns need this; a date pattern applies in the INTEGER
         * branch only, so text dates are passed through unchanged.
         */
        public static ConvertConfig ofDate(String displayName, String dateFormat) {
            ConvertConfig config = new ConvertConfig(displayName);
            config.date = dateFormat;
            return config;
        }

    }

    /**
     * Backs up cards as JSON: runs the caller's sql in pages of 500, writes each page to a data-N
     * file, zips the files with the given password and reports the zip path. Progress messages
     * carry code 1, and the final message carries 0 or -1.
     */
    @UniJSMethod()
    public void startDataExport(JSONObject options, UniJSCallback callback) {
        DBHelper dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
        String sql = options.getString("sql");
        String password = options.getString("password");
        String zipName = options.getString("zipName");
        String userId = options.getString("userId");
        // 用于回调的消息
        JSONObject msgObj = new JSONObject();
        JSONObject failObj = new JSONObject();
        JSONArray successArray = new JSONArray();
        new Thread(() -> {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Counted by a separate query for the user, not from the caller's sql; zero ends the
            // export immediately, and the total is reported in progress messages.
            int allCards = Card.queryAllCardCount(db, userId);
            if (allCards == 0) {
                failObj.put("code", -1);
                failObj.put("msg", "没有需要导出的数据");
                callback.invoke(failObj);
                return;
            }
            // Output lives under the app's own documents directory in Export, so this path needs
            // no storage permission.
            File cacheDirectory = new File(mUniSDKInstance.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Export");
            // 复制前先删除 cache 里面的文件
            CommonUtil.deleteDir(cacheDirectory, false);
            // 判断是否存在 Export 目录
            if (!cacheDirectory.exists() || !cacheDirectory.isDirectory()) {
                cacheDirectory.mkdirs();
            }
            // zipName names both the working directory for data files and the final zip beside it.
            File backDir = new File(cacheDirectory, zipName);
            backDir.mkdirs();
            List<File> fileList = new ArrayList<>();
            // The loop has no upper bound; it stops only when queryAllCard returns an empty page
            // or reports a failure through failObj.
            for (int i = 0; ; i++) {
                // The caller's sql must accept an appended SQLite "limit offset,count" clause;
                // page 2 adds " limit 1000,500".
                String limitClause = " limit " + i * 500 + ",500";
                JSONArray cards = queryAllCard(dbHelper, sql + limitClause, failObj);
                Log.d(TAG, "start exec sql: " + cards.size());

                // queryAllCard overwrites failObj on every call: 0 for a non-empty page, -2 for an
                // empty one and -1 on error.
                if (cards.size() == 0 || failObj.getIntValue("code") != 0) {
                    break;
                }
                String content = cards.toJSONString();
                // Pages are numbered from 0, so the import side looks for files whose names start
                // with "data-".
                File dataFile = new File(backDir, "data-" + i);
                StrWriteFileUtil.write(content, dataFile.getAbsolutePath());
                fileList.add(dataFile);
                msgObj.put("code", 1);
                msgObj.put("msg", "processing");
                msgObj.put("total", allCards);
                // done counts whole pages, so with 1,203 cards the progress reads 500, 1000, then
                // 1500.
                msgObj.put("done", (i + 1) * 500);
                callback.invokeAndKeepAlive(msgObj);
            }
            Log.d(TAG, "d2j break");
            // Only -1 stops the export; the -2 left by the final empty page counts as normal
            // completion.
            if (failObj.getIntValue("code") == -1) {
                callback.invoke(failObj);
                return;
            }
            Log.d(TAG, "d2j success");

            // 此处是客户端加密
            try {
                File zipFile = new File(cacheDirectory, zipName + ".zip");
                Log.d(TAG, "zip start: " + zipFile.getAbsolutePath());
                // The zip is built from every page file collected above with the caller's
                // password.
                ZipUtil.zip(zipFile, fileList, password);
                Log.d(TAG, "zip success: " + zipFile.getAbsolutePath());
                // The page files are removed only after zipping succeeds; on a ZipException they
                // stay in the working directory.
                CommonUtil.deleteDir(backDir, true);
                msgObj.put("code", 0);
                msgObj.put("msg", "success");
                msgObj.put("total", allCards);
                msgObj.put("url", zipFile.getAbsolutePath());
            } catch (ZipException e) {
                // A zip failure reuses msgObj, replacing its code and msg with -1 and the
                // exception text.
                e.printStackTrace();
                msgObj.put("code", -1);
                msgObj.put("msg", e.toString());
            }
            callback.invoke(msgObj);
        }).start();
    }

    /**
     * Restores a backup: unzips into a fresh folder, converts each data-N file's cards to insert
     * statements with group ids remapped, runs each file in its own transaction and finally
     * inserts the group rows. It reports file-level progress and a final code of 0, -2 or -1.
     */
    @UniJSMethod()
    public void startDataImport(JSONObject options, UniJSCallback callback) {
        DBHelper dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
        String zipUrl = options.getString("zipUrl");
        String password = options.getString("password");
        String userId = options.getString("userId");
        // Everything under Import is passed to CommonUtil.deleteDir after the final callback, so
        // unzipped files do not accumulate between imports.
        File path = new File(mUniSDKInstance.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Import");
        // 判断是否存在 Import 目录
        if (!path.isDirectory() || !path.exists()) {
            path.mkdirs();
        }
        // A millisecond timestamp gives each import its own unzip folder.
        File destUrl = new File(path, "unzip" + System.currentTimeMillis());
        // 用于回调的消息
        JSONObject msgObj = new JSONObject();
        JSONArray failArray = new JSONArray();
        Log.d(TAG, "start import");
        Log.d(TAG, "zipUrl: " + zipUrl);
        Log.d(TAG, "password: " + (TextUtils.isEmpty(password) ? "" : "***"));
        Log.d(TAG, "userId: " + userId);
        Log.d(TAG, "destUrl: " + destUrl);
        // The writable database is opened on the calling thread and then used only by the worker
        // thread below.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

        new Thread(() -> {
            try {
                int total = 0;
                int failTotal = 0;

                ZipUtil.unzip(zipUrl, destUrl.getAbsolutePath(), password);
                // listFiles returns null when the folder is missing or unreadable, e.g. when unzip
                // produced nothing; it also gives no ordering guarantee, so data files may run in
                // any order.
                File[] files = destUrl.listFiles((dir, name) -> name.startsWith("data-"));
                if (files == null) {
                    msgObj.put("code", -1);
                    msgObj.put("msg", "unzip failed");
                    callback.invoke(msgObj);
                    return;
                }
                int maxGroupId = 0;
                Map<String, GroupMapping> groupMap = new HashMap<>();
                // The user's existing groups let imported group names match groups already on the
                // device instead of creating duplicates.
                List<Group> myGroup = Group.query(sqLiteDatabase, "select * from jalridex_group where userId = '" + escapeSql(userId) + "'");
                GroupImportInfo groupImportInfo = new GroupImportInfo();
                groupImportInfo.groupMap = groupMap;
                groupImportInfo.myGroup = myGroup == null ? new ArrayList<>() : myGroup;
                // New group ids start above 10 even if fewer groups exist: with a highest existing
                // id of 7 the first new group is 11, and with 15 it is 16.
                maxGroupId = 10;
                for (Group group : groupImportInfo.myGroup) {
                    if (group.getGroupId() > maxGroupId) {
                        maxGroupId = group.getGroupId();
                    }
                }
                groupImportInfo.maxGroupId = maxGroupId;
                groupImportInfo.userId = userId;
                Log.d(TAG, "groupMap: " + groupMap.size());
                Log.d(TAG, "myGroup: " + groupImportInfo.myGroup.size());
                Log.d(TAG, "maxGroupId: " + maxGroupId);
                Log.d(TAG, "userId: " + userId);
                // groupImportInfo is shared across files, so a source group id mapped while
                // reading one file is reused by later files.
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    Log.d(TAG, "read file: " + file.getName());
                    List<String> sqlList = new ArrayList<>();
                    String read = StrWriteFileUtil.read(file.getAbsolutePath());

                    // An empty file goes into failList but not into failTotal, so the final code
                    // can still be 0 with a non-empty failList.
                    if (TextUtils.isEmpty(read)) {
                        Log.w(TAG, "read empty file: " + file.getName());
                        failArray.add(file.getAbsoluteFile());
                        continue;
                    }
                    // A fastjson parse error is unchecked, so it reaches the outer catch and ends
                    // the import with -1, while files already processed stay committed.
                    JSONArray cardArray = JSON.parseArray(read);
                    Log.w(TAG, "json size: " + cardArray.size());
                    cardJsonToInsertSQL(cardArray, sqlList, groupImportInfo);

                    Log.d(TAG, "start exec sql: " + sqlList.size());
                    // 批量导入，以提高性能
                    // 建立回滚点
                    sqLiteDatabase.beginTransaction();
                    // One transaction per file batches its inserts; the finally block always ends
                    // it, committing only if setTransactionSuccessful was reached.
                    try {
                        for (int j = 0; j < sqlList.size(); j++) {
                            String sql = sqlList.get(j);
                            try {
                                if (j == 0) {
                                    Log.d(TAG, "example for position 0:");
                                    Log.d(TAG, "exec: " + sql);
                                }
                                sqLiteDatabase.execSQL(sql);
                                total++;
                            } catch (SQLException e) {
                                e.printStackTrace();
                                failTotal++;
                            }
                        }
                        sqLiteDatabase.setTransactionSuccessful();
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }

                    // Progress counts files, not cards: done is the number of data files processed
                    // so far out of total.
                    msgObj.put("code", 1);
                    msgObj.put("msg", "processing");
                    msgObj.put("total", files.length);
                    msgObj.put("done", i + 1);
                    callback.invokeAndKeepAlive(msgObj);
                }
                // 插入所有分组映射
                // 建立回滚点
                sqLiteDatabase.beginTransaction();
                // Group rows are written after all cards; insert or ignore skips any row that
                // conflicts with a table constraint instead of failing.
                try {
                    for (GroupMapping item : groupMap.values()) {
                        // A failing group insert is only logged and does not affect failTotal or
                        // the final code.
                        String sql = item.groupMappingToInsertSQL(userId);
                        try {
                            Log.d(TAG, "exec: " + sql);
                            sqLiteDatabase.execSQL(sql);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    sqLiteDatabase.setTransactionSuccessful();
                } finally {
                    sqLiteDatabase.endTransaction();
                }

                // 0 means every statement ran; -2 still means the import finished, with
                // failTotalSize statements rejected.
                if (failTotal == 0) {
                    msgObj.put("code", 0);
                    msgObj.put("msg", "success");
                    msgObj.put("totalSize", total);
                    msgObj.put("failList", failArray);
                } else {
                    msgObj.put("code", -2);
                    msgObj.put("msg", "导入完成," + failTotal + "张导入失败");
                    msgObj.put("totalSize", total);
                    msgObj.put("failTotalSize", failTotal);
                    msgObj.put("failList", failArray);
                }
            } catch (ZipException | RuntimeException e) {
                // Covers unzip failures and unchecked errors such as JSON parse failures;
                // totalSize is reported as 0 even when earlier files were committed.
                e.printStackTrace();
                msgObj.put("code", -1);
                msgObj.put("msg", e.toString());
                msgObj.put("totalSize", 0);
            }
            callback.invoke(msgObj);
            // Cleanup runs after the callback on every path that reaches here; the early return
            // for a null file list skips it.
            CommonUtil.deleteDir(path, false);
        }).start();
    }

    /**
     * Rewrites each card JSON in place and appends one insert statement per kept card to sqlList.
     * groupImportInfo is updated as a side effect: new source group ids are added to groupMap and
     * maxGroupId grows with each new group.
     */
    private void cardJsonToInsertSQL(JSONArray array, List<String> sqlList, GroupImportInfo groupImportInfo) {
        String userId = groupImportInfo.userId;
        Map<String, GroupMapping> groupMap = groupImportInfo.groupMap;
        List<Group> myGroups = groupImportInfo.myGroup;
        Pinyin pinyin = new Pinyin();
        Date date = new Date();
        for (int i = 0; i < array.size(); i++) {
            JSONObject card = array.getJSONObject(i);
            // Null entries in the array are skipped without counting as failures.
            if (card == null) {
                continue;
            }
            // Cards with type 1 are not imported at all; types above 1 are stored as 0, e.g. 3
            // becomes 0. getIntValue yields 0 when the field is missing.
            if (card.getIntValue("cardType") == 1) {
                continue;
            } else if (card.getIntValue("cardType") > 1) {
                card.put("cardType", 0);
            }
            Set<String> keySet = card.keySet();
            // Removing through the key-set iterator deletes the field from the card itself,
            // leaving only whitelisted fields for the SQL.
            for (Iterator<String> it = keySet.iterator(); it.hasNext(); ) {
                String attr = it.next();
                if (!this.importIncludeSet.contains(attr)) {
                    it.remove();
                }
            }
            long time = System.currentTimeMillis();
            // 生成 cardId
            if (TextUtils.isEmpty(card.getString("cardId"))) {
                // Cards without an id get a random UUID with its dashes removed, giving 32 hex
                // characters.
                card.put("cardId", UUID.randomUUID().toString().replaceAll("-", ""));
            }
            // Every imported card is marked new; sync is forced to 0 further down.
            card.put("isNew", 1);
            if (card.getIntValue("cardType") == 1) {
                if (!Objects.equals(userId, card.getString("userId"))) {
                    card.put("cardType", 0);
                }
            }
            // 分组 id 重定向，这里比较复杂，也最容易出错，要小心
            if (TextUtils.isEmpty(card.getString("groupId"))) {
                // Cards with no group land in group "1" under the default group name.
                card.put("groupId", "1");
                card.put("groupName", "未分组");
            } else {
                // groupId and groupName are parallel comma-separated lists: position j of each
                // describes the same group.
                String groupIds = card.getString("groupId");
                String groupNames = card.getString("groupName");
                String[] groupIdSplit = groupIds.split(",");
                String[] groupNameSplit = groupNames.split(",");
                boolean isFailed = false;
                // Lists of different lengths cannot be paired, so the card falls back to group
                // "1".
                if (groupIdSplit.length == groupNameSplit.length) {
                    for (int j = 0; j < groupIdSplit.length; j++) {
                        String groupId = groupIdSplit[j];
                        // Group "1" keeps its id and its name as given in the card.
                        if ("1".equals(groupId)) {
                            continue;
                        }
                        // groupMap is keyed by the id found in the backup, so the lookup below
                        // runs once per distinct source id for the whole import.
                        if (!groupMap.containsKey(groupId)) {
                            // 检查 group 是不是已经导入过
                            if (j < groupNameSplit.length) {
                                // 查找此 group
                                Group findGroup = null;
                                for (Group item : myGroups) {
                                    // Matches existing groups by exact name; the first match wins.
                                    if (item != null && Objects.equals(item.getGroupName(), groupNameSplit[j])) {
                                        findGroup = item;
                                        break;
                                    }
                                }
                                // 添加 group 到映射表
                                GroupMapping mapping = new GroupMapping();
                                // 没找到就新增一个
                                if (findGroup == null) {
                                    // With maxGroupId 11, a new name "Work" with source id 5 gets
                                    // id 12 and maxGroupId becomes 12, so the next new group gets
                                    // 13.
                                    mapping.mapId = groupImportInfo.maxGroupId + 1;
                                    mapping.groupName = groupNameSplit[j];

                                    groupImportInfo.maxGroupId = mapping.mapId;
                                    groupIdSplit[j] = groupImportInfo.maxGroupId + "";
                                } else {
                                    // A name match reuses the local group's id and spelling, so no
                                    // new group row is needed beyond the insert-or-ignore.
                                    mapping.mapId = findGroup.getGroupId();
                                    mapping.groupName = findGroup.getGroupName();
                                    groupIdSplit[j] = findGroup.getGroupId() + "";
                                    groupNameSplit[j] = findGroup.getGroupName();
                                }
                                // Later cards with the same source id take the else branch below
                                // and reuse this mapping.
                                groupMap.put(groupId, mapping);
                            } else {
                                Log.w(TAG, "invalid groupId:" + groupIds + ", invalid groupName:" + groupNames + " where cardId:" + card.getString("cardId"));
                                isFailed = true;
                                break;
                            }
                        } else {
                            // The mapped id and name replace the source values; e.g. source "3"
                            // mapped to 11 "Friends" turns "3" into "11".
                            GroupMapping group = groupMap.get(groupId);
                            // 分组 id 重定向
                            if (group != null) {
                                groupIdSplit[j] = group.mapId + "";
                                if (j < groupNameSplit.length) {
                                    groupNameSplit[j] = group.groupName;
                                } else {
                                    Log.w(TAG, "invalid groupId:" + groupIds + ", invalid groupName:" + groupNames + " where cardId:" + card.getString("cardId"));
                                    isFailed = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "invalid groupId:" + groupIds + ", invalid groupName:" + groupNames + " where cardId:" + card.getString("cardId"));
                    isFailed = true;
                }
                // One unpairable entry sends the whole card to group "1", discarding its other
                // group ids.
                if (isFailed) {
                    card.put("groupId", "1");
                    card.put("groupName", "未分组");
                } else {
                    card.put("groupId", CommonUtil.joinString(groupIdSplit, ","));
                    // Only the joined names get quotes doubled here; the ids are joined as they
                    // are.
                    card.put("groupName", CommonUtil.joinString(groupNameSplit, ",").replaceAll("'", "''"));
                }
            }
            card.put("sync", 0);

            Card.resolveCard(card, userId, time, date, pinyin);
            card.remove("_id");
            // Card.jsonToInsertSQL builds the statement from the filtered fields; startDataImport
            // runs the statements later, one file per transaction.
            String sql = Card.jsonToInsertSQL(card);
            sqlList.add(sql);
        }
    }

    /**
     * Runs sql and converts each row with DBModule.cursorToJson using exportExcludeSet. When
     * failObj is given, its code is set to 0 for rows found, -2 for none or -1 on error. Rows read
     * before an error are still returned.
     */
    private JSONArray queryAllCard(DBHelper dbHelper, String sql, JSONObject failObj) {
        JSONArray arr = new JSONArray();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.getCount();
            String[] columnNames = cursor.getColumnNames();

            while (cursor.moveToNext()) {
                JSONObject card = DBModule.cursorToJson(cursor, columnNames, this.exportExcludeSet);
                arr.add(card);
            }
            // startDataImport passes a shared failObj, so each page query replaces the previous
            // page's status.
            if (failObj != null) {
                if (arr.size() > 0) {
                    failObj.put("code", 0);
                    failObj.put("msg", "success");
                    failObj.put("totalSize", arr.size());
                } else {
                    failObj.put("code", -2);
                    failObj.put("msg", "没有需要导出的数据");
                    failObj.put("totalSize", 0);
                }
            }
        } catch (Exception e) {
            // Errors are not rethrown; callers learn of them only through failObj's code.
            e.printStackTrace();
            if (failObj != null) {
                failObj.put("code", -1);
                failObj.put("msg", e.toString());
                failObj.put("totalSize", 0);
            }
        }
        return arr;
    }

    /**
     * Writes header and rows to a new single-sheet .xls file under CardStar in external storage
     * and returns its absolute path. Each call creates a new file named by the current time.
     */
    private String listToExcel(List<String> header, List<List<String>> items) {
        File path = new File(Environment.getExternalStorageDirectory(), "CardStar");
        // 判断是否存在 CardStar 目录
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }
        File fileName = new File(path, "cm-" + System.currentTimeMillis() + ".xls");
        String absolutePath = fileName.toString();
        try {
            WritableWorkbook wwb = Workbook.createWorkbook(new File(absolutePath));
            WritableSheet sheet = wwb.createSheet("Sheet1", 0);
            // 首行
            int column = 0;
            // The header fills row 0, so data rows begin at row 1.
            for (String s : header) {
                Label label = new Label(column, 0, s);
                sheet.addCell(label);
                column++;
            }
            int row = 1;
            // Cell positions come from the list index, so a row longer than the header writes past
            // the last header column.
            for (List<String> strings : items) {
                for (int j = 0; j < strings.size(); j++) {
                    Label label = new Label(j, row, strings.get(j));
                    sheet.addCell(label);
                }
                row++;
            }
            // 写入数据工作表
            wwb.write();
            // 关闭文件
            wwb.close();
        } catch (IOException | WriteException e) {
            e.printStackTrace();
            // Checked jxl and I/O errors become unchecked so they reach the exporting thread's
            // catch and are reported as code -1.
            throw new IllegalStateException(e);
        }
        return absolutePath;
    }

    /**
     * One remapped group for an import: mapId is the local group id chosen for a source id, and
     * groupName is the name to store.
     */
    static class GroupMapping {
        public int mapId;
        public String groupName;

        public String groupMappingToInsertSQL(String userId) {
            // With mapId 12, name Team's and user u1 this yields insert or ignore into
            // jalridex_group(groupId, groupName, userId) values(12,'Team''s','u1').
            String sql = "insert or ignore into jalridex_group(groupId, groupName, userId) values(" + this.mapId;
            sql += ",'";
            sql += escapeSql(this.groupName);
            sql += "','";
            sql += escapeSql(userId);
            sql += "')";
            return sql;
        }
    }

    /**
     * State carried across every data file of one import: source-id mappings, the user's existing
     * groups and the highest group id allocated so far.
     */
    static class GroupImportInfo {
        public Map<String, GroupMapping> groupMap;

        public List<Group> myGroup;

        /**
         * Starts at the larger of 10 and the highest existing group id, and increases by one for
         * each new group.
         */
        public int maxGroupId;

        public String userId;
    }

}
