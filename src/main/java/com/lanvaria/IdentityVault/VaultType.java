/*
 * Holds the four vault type names as public string constants for use across the package.
 */
package com.lanvaria.IdentityVault;

public class VaultType {
    public static final String SECURE_STORAGE = "SecureStorage";
    public static final String CUSTOM_PASSCODE = "CustomPasscode";
    public static final String DEVICE_SECURITY = "DeviceSecurity";
    public static final String IN_MEMORY = "InMemory";
}
