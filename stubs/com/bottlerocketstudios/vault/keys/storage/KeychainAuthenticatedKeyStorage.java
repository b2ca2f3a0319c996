/*
 * Stand-in for the BottleRocket Vault library's KeychainAuthenticatedKeyStorage, which no registry
 * here serves. It keeps the key for its alias in the Android keystore.
 */
package com.bottlerocketstudios.vault.keys.storage;

import android.content.Context;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.SecretKey;

public class KeychainAuthenticatedKeyStorage implements KeyStorage {
    private static final String TAG = "KeychainAuthStorage";
    private final String mKeyAlias;

    /**
     * This stub ignores every argument but the alias, unlike the library, which uses them to
     * generate a keystore key bound to user authentication.
     */
    public KeychainAuthenticatedKeyStorage(String keyAlias, String algorithm, String blockMode, String padding, int authDurationSeconds) {
        mKeyAlias = keyAlias;
    }

    private KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    @Override
    public SecretKey loadKey(Context context) {
        try {
            return (SecretKey) keyStore().getKey(mKeyAlias, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not load the key", e);
            return null;
        }
    }

    @Override
    public boolean saveKey(Context context, SecretKey key) {
        try {
            keyStore().setEntry(mKeyAlias, new KeyStore.SecretKeyEntry(key), null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not save the key", e);
            return false;
        }
    }

    @Override
    public void clearKey(Context context) {
        try {
            keyStore().deleteEntry(mKeyAlias);
        } catch (Exception e) {
            Log.e(TAG, "Could not clear the key", e);
        }
    }

    @Override
    public boolean hasKey(Context context) {
        try {
            return keyStore().containsAlias(mKeyAlias);
        } catch (Exception e) {
            return false;
        }
    }
}
