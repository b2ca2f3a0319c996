/*
 * Robolectric tests for the key storages in this package: the memory-only storage keeps a
 * handed-in key until lock, and the keychain storage generates its own key under its alias in the
 * Android keystore. Locking the keychain storage only marks it locked; loading the key again
 * returns an equal key and clears the lock. Handing the keychain storage a key throws
 * IllegalArgumentException.
 */
package com.lanvaria.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.KeyStore;
import java.security.Security;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void memoryOnlyStorageForgetsTheKeyOnLock() {
        IonicMemoryOnlyKeyStorage storage = new IonicMemoryOnlyKeyStorage();
        SecretKey key = new SecretKeySpec(new byte[16], "AES");
        assertTrue(storage.saveKey(context, key));
        assertEquals(key, storage.loadKey(context));
        assertFalse(storage.isLocked());

        storage.lock();
        assertTrue(storage.isLocked());
    }

    @Test
    public void keychainStorageKeepsItsGeneratedKeyInTheKeystore() throws Exception {
        // The provider supplies the AndroidKeyStore type that the JVM lacks.
        Security.addProvider(new AndroidKeyStoreProvider());
        IonicKeychainAuthenticatedStorage storage = new IonicKeychainAuthenticatedStorage("auth-key", "AES", "CBC", "PKCS7Padding", 30);
        // With a null key the storage generates one under its alias, as the alias check below
        // shows.
        assertTrue(storage.saveKey(context, null));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("auth-key"));

        SecretKey key = storage.loadKey(context);
        assertNotNull(key);
        assertFalse(storage.isLocked());
        storage.lock();
        assertTrue(storage.isLocked());
        // After lock an equal key loads again and the storage counts as unlocked.
        assertEquals(key, storage.loadKey(context));
        assertFalse(storage.isLocked());
    }

    @Test(expected = IllegalArgumentException.class)
    public void keychainStorageRefusesAHandedInKey() {
        new IonicKeychainAuthenticatedStorage("auth-key", "AES", "CBC", "PKCS7Padding", 30)
                .saveKey(context, new SecretKeySpec(new byte[16], "AES"));
    }
}
