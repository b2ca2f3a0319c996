/*
 * A VaultError subtype; VaultBase.requestBiometricPrompt throws it unless overridden.
 */
package com.lanvaria.IdentityVault;

class SecurityNotAvailableError extends VaultError {
    public int getErrorCode() {
        return 5;
    }
}
