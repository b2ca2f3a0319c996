/*
 * A VaultError with code 6, "Failed authorization attempt".
 */
package com.lanvaria.IdentityVault;

class AuthFailedError extends VaultError {
    public int getErrorCode() {
        return 6;
    }
}
