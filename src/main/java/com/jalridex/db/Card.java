package com.jalridex.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.util.CommonUtil;
import com.jalridex.util.Pinyin;

import java.util.Date;
import java.util.List;

public class Card {
    public static void resolveCard(JSONObject card, String userId, long curTimestamp, Date now, Pinyin pinyin) {
        card.put("userId", userId);
        if(!card.containsKey("createTime")) {
            card.put("createTime", curTimestamp);
        } else {
            Object createTimeObj = card.get("createTime");
            if(createTimeObj instanceof String) {
                String createTimeStr = (String)createTimeObj;
                if (CommonUtil.isNumeric(createTimeStr)) {
                    try {
                        card.put("createTime", Long.valueOf(createTimeStr));
                    } catch (Exception e) {
                        Log.e("ExportModule", "invalid createTime = " + createTimeStr + ", cardId = " + card.getString("cardId"));
                        Log.e("ExportModule", "invalid createTime, where card.name = " + card.getString("name"));
                        card.put("createTime", curTimestamp);
                    }
                } else {
                    Log.e("ExportModule", "invalid createTime = " + createTimeStr + ", cardId = " + card.getString("cardId"));
                    Log.e("ExportModule", "invalid createTime, where card.name = " + card.getString("name"));
                    card.put("createTime", curTimestamp);
                }
            } else if(!(createTimeObj instanceof Long)) {
                Log.e("ExportModule", "invalid createTime = " + createTimeObj + ", cardId = " + card.getString("cardId"));
                Log.e("ExportModule", "invalid createTime, where card.name = " + card.getString("name"));
                card.put("createTime", curTimestamp);
            }
        }
        if(!card.containsKey("updateTime")) {
            card.put("updateTime", card.getLongValue("createTime"));
        }
        String name = card.getString("name");
        String mobile = card.getString("mobile");
        if(TextUtils.isEmpty(name)) {
            name = card.getString("nameEn");
        }
        String nameIndex = pinyin.getPinyinNotStickToLowerCase(name);
        String companyIndex = pinyin.getPinyinNotStickToLowerCase(card.getString("company"));
        card.put("nameIndex", nameIndex.toUpperCase());
        card.put("letter", pinyin.getFirstLetter(nameIndex));
        card.put("companyIndex", companyIndex.toUpperCase());
        card.put("companyLetter", pinyin.getFirstLetter(companyIndex));
        card.put("dateline", CommonUtil.formatDate(new Date(card.getLongValue("createTime"))));
        String characteristics = "";
        if(!(TextUtils.isEmpty(name) && TextUtils.isEmpty(mobile))) {
            if(!TextUtils.isEmpty(name)) {
                characteristics += name;
            }
            if(!TextUtils.isEmpty(mobile)) {
                characteristics += mobile;
            }
            card.put("characteristics", CommonUtil.getMD5(characteristics));
        } else {
            card.put("characteristics", "");
        }
    }

    // doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static String jsonToInsertSQL(JSONObject json) {
        StringBuilder sql = new StringBuilder("insert or replace into jalridex_card(");
        StringBuilder fields = new StringBuilder("");
        StringBuilder values = new StringBuilder("");
        boolean first = true;
        for(String key : json.keySet()) {
            if(!first) {
                fields.append(",");
                values.append(",");
            }
            fields.append("'").append(escapeSql(key)).append("'");
            Object value = json.get(key);
            if(value instanceof String) {
                String ignoreNulStr = ((String) value).replaceAll("'", "''");
                ignoreNulStr = ignoreNulStr.replaceAll("\u0000", "");
                ignoreNulStr = ignoreNulStr.replaceAll("\\u0000", "");
                values.append("'").append(ignoreNulStr).append("'");
            } else if(value instanceof Number){
                values.append(value);
            } else if(value instanceof Boolean){
                values.append(value);
            } else if(value == null) {
                values.append("null");
            }
            first = false;
        }
        sql.append(fields).append(") values(").append(values).append(")");
        return sql.toString();
    }

    public static void insertOrReplace(SQLiteDatabase db, JSONObject json) {
        db.execSQL(jsonToInsertSQL(json));
    }

    public static int queryAllCardCount(SQLiteDatabase db, String userId) {
        String sql = "select count(*) as totalSize from jalridex_card where  userId = '" + escapeSql(userId) + "' and sync & 4 <> 4 and cardType = 0 and resultType <> 4";
        JSONArray cardList = DBModule.query(db, sql);
        if(cardList.size() == 0) {
            return 0;
        }
        JSONObject cardObj = cardList.getJSONObject(0);
        if(cardObj == null) {
            return 0;
        }
        return cardObj.getIntValue("totalSize");
    }

    public static JSONArray querySameCardGroup(SQLiteDatabase db, String userId, int sameCardNum, String mergeRule, JSONArray excludePreviousQueried) {

        String group;
        String where;
        if(mergeRule.equals("MERGE_RULE_NAME_EN")) {
            group = " group by nameEn, mobile";
            where = " and ( nameEn is not null and trim(nameEn) != '' and mobile is not null and trim(mobile) != '')";
        } else {
            group = " group by name, mobile";
            where = " and ( name is not null and trim(name) <> '' and mobile is not null and trim(mobile) <> '')";
        }
        StringBuilder excludeWhere = new StringBuilder("");
        if(excludePreviousQueried != null && excludePreviousQueried.size() > 0) {
            excludeWhere.append(" and cardId not in (");
            boolean first = true;
            for(int i = 0; i < excludePreviousQueried.size(); ++i) {
                if(!first) {
                    excludeWhere.append(",");
                }
                excludeWhere.append("'").append(escapeSql(excludePreviousQueried.getString(i))).append("'");
                first = false;
            }
            excludeWhere.append(")");
        }
        String sql = "select name, nameEn, mobile, count(*) as dCount from jalridex_card"
                + " where  userId = '" + escapeSql(userId) + "' and sync & 4 <> 4 and cardType = 0"
                + where + excludeWhere + group + " having count(*) > 1";
        return DBModule.query(db, sql);
    }

    public static JSONArray querySameCard(SQLiteDatabase db, String userId, String name, String mobile, JSONArray excludePreviousQueried) {
        StringBuilder sql = new StringBuilder("select * from jalridex_card where userId = '" + escapeSql(userId) + "'" +
                " and sync & 4 <> 4 and cardType = 0" +
                " and name = '" + escapeSql(name) + "' and mobile = '" + escapeSql(mobile) + "'");
        if(excludePreviousQueried != null && excludePreviousQueried.size() > 0) {
            sql.append(" and cardId not in (");
            boolean first = true;
            for(int i = 0; i < excludePreviousQueried.size(); ++i) {
                if(!first) {
                    sql.append(",");
                }
                sql.append("'").append(escapeSql(excludePreviousQueried.getString(i))).append("'");
                first = false;
            }
            sql.append(")");
        }
        return DBModule.query(db, sql.toString());
    }

    public static void deleteByIds(SQLiteDatabase db, List<String> cardIds) {
        StringBuilder sql = new StringBuilder("delete from jalridex_card where cardId in (");
        boolean first = true;
        for(String cardId : cardIds) {
            if(!TextUtils.isEmpty(cardId)) {
                if(!first) {
                    sql.append(",");
                }
                sql.append("'").append(escapeSql(cardId)).append("'");
                first = false;
            }
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }
}
