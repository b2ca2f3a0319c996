/*
 * Vault error for invalidated credentials, reported as error code 4.
 */
package com.lanvaria.IdentityVault;

class InvalidatedCredentialsError extends VaultError  {
    public int getErrorCode() {
        return 4;
    }
}
