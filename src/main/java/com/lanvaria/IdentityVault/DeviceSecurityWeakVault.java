package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Device-security vault for weak biometrics. It holds no key material; unlock is gated only by the
 * in-memory authed flag.
 */
public class DeviceSecurityWeakVault extends VaultBase {

    /***
     * If the vault type is DeviceSecurity but a weak auth type is used then the authed 
     * variable is used to know if the user is authenticated or not since the device 
     * security only supports non weak biometrics. 
     */
    private boolean authed = false;

    public DeviceSecurityWeakVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    @Override
    public void clear() throws VaultError {
        super.clear();
        this.authed = false;
    }

    @Override
    public void lock(boolean wasTimeout) {
        // Returns early when already locked, so the base lock runs only when the vault goes from
        // unlocked to locked.
        if (this.isLocked()) return;
        this.authed = false;
        super.lock(wasTimeout);
    }

    @Override
    public void unlock(boolean forceUnlock) throws VaultError {
        if (!this.isLocked()) {
            return;
        }

        // Nothing to unlock unless a vault exists or the unlock is forced
        if (!this.doesVaultExist() && !forceUnlock) {
            return;
        }

        // Every lock and clear resets authed, so each unlock needs a fresh setAuthed call before
        // it proceeds.
        if (authed) {
            super.unlock(forceUnlock);
        } else {
            throw new MissingBiometricsError();
        }
    }

    public void setAuthed() {
        this.authed = true;
    }

    public boolean isAuthed() {
        return this.authed;
    }

    @Override
    protected String getVaultType() {
        return "DeviceSecurity";
    }
}
