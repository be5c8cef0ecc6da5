/*
 * Merges duplicate business-card records of one user in the local SQLite database, called from
 * JavaScript through two uni-app methods. mergeAll asks Card for groups of matching cards and runs
 * handleSameCard on each group, while mergeOne runs it once for the name and mobile in the
 * request. Both do their work on a new thread and report through the callback. handleSameCard
 * loads the matching cards in a transaction, folds every later card into the first with mergeCard,
 * then writes the first card back and deletes the rest. mergeCard applies the per-field rules in
 * mergeConfig, and one conflicting field abandons the whole group.
 */
package com.jalridex.card;

import static com.jalridex.card.CardModule.MergeConfig.JSON_KV;
import static com.jalridex.card.CardModule.MergeConfig.STRING_IF_NOT_NULL;
import static com.jalridex.card.CardModule.MergeConfig.STRING_LIST;
import static com.jalridex.card.CardModule.MergeConfig.ofStringListExclude;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalridex.db.Card;
import com.jalridex.db.DBHelper;
import com.jalridex.util.CommonUtil;
import com.jalridex.util.Pinyin;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * uni-app module extension for merging duplicate cards.
 *
 */
public class CardModule extends UniModule {
  private static final String TAG = "CardModule";

  /**
   * One Pinyin instance shared by every handleSameCard call and passed to Card.resolveCard when a
   * merged card is finalised.
   */
  private final Pinyin pinyin = new Pinyin();
  /**
   * Rule name that mergeAll passes to Card.querySameCardGroup.
   */
  public static final String MERGE_RULE_NAME = "MERGE_RULE_NAME";
  public static final String MERGE_RULE_NAME_EN = "MERGE_RULE_NAME_EN";

  /**
   * Field rules, filled once by the constructor and walked in order by mergeCard; a card field not
   * named in this list keeps the value the base card already has.
   */
  private final List<MergeConfig> mergeConfig = new ArrayList<>();

