/*
 * Thrown by VaultBase.getData after the vault is cleared for repeated failures.
 */
package com.lanvaria.IdentityVault;

class TooManyFailedAttemptsError extends VaultError {
    public int getErrorCode() {
        return 7;
    }
}
