/*
 * Vault error with a caller-supplied message, reported as code 3.
 */
package com.lanvaria.IdentityVault;

class InvalidArgumentsError extends VaultError  {
    InvalidArgumentsError(String message) {
        super(message);
    }

    public int getErrorCode() {
        return 3;
    }
}
