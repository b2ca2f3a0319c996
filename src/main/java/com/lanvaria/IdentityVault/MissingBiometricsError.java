/*
 * Vault error with code 15, thrown by unlock when no biometric cipher is present.
 */
package com.lanvaria.IdentityVault;

class MissingBiometricsError extends VaultError  {
    public int getErrorCode() {
        return 15;
    }
}
