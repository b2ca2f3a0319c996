/*
 * Stand-in for the BottleRocket Vault library's KeyStorage, which no registry here serves.
 * It holds only the members that com.lanvaria.auth calls or overrides.
 */
package com.bottlerocketstudios.vault.keys.storage;

import android.content.Context;

import javax.crypto.SecretKey;

public interface KeyStorage {
    SecretKey loadKey(Context context);

    boolean saveKey(Context context, SecretKey key);

    void clearKey(Context context);

    boolean hasKey(Context context);
}
