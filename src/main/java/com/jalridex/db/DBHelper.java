/*
 * Defines and migrates the local SQLite schema of four tables: cards, groups, card images and
 * templates. getInstance hands out a single helper, and SQLiteOpenHelper calls onCreate for a new
 * database file and onUpgrade when the stored version is below DATABASE_VERSION. onCreate builds
 * every table at its latest layout. onUpgrade adds, in version order, the columns and tables that
 * older files lack, so the two paths must stay in step whenever a column is added.
 */
package com.jalridex.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库Helper
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Schema versions compared numerically in onUpgrade. Only their order matters, so a new
     * constant must be larger than every existing one, and DATABASE_VERSION must be raised to it.
     */
    public static final int DB_VERSION_1_0_0 = 10000;
    public static final int DB_VERSION_1_2_0 = 102000;
    public static final int DB_VERSION_1_3_0 = 103000;
    public static final int DB_VERSION_1_4_0 = 104000;
    public static final int DB_VERSION_1_5_0 = 105000;
    public static final int DB_VERSION_1_5_1 = 105010;
    public static final int DB_VERSION_1_6_0 = 106000;
    public static final int DB_VERSION_1_8_0 = 108000;
    /**
     * Version passed to SQLiteOpenHelper; when it is larger than the version stored in the file,
     * onUpgrade runs with the stored value as oldVersion.
     */
    public static final int DATABASE_VERSION = DB_VERSION_1_8_0;
    /**
     * Read only when the first instance is built, so changing it afterwards does not switch the
     * file that getInstance opens.
     */
    public static String DATABASE_NAME = "jalridex_card.db";

    /**
     * Shared helper that getInstance returns; it is held in a static field once built.
     */
    private static DBHelper INSTANCE;

    /**
     * Builds the helper on the first call with the given context and returns that same object on
     * every later call, whatever context is passed then.
     */
    public static DBHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return INSTANCE;
    }

    private Context context;

    /**
     * Nothing is opened here; SQLiteOpenHelper creates or migrates the file only when a database
     * is first requested from it.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

/**
 该应用自定义的数据库
 1表创建规范
 1.1 如果表不存在，则创建表
 例如：create table IF NOT EXISTS jalridex_card

 2表新添字段规范
 例如：alter table jalridex_template add minSupportVersionCode integer default 0

 2.1 新添字段，须在onUpgrade方法内进行处理,在if(oldVersion < 版本号) {}中添加
 例如：if(oldVersion < DB_VERSION_1_0_0) {
 db.execSQL("alter table jalridex_template add minSupportVersionCode integer not null default 1");
 }
 */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //设置默认区域
        String execSql = "CREATE TABLE IF NOT EXISTS  android_metadata(locale  TEXT DEFAULT 'zh_CN')";
        // Adds the android_metadata table, whose locale column defaults to zh_CN, only when the
        // table is not already present.
        db.execSQL(execSql);

        // The card, group and image tables are each created in their own try block, so a failure
        // in one is only logged and the remaining tables are still attempted.
        try {
            // Card layout at the latest version. Every column that onUpgrade adds to jalridex_card
            // also appears here, so new and migrated files end up with the same columns. The
            // table-level unique pair of userId and cardId declares ON CONFLICT REPLACE
            // resolution.
            String jalridexCardSql = "create table IF NOT EXISTS jalridex_card(" +
                    "_id INTEGER PRIMARY KEY," +
                    "cardId  char(64) unique," +
                    "characteristics  char(64) default ''," +
                    "userId  char(64)  default '0',"+
                    "templateId  char(64) default ''," +
                    "localCardId char(64),"+
                    "timestamp integer ,"+
                    "firstName char(32)  default ''," +
                    "firstNameEn char(32)  default ''," +
                    "middleNameEn char(32)  default ''," +
                    "lastName char(32)  default ''," +
                    "lastNameEn char(32)  default ''," +
                    "name char(255)  default ''," +
                    "nameEn char(255)  default ''," +
                    "letter char(32)  default '#'," +
                    "school char(32)  default ''," +
                    "birthday char(32)  default ''," +
                    "industry char(32)  default ''," +
                    "resultType integer  default 0," +
                    "relCompany char(32)  default ''," +
                    "privacy char(32)  default '0'," +
                    "company   char(255)  default ''," +
                    "companyLetter   char(32)  default '#'," +
                    "companyIndex text default '#' ," +
                    "department   char(255)  default ''," +
                    "address   text  default ''," +
                    "mobile   char(255)  default ''," +
                    "phoneFax   char(255) default ''," +
                    "phoneCompany char(255) default ''," +
                    "phoneHome   char(255)  default ''," +
                    "title   char(255)  default ''," +
                    "titleEn   char(255)  default ''," +
                    "email   char(255)  default ''," +
                    "website   char(255)  default ''," +
                    "weibo  char(255) default ''," +
                    "im   char(255)  default ''," +
                    "postcode   char(255)  default ' '," +
                    "picLocalPath   char(255)  default ''," +
                    "bacPicLocalPath   char(255)  default ''," +
                    "createTime     integer  default 0," +
                    "updateTime     integer  default 0," +
                    "deleteTime     integer  default 0," +
                    "dateline     char(255)  default '#'," +
                    "deleteline     char(255)  default '#'," +
                    "addToContact   integer  default 0," +
                    "contactId       char(255)  default ''," +
                    "isUpload        integer not null default 0," +
                    "isSuccess       integer not null default 0," +
                    "groupId     TEXT  default '1',"+
                    "groupName   TEXT  default '未分组'," +
                    "cardType   integer  default 0,"+
                    "rotateType  integer  default 0," +
                    "rotateBackType  integer  default 0," +
                    "phoneIphone TEXT default ''," +
                    "phoneOther TEXT default ''," +
                    "emailWork TEXT default ''," +
                    "emailPrivate TEXT default ''," +
                    "emailOther TEXT default ''," +
                    "city TEXT default ''," +
                    "gender TEXT default ''," +
                    "weixin TEXT default ''," +
                    "qq TEXT default ''," +
                    "remark   char(255)  default ''," +
                    "sync   integer  default 0," +
                    "contactRawId integer  default -1,"+
                    "nameIndex  TEXT  default '#',"+
                    "isNew integer default 1,"+
                    "verifytime char(32)  default ''," +
                    "version char(32)  default ''," +
                    "versionSimilar char(32)  default ''," +
                    "picUrl TEXT  default ''," +
                    "backPicUrl TEXT  default ''," +
                    "star integer default 0,"+
                    "starTimeStamp text," +
                    "unique(userId,cardId) ON CONFLICT REPLACE" +
                    ");";
            Log.d("DBHelper", jalridexCardSql);
            db.execSQL(jalridexCardSql);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // Groups take an autoincrement integer id. Rows inserted without these columns get
            // sort -1, num 0 and groupNameIndex '#'.
            String jalridexGroupSql = "create table IF NOT EXISTS  jalridex_group(" +
                    "groupId integer primary key autoincrement," +
                    "userId  char(64),"+
                    "groupName  char(50)," +
                    "type integer default 0," +
                    "num integer default 0,"+
                    "groupNameIndex  varchar not null default '#',"+
                    "createTime     integer  default 0,"+
                    "updateTime     integer  default 0,"+
                    "sort integer default -1"+
                    ");";
            Log.d("DBHelper", jalridexGroupSql);
            db.execSQL(jalridexGroupSql);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // Image rows are keyed by imageId alone. Status and retry start at 0 for rows inserted
            // without them.
            String jalridexImageSql = "create table IF NOT EXISTS  jalridex_image(" +
                    "imageId  char(64) not null," +
                    "cardId  char(64),"+
                    "userId  char(64),"+
                    "batchId  char(64),"+
                    "imagePath   char(255) not null default '0'," +
                    "remotePath   char(255) not null default '0'," +
                    "createTime     integer  default 0," +
                    "updateTime     integer not null default 0," +
                    "status       integer not null default 0," +
                    "cardType   integer  default 0,"+
                    "retry     integer  default 0,"+
                    "remark       varchar not null default ''," +
                    "groupId char(255) default ''," +
                    "groupName char(255) default ''," +
                    "imageType integer default 0,"+
                    "primary key (imageId)" +
                    ");";
            Log.d("DBHelper", jalridexImageSql);
            db.execSQL(jalridexImageSql);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Unlike the three blocks above, a failure here is rethrown as a RuntimeException, which
        // ends onCreate. SQLiteOpenHelper runs onCreate inside a transaction, so the whole
        // creation is then rolled back and the file stays unversioned.
        try {
            // Same statement as the DB_VERSION_1_5_1 step of onUpgrade, and minSupportVersionCode
            // defaults to DB_VERSION_1_5_0, so both copies must change together.
            String jalridexTemplateSql = "create table IF NOT EXISTS  jalridex_template(" +
                    "templateId  char(64) not null," +
                    "userId  char(64),"+
                    "cover  char(255) default ''," +
                    "createTime     integer  default 0,"+
                    "updateTime     integer not null default 0,"+
                    "minSupportVersionCode   integer not null default "+DB_VERSION_1_5_0+","+
                    "designType   integer  default 1,"+
                    "width   integer  default 1,"+
                    "height   integer  default 1,"+
                    "theme   integer  default 0,"+
                    "template text default ''," +
                    "primary key (templateId)" +
                    ");";
            db.execSQL(jalridexTemplateSql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies every step whose version is above oldVersion, in ascending order, so a file several
     * versions behind is brought forward in one pass. For example, oldVersion 105000 skips the
     * first four blocks and runs the 1.5.1, 1.6.0 and 1.8.0 steps. Outside the last block a
     * failing statement propagates; SQLiteOpenHelper then rolls back the upgrade transaction and
     * keeps the stored version, so the next open retries every step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ALTER TABLE ADD fails when the column already exists, so each step may only add columns
        // that files at older versions lack.
        if(oldVersion < DB_VERSION_1_2_0) {
            String sqlCardRotateType = "alter table jalridex_card add rotateType integer default 0";
            db.execSQL(sqlCardRotateType);
            String sqlCardRotateBackType = "alter table jalridex_card add rotateBackType integer default 0";
            db.execSQL(sqlCardRotateBackType);
            String sqlCardCharacteristics = "alter table jalridex_card add characteristics char(64) default ''";
            db.execSQL(sqlCardCharacteristics);
        }
        if(oldVersion < DB_VERSION_1_3_0) {
            String sqlCardContactId = "alter table jalridex_card add contactId char(255) default ''";
            db.execSQL(sqlCardContactId);
        }
        if(oldVersion < DB_VERSION_1_4_0) {
            String sqlGroupNameIndex = "alter table jalridex_group add groupNameIndex varchar default ''";
            db.execSQL(sqlGroupNameIndex);
        }
        if(oldVersion < DB_VERSION_1_5_0) {
            String sqlTemplateCol = "alter table jalridex_card add templateId char(64) default ''";
            db.execSQL(sqlTemplateCol);
            String sqlImageCol = "alter table jalridex_image add retry integer default 0";
            db.execSQL(sqlImageCol);
        }
        // The template table first appears at this step. IF NOT EXISTS turns the statement into a
        // no-op where the table is already present.
        if(oldVersion < DB_VERSION_1_5_1) {
            String jalridexTemplateSql = "create table IF NOT EXISTS  jalridex_template(" +
                    "templateId  char(64) not null," +
                    "userId  char(64),"+
                    "cover  char(255) default ''," +
                    "createTime     integer  default 0,"+
                    "updateTime     integer not null default 0,"+
                    "minSupportVersionCode   integer not null default "+DB_VERSION_1_5_0+","+
                    "designType   integer  default 1,"+
                    "width   integer  default 1,"+
                    "height   integer  default 1,"+
                    "theme   integer  default 0,"+
                    "template text default ''," +
                    "primary key (templateId)" +
                    ");";
            db.execSQL(jalridexTemplateSql);
        }
        // deleteTime and deleteline get the same defaults as in onCreate, 0 and '#', so migrated
        // rows read like newly created ones.
        if(oldVersion < DB_VERSION_1_6_0) {
            String deleteTimeCol = "alter table jalridex_card add deleteTime  integer default 0";
            db.execSQL(deleteTimeCol);
            String deletelineCol = "alter table jalridex_card add deleteline  char(255)  default '#'";
            db.execSQL(deletelineCol);
        }
        // Each statement here runs in its own try, so one column that already exists fails alone
        // while the rest are still added.
        if(oldVersion < DB_VERSION_1_8_0) {
            String[] sqlNewCols = {
                    "alter table jalridex_card add picUrl TEXT  default ''",
                    "alter table jalridex_card add backPicUrl TEXT  default ''",
                    "alter table jalridex_card add star integer default 0",
                    "alter table jalridex_card add starTimeStamp text",
                    "alter table jalridex_image add imageType integer default 0"};
            for (String sqlNewCol : sqlNewCols) {
                try {
                    db.execSQL(sqlNewCol);
                } catch (SQLException e) {
                    // the column is there already
                    e.printStackTrace();
                }
            }
        }
    }
}