  /**
   * Set up the merge configuration.
   */
  public CardModule() {
    // Image and split-name fields set ignoreConflict, so when both cards hold different non-empty
    // values the merging card's value wins instead of stopping the merge.
    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "picUrl", true));
    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "backPicUrl", true));

    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "firstName", true));
    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "firstNameEn", true));
    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "middleNameEn", true));
    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "lastName", true));
    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "lastNameEn", true));

    // name, nameEn, city and remark have no ignoreConflict, so two different non-empty values here
    // make mergeCard fail and the group stays unmerged.
    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "name"));
    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "nameEn"));
    // List fields are split on "@@@", unioned without duplicates and passed back to
    // CommonUtil.joinString with the same divider.
    mergeConfig.add(new MergeConfig(STRING_LIST, "school", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "company", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "department", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "industry", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "address", "@@@"));

    // Phone fields hold JSON arrays of objects keyed by "v"; mergeJsonKV appends only entries
    // whose "v" is new.
    mergeConfig.add(new MergeConfig(JSON_KV, "mobile"));
    mergeConfig.add(new MergeConfig(JSON_KV, "phoneFax"));
    mergeConfig.add(new MergeConfig(JSON_KV, "phoneCompany"));
    mergeConfig.add(new MergeConfig(JSON_KV, "phoneHome"));

    mergeConfig.add(new MergeConfig(STRING_LIST, "title", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "titleEn", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "email", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "website", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "weibo", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "im", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "postcode", "@@@"));

    mergeConfig.add(new MergeConfig(STRING_LIST, "phoneIphone", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "phoneOther", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "emailWork", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "emailPrivate", "@@@"));

    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "city"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "weixin", "@@@"));
    mergeConfig.add(new MergeConfig(STRING_LIST, "qq", "@@@"));

    mergeConfig.add(new MergeConfig(STRING_IF_NOT_NULL, "remark"));

    // groupId and groupName use "," with the placeholder value given here, which is dropped when a
    // real value is also present and filled in when both cards have none.
    mergeConfig.add(ofStringListExclude("groupId", "1"));
    mergeConfig.add(ofStringListExclude("groupName", "未分组"));
  }

  /**
   * Merge all card of one user.
   *
   * @param jsonObject user id of the card owner and the cards need not be
   *                   merged
   * @param callback   Callback of processing information
   */
  @UniJSMethod
  public void mergeAll(JSONObject jsonObject, UniJSCallback callback) {
    Log.d(TAG, "mergeAll");
    String userId = jsonObject.getString("userId");
    JSONArray excludeMergeIdList = jsonObject.getJSONArray("excludeMergeIdList");
    DBHelper dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
    // The work runs on a fresh thread so the JS call returns at once; every callback below is made
    // from this thread.
    new Thread(() -> {
      try {
        // Groups are queried by name; each group object, with the request's excludeMergeIdList,
        // is then passed to handleSameCard as its sameCard argument.
        JSONArray sameCardGroup = Card.querySameCardGroup(
          dbHelper.getReadableDatabase(), userId, 0, MERGE_RULE_NAME, excludeMergeIdList);
        Log.d(TAG, "same card groups: " + sameCardGroup.size());

        int failTotal = 0;
        int successTotal = 0;
        int afterMergeAmount = 0;
        for (int i = 0; i < sameCardGroup.size(); i ++) {
          JSONObject cards = sameCardGroup.getJSONObject(i);
          cards.put("excludeMergeIdList", excludeMergeIdList);
          // dCount is read from the group before merging, so successTotal and failTotal add up
          // card counts while afterMergeAmount counts groups.
          int dCount = cards.getIntValue("dCount");
          boolean success = false;
          // An exception inside one group only marks that group as failed; the loop goes on with
          // the next group.
          try {
            success = handleSameCard(dbHelper, userId, cards);
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (success) {
            afterMergeAmount ++;
            successTotal += dCount;
          } else {
            failTotal += dCount;
          }
          JSONObject res = new JSONObject();
          res.put("code", 1);
          res.put("msg", "processing");
          res.put("total", sameCardGroup.size());
          // done is the zero-based index of the group just handled, so with 3 groups the progress
          // events report 0, 1 and 2 against total 3; invokeAndKeepAlive keeps the callback usable
          // for the final invoke.
          res.put("done", i);
          callback.invokeAndKeepAlive(res);
        }
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("msg", "success");
        res.put("successCount", successTotal);
        res.put("afterMergeCount", afterMergeAmount);
        res.put("failCount", failTotal);
        callback.invoke(res);
      } catch (Exception e) {
        e.printStackTrace();
        JSONObject res = new JSONObject();
        res.put("code", -1);
        res.put("msg", e.toString());
        res.put("successCount", 0);
        res.put("failCount", 0);
        callback.invoke(res);
      }
    }).start();
  }

  /**
   * Merge the same cards of one user. If merge successful, they will be merged into one.
   * Insert the new card and delete the old cards.
   *
   * @param jsonObject user id of the card owner, name and mobile of the cards to merge
   *                   and the cards need not be merged
   * @param callback   Callback of processing information
   */
  @UniJSMethod
  public void mergeOne(JSONObject jsonObject, UniJSCallback callback) {
    Log.d(TAG, "mergeOne");
    String userId = jsonObject.getString("userId");
    DBHelper dbHelper = DBHelper.getInstance(mUniSDKInstance.getContext());
    new Thread(() -> {
      try {
        // The whole request is used as the group, so it must carry name and mobile and may carry
        // excludeMergeIdList.
        boolean success = handleSameCard(dbHelper, userId, jsonObject);
        if (success) {
          JSONObject res = new JSONObject();
          res.put("code", 0);
          res.put("msg", "success");
          callback.invoke(res);
        } else {
          // A false result, from fewer than two matching cards or a field conflict, is turned into
          // an exception so it shares the code -1 reply below.
          throw new Exception("自动合并失败");
        }
      } catch (Exception e) {
        e.printStackTrace();
        JSONObject res = new JSONObject();
        res.put("code", -1);
        res.put("msg", e.toString());
        callback.invoke(res);
      }
    }).start();
  }

  /**
   * Handles one group inside a single transaction on the writable database, so the insert and the
   * deletes commit together or not at all. Returns true only when at least two cards matched and
   * every one merged into the first without conflict.
   */
  private boolean handleSameCard(DBHelper dbHelper, String userId, JSONObject sameCard) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String name = sameCard.getString("name");
    String mobile = sameCard.getString("mobile");
    JSONArray excludeMergeIdList = sameCard.getJSONArray("excludeMergeIdList");
    db.beginTransaction();
    try {
      JSONArray cards = Card.querySameCard(db, userId, name, mobile, excludeMergeIdList);
      Log.d(TAG, "---pending handle same cards: " + cards.size());
      // With fewer than two cards there is nothing to merge; returning without
      // setTransactionSuccessful lets endTransaction roll back, though only a query ran.
      if (cards.size() < 2) {
        return false;
      }

      // The first card the query returns is the base every other card is folded into; the loop
      // stops at the first conflict.
      JSONObject baseCard = cards.getJSONObject(0);
      boolean mergeSuccess = true;
      for (int i = 1; i < cards.size(); i++) {
        mergeSuccess = mergeCard(cards.getJSONObject(i), baseCard);
        if (!mergeSuccess) {
          break;
        }
      }

      if (mergeSuccess) {
        Log.d(TAG, "merge success, pending insert");
        // resolveCard gets the owner, the current time in two forms and the shared Pinyin before
        // the card is stored with insertOrReplace.
        Card.resolveCard(baseCard, userId, System.currentTimeMillis(), new Date(), pinyin);
        Card.insertOrReplace(db, baseCard);

        // Cards from index 1 on are deleted by cardId; the base card is not in this list because
        // it was written back above.
        List<String> needDeleteCardIds = new ArrayList<>();
        for (int i = 1; i < cards.size(); i++) {
          JSONObject card = cards.getJSONObject(i);
          needDeleteCardIds.add(card.getString("cardId"));
        }
        Log.d(TAG, "insert success, pending delete");
        Card.deleteByIds(db, needDeleteCardIds);
        Log.d(TAG, "delete success, size: " + needDeleteCardIds.size());
        db.setTransactionSuccessful();
        return true;
      } else {
        Log.d(TAG, "merge fail");
        // On a conflict no write has been issued, so committing stores nothing; earlier successful
        // merges changed only the in-memory baseCard.
        db.setTransactionSuccessful();
        return false;
      }
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Merges one card into baseCard field by field. Each rule writes into the scratch mergedCard,
   * and baseCard changes only after every rule passed, so a conflict leaves baseCard as it was.
   * Only STRING_IF_NOT_NULL rules can fail. On success every configured field in baseCard is
   * overwritten, including with empty results.
   */
  private boolean mergeCard(JSONObject mergingCard, JSONObject baseCard) {
    JSONObject mergedCard = new JSONObject();
    for (MergeConfig mc : mergeConfig) {
      boolean success = true;
      switch (mc.mergeMethod) {
        case JSON_KV:
          mergeJsonKV(mc, mergingCard, baseCard, mergedCard);
          break;
        case STRING_LIST:
          mergeStringList(mc, mergingCard, baseCard, mergedCard);
          break;
        case STRING_IF_NOT_NULL:
          success = mergeStringIfNotNull(mc, mergingCard, baseCard, mergedCard);
          break;
        default:
          break;
      }
      if (!success) {
        Log.d(TAG, "conflict: " + mc.name);
        if (Objects.equals(mc.mergeMethod, STRING_IF_NOT_NULL) || Objects.equals(mc.mergeMethod, STRING_LIST)) {
          Log.w(TAG, "value " + mergingCard.getString(mc.name) + " conflict with " + baseCard.getString(mc.name));
        }
        return false;
      }
    }

    for (MergeConfig mc : mergeConfig) {
      baseCard.put(mc.name, mergedCard.get(mc.name));
    }
    return true;
  }

  /**
   * Trims both values and treats null as empty. An empty base takes the other value or "", an
   * empty other keeps the base, and two non-empty values pass only if equal or ignoreConflict is
   * set, keeping the merging card's value. Example: name "Li Lei" against " Li Lei " trims to
   * equal and passes; against "Han Mei" it fails.
   */
  private boolean mergeStringIfNotNull(MergeConfig mc, JSONObject mergingCard, JSONObject baseCard, JSONObject mergedCard) {
    String key = mc.name;
    String otherInfo = mergingCard.getString(key);
    String baseInfo = baseCard.getString(key);
    otherInfo = formatMergeString(otherInfo);
    baseInfo = formatMergeString(baseInfo);
    if (TextUtils.isEmpty(baseInfo)) {
      // baseInfo is empty
      if (!TextUtils.isEmpty(otherInfo)) {
        // otherInfo is not empty
        mergedCard.put(key, otherInfo);
      } else {
        mergedCard.put(key, "");
      }
      return true;
    } else if (!TextUtils.isEmpty(otherInfo)){
      // baseInfo is not empty and otherInfo is not empty
      boolean equal = mc.ignoreConflict || Objects.equals(baseInfo, otherInfo);
      if (equal) {
        mergedCard.put(key, otherInfo);
      }
      return equal;
    } else {
      // otherInfo is empty and baseInfo is not empty
      mergedCard.put(key, baseInfo);
      return true;
    }
  }

  private String formatMergeString(String info) {
    return TextUtils.isEmpty(info) ? "" : info.trim();
  }

  /**
   * Splits both values on the divider (String.split reads it as a regex) into a LinkedHashSet,
   * merging card first, so duplicates collapse and first-seen order is kept. With an exclude
   * value, an empty set becomes that value alone and a set of two or more drops it; a lone
   * placeholder stays. Example: groupId "1" and "7" gives {"1","7"}, then "7".
   */
  private void mergeStringList(MergeConfig mc, JSONObject mergingCard, JSONObject baseCard, JSONObject mergedCard) {
    String key = mc.name;
    String divider = mc.divider;
    String otherInfo = mergingCard.getString(key);
    String baseInfo = baseCard.getString(key);
    Set<String> all = new LinkedHashSet<>();
    if (!TextUtils.isEmpty(otherInfo)) {
      all.addAll(Arrays.asList(otherInfo.split(divider)));
    }
    if (!TextUtils.isEmpty(baseInfo)) {
      all.addAll(Arrays.asList(baseInfo.split(divider)));
    }
    if (!TextUtils.isEmpty(mc.exclude)) {
      if (all.isEmpty()) {
        all.add(mc.exclude);
      } else if (all.size() > 1) {
        all.remove(mc.exclude);
      }
    }
    String[] merged = all.toArray(new String[0]);
    mergedCard.put(key, CommonUtil.joinString(merged, divider));
  }

  /**
   * Each value is a JSON array of objects compared by their "v" string. The base array keeps its
   * entries and order; merging-card entries are appended when "v" is non-empty and matches no base
   * entry. New entries are checked only against the base array, so two equal ones from the merging
   * card are both appended. Example: base [{"v":"a"}] and other [{"v":"a"},{"v":"b"}] give
   * [{"v":"a"},{"v":"b"}].
   */
  private void mergeJsonKV(MergeConfig mc, JSONObject mergingCard, JSONObject baseCard, JSONObject mergedCard) {
    String key = mc.name;
    String otherInfo = mergingCard.getString(key);
    String baseInfo = baseCard.getString(key);
    JSONArray otherArr = JSONArray.parseArray(otherInfo);
    JSONArray baseArr = JSONArray.parseArray(baseInfo);
    // A missing value parses to null and is treated as an empty array.
    if (otherArr == null) {
      otherArr = new JSONArray();
    }
    if (baseArr == null) {
      baseArr = new JSONArray();
    }
    List<JSONObject> needAddOrdered = new ArrayList<>();
    for (int i = 0; i < otherArr.size(); i ++) {
      JSONObject obj = otherArr.getJSONObject(i);
      String v = obj.getString("v");
      if (!TextUtils.isEmpty(v)) {
        boolean needAdd = true;
        for (int j = 0; j < baseArr.size(); j ++) {
          JSONObject toCompare = baseArr.getJSONObject(j);
          if (Objects.equals(v, toCompare.getString("v"))) {
            needAdd = false;
            break;
          }
        }
        if (needAdd) {
          needAddOrdered.add(obj);
        }
      }
    }

    baseArr.addAll(needAddOrdered);
    mergedCard.put(key, baseArr.toJSONString());
  }

  /**
   * Merge config
   */
  static class MergeConfig {
    /**
     * These three strings select the branch in mergeCard's switch.
     */
    public static final String STRING_IF_NOT_NULL = "mergeStringIfNotNull";
    public static final String STRING_LIST = "mergeStringList";
    public static final String JSON_KV = "mergeJsonKV";
    /**
     * name is the card field key; divider and exclude apply to STRING_LIST rules, ignoreConflict
     * to STRING_IF_NOT_NULL rules.
     */
    public String name;
    public String mergeMethod;
    public String divider;
    public String exclude;
    public boolean ignoreConflict;

    public MergeConfig(String mergeMethod, String name) {
      this.mergeMethod = mergeMethod;
      this.name = name;
    }

    public MergeConfig(String mergeMethod, String name, boolean ignoreConflict) {
      this.mergeMethod = mergeMethod;
      this.name = name;
      this.ignoreConflict = ignoreConflict;
    }

    /**
     * Used for STRING_LIST rules; exclude stays null here, so no placeholder is added or dropped.
     */
    public MergeConfig(String mergeMethod, String name, String divider) {
      this.mergeMethod = mergeMethod;
      this.name = name;
      this.divider = divider;
    }

    /**
     * Builds a comma-separated STRING_LIST rule with a placeholder value that mergeStringList adds
     * or removes.
     */
    public static MergeConfig ofStringListExclude(String name, String exclude) {
      MergeConfig mc = new MergeConfig(STRING_LIST, name, ",");
      mc.exclude = exclude;
      return mc;
    }
  }
}
