/*
 * A VaultError whose getErrorCode always returns the fixed code 2.
 */
package com.lanvaria.IdentityVault;

class VaultUnavailableError extends VaultError {

    @Override
    public int getErrorCode() {
        return 2;
    }
}
