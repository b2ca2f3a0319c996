/*
 * Vault error for an invalid auth mode, reported as code 14.
 */
package com.lanvaria.IdentityVault;

class InvalidAuthModeError extends VaultError  {
    public int getErrorCode() {
        return 14;
    }
}
