/*
 * Keeps vault values only in a HashMap inside this object, with no storage and no real lock state.
 * unlock does nothing and doesVaultExist always reports true. Locking wipes the map and custom
 * passcode, then runs the lock callback.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

public class InMemoryVault extends VaultBase {

    public InMemoryVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
        this.data = new HashMap<String, String>();
    }

    @Override
    public void clear() throws VaultError {
        // The base clear is not called here, unlike in the device-security vaults; only a new map
        // is swapped in and the custom passcode dropped.
        this.data = new HashMap<String, String>();
        this.customPasscode = null;
    }

    @Override
    public HashMap<String, String> exportVault() throws VaultError {
        // The live map is returned, not a copy, so a caller's changes alter the vault's contents.
        return this.data;
    }

    @Override
    public void lock(boolean wasTimeout) {
        try {
            clear();
            if (this.onLockCallback != null) {
                onLockCallback.apply(wasTimeout);
            }
        } catch (VaultError error) {
            // We ignore this as the this.clear() method can't ever throw a VaultError
        }
    }

    @Override
    public void unlock(boolean forceUnlock) throws VaultError {
        return;
    }

    @Override
    public void unlock() throws VaultError {
        return;
    }

    @Override
    public void importVault(HashMap<String, String> dataToImport) throws VaultError {
        // The given map is used directly, so the caller's later changes to it show in the vault.
        this.data = dataToImport;
    }

    @Override
    public void setValue(String key, String value) throws VaultError {
        this.data.put(key, value);
    }

    @Override
    public void removeValue(String key) throws VaultError {
        this.data.remove(key);
    }

    @Override
    public boolean isEmpty() {
        if (this.data == null) {
            return true;
        } else {
            return this.data.isEmpty();
        }
    }

    @Override
    public boolean doesVaultExist() {
        return true;
    }

    @Override
    protected String getVaultType() {
        return "InMemory";
    }
}
