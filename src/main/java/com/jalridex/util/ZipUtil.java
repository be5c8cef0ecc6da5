/*
 * Builds zip archives from a list of files with zip4j, optionally with AES-256 encryption, and
 * extracts a whole archive using a password. Both methods pass ZipException on to the caller.
 */
package com.jalridex.util;

import android.text.TextUtils;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtil {

  /**
     * @param zipFile  压缩文件
     * @param resFiles 源文件
     * @param password 解压时所需的密码，如果为null或空字符串
     *                 则无密码;如果不为空，则使用AES-256加密
     */
  public static void zip(File zipFile, List<File> resFiles, String password) throws ZipException {
    ZipParameters parameters = new ZipParameters();
    ZipFile zip;

    // A null or empty password gives an unencrypted archive with default parameters.
    if (TextUtils.isEmpty(password)) {
      zip = new ZipFile(zipFile.getAbsoluteFile());
    } else {
      parameters.setEncryptFiles(true); //加密
      parameters.setEncryptionMethod(EncryptionMethod.AES); //设置加密方法
      parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);   //设置AES密钥强度
      zip = new ZipFile(zipFile.getAbsoluteFile(), password.toCharArray());
    }
    // One parameters object applies to every file in the list, so either all entries are encrypted
    // or none are.
    zip.addFiles(resFiles, parameters);
  }

  public static void unzip(String zipFilePath, String dstPath, String password) throws ZipException {
    // The password is passed as a char array to open the archive; extractAll writes every entry
    // under dstPath.
    ZipFile zipFile = new ZipFile(zipFilePath, password.toCharArray()); //使用密码解压
    zipFile.extractAll(dstPath);//解压
  }
}
