/*
 * Vault error for a passcode mismatch, reported as error code 9.
 */
package com.lanvaria.IdentityVault;

class MismatchedPasscodeError extends VaultError  {
    public int getErrorCode() {
        return 9;
    }
}
