/*
 * Wraps RawDataEncrypter's string cipher for byte-array storage, converting its text in and out
 * through UTF-8 with the given context.
 */
package com.ixnoria.context.internal;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * The byte form of RawDataEncrypter's AES cipher, for BLOB columns. Failures give null.
 */
public class AesEncryptor {
    private final Context context;

    public AesEncryptor(Context context) {
        this.context = context;
    }

    public byte[] encrypt(String clearText) {
        String cipherText = RawDataEncrypter.encrypt(context, clearText);
        // A null result from the cipher stays null rather than becoming an empty array.
        return cipherText == null ? null : cipherText.getBytes(StandardCharsets.UTF_8);
    }

    public String decrypt(byte[] cipherBytes) {
        return cipherBytes == null ? null
                : RawDataEncrypter.decrypt(context, new String(cipherBytes, StandardCharsets.UTF_8));
    }
}
