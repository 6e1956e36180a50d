/*
 * Encrypts and decrypts with a 256-bit AES key made inside the Android key store under a fixed
 * alias; getKey creates it on first use and looks it up on later calls. The key store picks a new
 * IV on each encrypt, and that IV is read back and placed in front of the ciphertext. decrypt
 * takes the first 12 bytes as the IV. Any exception is printed and returned as null.
 */
package com.cyvenia.mintegrate.sdk.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES/GCM with a key that stays in the device's key store (API 23 and later). The output is
 * Base64 of the 12-byte IV followed by the ciphertext.
 */
public class DefaultCipher implements SecureCipher {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "mintegrate_aes_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Takes no Context, because getKey needs only the key store.
     */
    public DefaultCipher() {
    }

    private SecretKey getKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    @Override
    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            // The IV comes from the cipher rather than being supplied, since init was given only
            // the key; decrypt relies on it being 12 bytes long.
            byte[] iv = cipher.getIV();
            // doFinal appends a 128-bit tag: "abc" gives 3 + 16 = 19 bytes, so out is 12 + 19 = 31
            // bytes and the Base64 string is 44 characters.
            byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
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
            // Changed bytes or a different key fail the tag check in doFinal, which ends as null
            // rather than as wrong text.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
