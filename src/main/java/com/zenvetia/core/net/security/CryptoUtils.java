/*
 * encrypt and decrypt are inverses that share cipher for key derivation and setup, so only the
 * same key name reopens a text. The interceptors seal request bodies under PRIMARY_KEY.
 */
package com.zenvetia.core.net.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the SHA-256 of the key name as the key. The result is the random 12-byte IV
 * followed by the ciphertext, as URL-safe Base64 without padding, so it fits a URL query and a
 * JavaScript string. A wrong key or damaged text throws.
 */
public final class CryptoUtils {
    public static final String USER_KEY = "pappleeng.user";
    public static final String TOKEN_KEY = "pappleeng.token";
    public static final String PRIMARY_KEY = "pappleeng.primary";
    public static final String SECONDARY_KEY = "pappleeng.secondary";
    public static final String EXAM_KEY = "pappleeng.exam";

    private static final int IV_SIZE = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_SIZE];
        // A new IV on each call, so the same text sealed twice gives different results; GCM must
        // not reuse an IV with the same key.
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        // GCM appends a 16-byte tag: a 5-byte text seals to 21 bytes, the output holds 33, and the
        // Base64 without padding is 44 characters.
        byte[] out = new byte[IV_SIZE + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(sealed, 0, out, IV_SIZE, sealed.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    public static String decrypt(String text, String key) throws GeneralSecurityException {
        // Characters outside the URL-safe alphabet make the decoder throw
        // IllegalArgumentException, which is not a GeneralSecurityException.
        byte[] in = Base64.getUrlDecoder().decode(text);
        if (in.length < IV_SIZE) {
            throw new GeneralSecurityException("text too short");
        }
        // cipher reads the IV from the first 12 bytes, and doFinal opens the rest, which includes
        // the tag.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, in).doFinal(in, IV_SIZE, in.length - IV_SIZE);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, so any key name yields an AES-256 key.
        byte[] secret = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv, 0, IV_SIZE));
        return cipher;
    }
}
