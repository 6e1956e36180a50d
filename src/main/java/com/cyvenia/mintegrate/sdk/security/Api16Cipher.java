/*
 * Encrypts and decrypts strings with a 128-bit AES key. getKey creates the key on first use and
 * stores it Base64-encoded under a fixed name in a private preferences file, and every later call
 * from either method reads that same key back. encrypt draws a fresh random IV on each call, and
 * decrypt splits its input back into the IV and the ciphertext. Any exception is printed and
 * turned into null.
 */
package com.cyvenia.mintegrate.sdk.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC for API 16 and 17, which have no app key store: a random AES key is made once and kept
 * in the app's private preferences. The output is Base64 of the 16-byte IV followed by the
 * ciphertext.
 */
public class Api16Cipher implements SecureCipher {
    private static final String PREFS_NAME = "mintegrate_cipher";
    private static final String KEY_NAME = "aes_key";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Context context;

    public Api16Cipher(Context context) {
        this.context = context;
    }

    private SecretKeySpec getKey() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_NAME, null);
        byte[] key;
        // On first use the key is generated and saved with commit, which writes synchronously, so
        // the next call reads this key back instead of making another.
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = generator.generateKey().getEncoded();
            prefs.edit().putString(KEY_NAME, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        } else {
            key = Base64.decode(stored, Base64.NO_WRAP);
        }
        return new SecretKeySpec(key, "AES");
    }

    @Override
    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call makes two encryptions of the same text differ; decrypt
            // recovers the IV from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF8));
            // Example: "abc" is 3 bytes, PKCS5 padding brings it to 16, so out is 32 bytes and the
            // Base64 string is 44 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String decrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes, a different key or bad padding throws here or in
            // doFinal, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
