/*
 * Converts Chinese text to toneless lowercase pinyin with pinyin4j and derives a single uppercase
 * index letter from a string. Conversion of one char is the base step: both string methods call
 * getPinyin(char) for each character and join the results with a space. getPinyinNotStick differs
 * by keeping runs of Latin-1 characters together, and getPinyinNotStickToLowerCase wraps it with
 * trimming, lowercasing and a "#" fallback. The output format is configured once in the
 * constructor and shared by every call.
 */
package com.jalridex.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字字符串转拼音及获取首字母
 */
public class Pinyin {
  /**
   * Set up in the constructor as lowercase, no tone marks and ü written as v, so 女 becomes "nv".
   */
  private final HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
  private static final String PINYIN_SEPARATOR = " ";

  //构造方法
  public Pinyin() {
    defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
    defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
  }

  /*汉字转换成拼音*/
  public String getPinyin(final char ch) {
    String[] pinyin = null;
    String currentPinyin = null;

    if (ch < 0) {
      return null;
    }

    // Only chars in 0x4E00–0x9FBB are looked up; for a character with several readings only the
    // first one returned is kept.
    if (ch <= 0x9fbb && ch >= 0x4e00) {
      try {
        pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, defaultFormat);
        if (pinyin != null && pinyin.length > 0) {
          currentPinyin = pinyin[0];
        }
      } catch (BadHanyuPinyinOutputFormatCombination e) {
        e.printStackTrace();
      }
    }

    //如果没有拼音则返回原有的英文
    return !(currentPinyin == null) ? currentPinyin : ch + "";
  }

  /*字符串的首字母*/
  public String getFirstLetter(String str) {
    if (TextUtils.isEmpty(str) || str.equals("#") || str.equals("")) {
      return "#";
    } else {
      // The first char is uppercased and kept only if it is A–Z; "apple" gives "A", while "中" or
      // "1x" gives "#".
      char firstLetter = str.toUpperCase().charAt(0);
      if (firstLetter < 'A' || firstLetter > 'Z') {
        return "#";
      } else {
        return firstLetter + "";
      }
    }
  }

  /*汉字转换成拼音*/
  public String getPinyin(String str) {
    if (TextUtils.isEmpty(str))
      return "";
    char[] chars = str.toCharArray();
    StringBuilder builder = new StringBuilder();

    // Every character yields a word, so all of them are space-separated: "ab中" gives "a b zhong".
    for (char aChar : chars) {
      String word = getPinyin(aChar);
      if (!TextUtils.isEmpty(word)) {
        if (builder.length() > 0) {
          builder.append(PINYIN_SEPARATOR);
        }
        builder.append(word);
      }
    }

    return builder.length() > 0 ? builder.toString() : "";
  }

  /**
   * 获取汉子串拼音，英文字符不变，所有字母都转成小写
   *
   * @param chinese 汉子串
   * @return 汉语拼音
   */
  public String getPinyinNotStickToLowerCase(String chinese) {
    // A null or empty input reaches here as "", which the check below turns into "#".
    String pinyinStr = getPinyinNotStick(chinese);
    pinyinStr = pinyinStr.trim().toLowerCase();
    if (TextUtils.isEmpty(pinyinStr)) {
      pinyinStr = "#";
    }
    return pinyinStr;
  }

  /*汉字转换成拼音（英文不粘连）*/
  public String getPinyinNotStick(String str) {
    if (TextUtils.isEmpty(str))
      return "";

    str = str.trim();
    char[] chars = str.toCharArray();
    StringBuilder builder = new StringBuilder();
    boolean isLastPinyin = false;

    for (char aChar : chars) {
      // Chars 0–255 are appended directly, with a space only after a pinyin word, so "ab中文c"
      // traces to "ab zhong wen c".
      if ((aChar >= 0) && (aChar <= 255)) { //  非汉字
        if (isLastPinyin && builder.length() > 0) {
          builder.append(PINYIN_SEPARATOR);
        }
        builder.append(aChar);
        isLastPinyin = false;
      } else {
        // Chars above 255 outside the lookup range come back as themselves, are space-separated
        // and are treated like pinyin for the next Latin-1 char.
        String word = getPinyin(aChar);
        if (!TextUtils.isEmpty(word)) {
          if (builder.length() > 0) {
            builder.append(PINYIN_SEPARATOR);
          }
          builder.append(word);
          isLastPinyin = true;
        }
      }
    }

    return builder.length() > 0 ? builder.toString() : "";
  }
}
