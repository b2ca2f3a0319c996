/*
 * A vault sealed by a custom passcode, with its failed-unlock allowance taken from config.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

public class CustomPasscodeVault extends VaultBase {

    public CustomPasscodeVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
        this.allowedInvalidUnlockAttempts = config.customPasscodeInvalidUnlockAttempts;
    }

    @Override
    public void unlock(boolean showLockscreen) throws VaultError {
        // the data is sealed with the passcode: ask for one before reading it
        if (isLocked() && (doesVaultExist() || showLockscreen) && this.customPasscode == null) {
            throw new MissingPasscodeError(!doesVaultExist());
        }
        super.unlock(showLockscreen);
    }

    @Override
    protected String getVaultType() {
        return "CustomPasscode";
    }
}
