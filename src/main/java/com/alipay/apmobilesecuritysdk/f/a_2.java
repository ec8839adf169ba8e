/*
 * Stores and reads string values under a tag, encrypted with AppConfig.encrypt and decrypted with
 * AppConfig.decrypt using AppConfig.key(), in either a named SharedPreferences file or a JSON
 * object kept in a file. The readers return null when an argument is missing, when nothing usable
 * is stored, or when anything throws. The writers return quietly on bad arguments or errors. The
 * two file-based methods are static synchronized, so they share the class lock and never run at
 * the same time.
 */
package com.alipay.apmobilesecuritysdk.f;

import files.FileStore;

import config.AppConfig;

import util.MathUtils;

import text.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a_2 {


    /**
     * 从 SharedPreferences 读取
     */
    public static String a(Context context, String preference, String sTag) {
        // Starts as null and is only replaced by a successful decryption, so every early return
        // and every caught error yields null.
        String sRetDecrypted = null;
        try {
            if (null == context || StringUtils.isEmpty(preference) || StringUtils.isEmpty(sTag)) {
                return sRetDecrypted;
            }

            SharedPreferences sRetPreferences = context.getSharedPreferences(preference,
                                                                             Context.MODE_PRIVATE);

            // 获取加密串
            String sRetEncrypted = sRetPreferences.getString(sTag, "");
            // A missing key returns the "" default, so an absent tag and an empty stored value
            // both give null without calling decrypt.
            if (StringUtils.isEmpty(sRetEncrypted)) {
                return sRetDecrypted;
            }

            // 解密字符串
            sRetDecrypted = AppConfig.decrypt(AppConfig.key(), sRetEncrypted);

        } catch (Throwable throwable) {
        }

        // Errors from decrypt are swallowed, so a caller cannot tell a missing value from one that
        // failed to decrypt.
        return sRetDecrypted;
    }

    /**
     * 读取文件中的字段。操作时进行互斥
     */
    public synchronized static String a(String fileName, String sTag) {
        // Same null-by-default pattern as the SharedPreferences reader.
        String sRetDecrypted = null;
        try {
            if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(sTag)) {
                return sRetDecrypted;
            }

            // 从文件中读取JSON串
            String sRetString = FileStore.read(fileName);
            if (StringUtils.isEmpty(sRetString)) {
                return sRetDecrypted;
            }

            // 获取加密串
            JSONObject jsonObject = new JSONObject(sRetString);
            // getString throws JSONException when the tag is absent; the catch below turns that
            // into a null result.
            String sRetEncrypted = jsonObject.getString(sTag);
            if (StringUtils.isEmpty(sRetEncrypted)) {
                return sRetDecrypted;
            }

            // 解密字符串
            sRetDecrypted = AppConfig.decrypt(AppConfig.key(), sRetEncrypted);

        } catch (Throwable throwable) {
        }

        return sRetDecrypted;
    }

    /**
     * 写入到 SharedPreferences
     */
    public static void a(Context context, String preference, String sTag, String value) {
        // Only the location arguments are checked; value goes to encrypt as given.
        if (StringUtils.isEmpty(preference) || StringUtils.isEmpty(sTag) || null == context) {
            return;
        }

        try {
            // 加密字符串
            String sDataEncrypted = AppConfig.encrypt(AppConfig.key(), value);

            // 生成键值对
            Map<String, String > shouldSavedKV = new HashMap<>();
            // The map holds exactly one entry, the encrypted value under sTag.
            shouldSavedKV.put(sTag, sDataEncrypted);

            // 存储
            MathUtils.saveMap(context, preference, shouldSavedKV);
        } catch (Throwable throwable) {
        }
    }

    /**
     * 操作时进行互斥
     */
    public synchronized static void a(String fileName, String sTag, String value) {
        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(sTag)) {
            return;
        }

        try {
            // 读取文件
            String sRetString = FileStore.read(fileName);

            // 解析文件
            JSONObject jsonObject = new JSONObject();
            // Content that exists but is not valid JSON is replaced by an empty object, so the new
            // tag can still be set instead of the write failing.
            if (StringUtils.isNotEmpty(sRetString)) {
                try {
                    jsonObject = new JSONObject(sRetString);
                } catch (Exception ignored) {
                    jsonObject = new JSONObject();
                }
            }

            // 加密字符串
            String sDataEncrypted = AppConfig.encrypt(AppConfig.key(), value);

            // 存储对象
            jsonObject.put(sTag, sDataEncrypted);

            // JSON 转换为内容
            sRetString = jsonObject.toString();

            FileStore.write(fileName, sRetString);
        } catch (Throwable throwable) {
        }
    }
}
