/*
 * Wraps one process-wide SecureCipher, picked once from the running Android API level. Until init
 * runs, getInstance returns null; after it, encrypt and decrypt pass straight through to that
 * cipher.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;
import android.os.Build;

import com.cyvenia.mintegrate.sdk.security.Api16Cipher;
import com.cyvenia.mintegrate.sdk.security.Api18Cipher;
import com.cyvenia.mintegrate.sdk.security.DefaultCipher;
import com.cyvenia.mintegrate.sdk.security.SecureCipher;

/**
 * Encrypts/decrypts strings with a cipher chosen for the device's API level.
 */
public class CryptoHelper {

    private SecureCipher cipher;

    private static CryptoHelper instance;

    private CryptoHelper(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        // API 16–17 gets Api16Cipher and 18–22 gets Api18Cipher. Anything below 16, or 23 and up,
        // falls through to DefaultCipher.
        if (sdk>= Build.VERSION_CODES.JELLY_BEAN && sdk <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cipher = new Api16Cipher(context);
        } else if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sdk <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            cipher = new Api18Cipher(context);
        } else {
            cipher = new DefaultCipher();
        }
    }

    public static void init(Context context) {
        // Later calls keep the first instance, so a Context passed afterwards is ignored.
        if (instance == null) {
            instance = new CryptoHelper(context);
        }
    }

    public static CryptoHelper getInstance() {
        return instance;
    }

    public String encrypt(String s) {
        return cipher.encrypt(s);
    }

    public String decrypt(String s) {
        return cipher.decrypt(s);
    }
}
