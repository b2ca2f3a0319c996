/*
 * A VaultError subtype whose getErrorCode overrides the base value 0.
 */
package com.lanvaria.IdentityVault;

class SystemPasscodeNotAvailableError extends VaultError {
    public int getErrorCode() {
        return 16;
    }
}
