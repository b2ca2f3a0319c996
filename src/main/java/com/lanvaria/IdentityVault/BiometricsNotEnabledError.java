/*
 * Vault error for missing biometrics; getErrorCode always answers 13.
 */
package com.lanvaria.IdentityVault;

class BiometricsNotEnabledError extends VaultError {
    public int getErrorCode() {
        return 13;
    }
}
