/*
 * One static VaultBase slot shared process-wide, with no synchronisation.
 */
package com.lanvaria.IdentityVault;

public class StateStore {
    public static VaultBase pendingVault;
}
