/*
 * Builds request signatures for SMS calls. Each calc method joins the account id, a hashed
 * password, a random number, a timestamp and call-specific fields into a query-style string, then
 * returns its SHA-256 hex digest.
 */
package com.galsarex.message.utils;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class WwtlUtils {

    private static final String ENCRYPT_KEY = "SMmsEncryptKey";

    public static long getRandom(){
        Random random = new SecureRandom();
        // nextInt(900000) yields 0 to 899999, so adding 100000 always gives a six-digit value from
        // 100000 to 999999.
        return random.nextInt(900000)+100000;
    }

    public static long getCurrentTime(){
        // Returns seconds since the epoch, not milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    public static String calcSendSmsSign(String accountId, String mobile, String password, long random, long timestamp) {
        // Field order is part of the signed string, so reordering changes the digest. The password
        // appears here as the uppercase output of md5.
        String builder = "AccountId=" +
                accountId +
                "&PhoneNos=" +
                mobile +
                "&Password=" +
                md5(password) +
                "&Random=" +
                random +
                "&Timestamp=" +
                timestamp;
        return sha256(builder);
    }

    public static String calcSendTemplateSmsSign(String accountId, String mobile, String password, String tempCode, long random, long timestamp) {
        String builder = "AccountId=" +
                accountId +
                "&PhoneNos=" +
                mobile +
                "&Password=" +
                md5(password) +
                "&Random=" +
                random +
                "&TempCode=" +
                tempCode +
                "&Timestamp=" +
                timestamp;
        return sha256(builder);
    }

    public static String calcQuerySmsTemplateSign(String accountId, String password, String templateCode, long random, long timestamp) {
        // Unlike the template send signature, TempCode comes before Random here.
        String builder = "AccountId=" +
                accountId +
                "&Password=" +
                md5(password) +
                "&TempCode=" +
                templateCode +
                "&Random=" +
                random +
                "&Timestamp=" +
                timestamp;
        return sha256(builder);
    }

    public static String calcAddSmsTemplateSign(String accountId, String password, long random, long timestamp) {
        // The add-template signature has no phone or template fields.
        String builder = "AccountId=" +
                accountId +
                "&Password=" +
                md5(password) +
                "&Random=" +
                random +
                "&Timestamp=" +
                timestamp;
        return sha256(builder);
    }

    public static String sha256(String rawString) {
        return DigestUtils.sha256Hex(rawString);
    }

    /**
     * The constant key is appended to the password before hashing and the hex result is
     * uppercased, so the same password always yields the same 32-character string.
     */
    public static String md5(String password){
        // md5 加密
        String encodeStr = DigestUtils.md5Hex(password + ENCRYPT_KEY);
        // 输出大写结果
        return encodeStr.toUpperCase();
    }

}
