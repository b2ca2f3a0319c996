package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

public class SecureStorageVault extends VaultBase {

    public SecureStorageVault(final IdentityVaultConfig config, AppCompatActivity context) {
        super(config, context);
    }

    /**
     * Locking is a no-op, so data stays in memory and the lock callback never fires.
     */
    public void lock(boolean canceled) {
        // this vault type never locks
    }

    /**
     * Unlike the base version, this never calls the unlock callback.
     */
    public void unlock(boolean showLockscreen) throws VaultError {
        // only attempt to get data if there is some data already to retrieve
        if (isLocked() && (doesVaultExist() || showLockscreen)) {
            getData();
        }
    }

    @Override
    protected String getVaultType() {
        return "SecureStorage";
    }
}
