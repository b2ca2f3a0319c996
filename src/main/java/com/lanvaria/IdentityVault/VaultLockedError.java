/*
 * Vault error subtype whose getErrorCode always reports code 1.
 */
package com.lanvaria.IdentityVault;

class VaultLockedError extends VaultError {
    @Override
    public int getErrorCode() {
        return 1;
    }
}
