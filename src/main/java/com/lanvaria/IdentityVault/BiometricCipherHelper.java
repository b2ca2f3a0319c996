/*
 * Deletes the named key from the Android keystore when present; an absent alias is no error, and
 * any keystore failure becomes a VaultError with its message.
 */
package com.lanvaria.IdentityVault;

import java.security.KeyStore;

public class BiometricCipherHelper {

    public static void removeKey(String alias) throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }
}
