/*
 * Vault error for a key that was not found, code 12.
 */
package com.lanvaria.IdentityVault;

class KeyNotFoundError extends VaultError  {
    public int getErrorCode() {
        return 12;
    }
}
