/*
 * Encrypts and decrypts strings with AES-GCM, using a 128-bit key made from the first 16 bytes of
 * the password's SHA-256 digest. encrypt puts a fresh random 12-byte IV in front of the ciphertext
 * and Base64-encodes the whole. decrypt splits that layout apart again with the same key rule, so
 * both methods must agree on the IV length, the tag size and the key derivation.
 */
package com.galsarex.message.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES-GCM 加解密(密钥由口令的 SHA-256 摘要得出，每次加密用新的随机 IV，IV 放在密文前，整体为 Base64)
 */
public abstract class AesUtils {

    private static final Logger log = LoggerFactory.getLogger(AesUtils.class);

    private static final String ALGORITHM = "AES/GCM/NoPadding";

    /**
     * decrypt reads exactly this many leading bytes as the IV, so changing it breaks every stored
     * value.
     */
    private static final int IV_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String content, String password) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key(password), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // The layout is IV, then ciphertext, then the 16-byte tag: a 5-byte UTF-8 input gives
            // 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            // Any failure, including null content or a null password, comes out as this unchecked
            // exception.
            throw new IllegalStateException("加密失败", e);
        }
    }

    /**
     * 解密，内容不是本口令加密的密文时返回 null
     */
    public static String decrypt(String content, String password) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            byte[] bytes = Base64.getDecoder().decode(content);
            cipher.init(Cipher.DECRYPT_MODE, key(password), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.debug("解密失败: {}", e.getMessage());
            return null;
        }
    }

    private static SecretKeySpec key(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        // Keeping 16 of the 32 digest bytes gives an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
