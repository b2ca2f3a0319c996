/*
 * Stand-in for the BottleRocket Vault library's MemoryOnlyKeyStorage, which no registry here serves.
 * It keeps the key in memory only.
 */
package com.bottlerocketstudios.vault.keys.storage;

import android.content.Context;

import javax.crypto.SecretKey;

public class MemoryOnlyKeyStorage implements KeyStorage {
    private SecretKey mSecretKey;

    @Override
    public SecretKey loadKey(Context context) {
        return mSecretKey;
    }

    @Override
    public boolean saveKey(Context context, SecretKey key) {
        mSecretKey = key;
        return true;
    }

    @Override
    public void clearKey(Context context) {
        mSecretKey = null;
    }

    @Override
    public boolean hasKey(Context context) {
        return mSecretKey != null;
    }
}
