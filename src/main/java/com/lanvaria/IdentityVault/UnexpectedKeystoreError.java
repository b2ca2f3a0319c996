/*
 * Carries the keystore message; getDecryptionCipher throws it for non-invalidation key errors.
 */
package com.lanvaria.IdentityVault;

class UnexpectedKeystoreError extends VaultError {
    UnexpectedKeystoreError(String message) {
        super(message);
    }

    public int getErrorCode() {
        return 19;
    }
}
