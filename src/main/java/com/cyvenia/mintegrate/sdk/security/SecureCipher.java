package com.cyvenia.mintegrate.sdk.security;

/**
 * Encrypts and decrypts strings kept in the app's shared preferences. Both methods return null
 * when given null or when the operation fails.
 */
public interface SecureCipher {
    /**
     * Formats and keys differ between implementations, so only the implementation that encrypted a
     * text can decrypt it.
     */
    String encrypt(String plainText);

    String decrypt(String cipherText);
}
