/*
 * Picks the vault implementation for config.deviceSecurityType from the device's biometric
 * strength and whether the OS is at least Android R. "Biometrics" gives a strong or weak vault
 * according to biometric strength. "SystemPasscode" requires Android R and gives a strong vault.
 * "Both" follows androidBiometricsPreferStrongVaultOrSystemPasscode and can rewrite
 * config.deviceSecurityType, then recurse into one of those two branches. Any other type gets a
 * weak vault. Unless skipBiometricsCheck is true, a missing enrolment or passcode throws before
 * any vault is built.
 */
package com.lanvaria.IdentityVault;

import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class DeviceSecurityFactory {
    /**
     * Same as the four-argument overload, with the enrolment and passcode checks enabled.
     */
    public static VaultBase getDeviceSecurityVault(AppCompatActivity activity, IdentityVaultConfig config, Device device) throws VaultError {
        return getDeviceSecurityVault(activity, config, device, false);
    }

    public static VaultBase getDeviceSecurityVault(AppCompatActivity activity, IdentityVaultConfig config, Device device, boolean skipBiometricsCheck) throws VaultError {
        VaultBase vault;
        // Computed once before branching; any level other than "strong" is treated as weak.
        boolean hasStrongBiometrics = device.getBiometricStrengthLevel(activity).equals("strong");
        boolean versionAtLeastR = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

        if(config.deviceSecurityType.equals("Biometrics")) {
            if (!skipBiometricsCheck && !device.isBiometricsEnabled(activity)) {
                throw new BiometricsNotEnabledError();
            }

            if (hasStrongBiometrics) {
                vault = new DeviceSecurityStrongVault(config, activity);
            } else {
                vault = new DeviceSecurityWeakVault(config, activity);
            }

        } else if (config.deviceSecurityType.equals("SystemPasscode")) {
            if (!skipBiometricsCheck && !device.isDevicePasscodeSet(activity)) {
                throw new PasscodeNotEnabledError();
            }

            // Checked after the passcode check, so a device below R with no passcode throws
            // PasscodeNotEnabledError rather than this error.
            if (!versionAtLeastR) {
                Log.d("IV", "Device does not support SystemPasscode only");
                throw new SystemPasscodeNotAvailableError();
            }

            vault = new DeviceSecurityStrongVault(config, activity);
        } else if (config.deviceSecurityType.equals("Both")) {
            // Throws only when neither a passcode nor enrolled biometrics are present; either one
            // is enough to continue.
            if (!skipBiometricsCheck && !device.isDevicePasscodeSet(activity) && !device.isBiometricsEnabled(activity)) {
                throw new BiometricsNotEnabledError();
            }

            // Any preference value other than "StrongVault" takes the else branch below.
            if (config.androidBiometricsPreferStrongVaultOrSystemPasscode.equals("StrongVault")) {
                if (hasStrongBiometrics) {
                    if (!versionAtLeastR) {
                        Log.d("IV", "Device does not support deviceSecurityType 'Both' option, using the StrongVault preference and setting deviceSecurityType to 'Biometrics'");
                        // This mutates the caller's config object, so the caller sees "Biometrics"
                        // afterwards; the recursion stops because the "Biometrics" branch never
                        // recurses.
                        config.deviceSecurityType = "Biometrics";
                        return getDeviceSecurityVault(activity, config, device, skipBiometricsCheck);
                    }

                    vault = new DeviceSecurityStrongVault(config, activity);
                } else {
                    if (versionAtLeastR) {
                        Log.d("IV", "Device does not have Strong Biometrics, using the StrongVault preference and setting deviceSecurityType to 'SystemPasscode'");
                        // versionAtLeastR is true here, so the recursive "SystemPasscode" call
                        // builds a strong vault unless its passcode check throws.
                        config.deviceSecurityType = "SystemPasscode";
                        return getDeviceSecurityVault(activity, config, device, skipBiometricsCheck);
                    }

                    Log.d("IV", "Device does not support a strong vault. Providing a weak vault");
                    vault = new DeviceSecurityWeakVault(config, activity);
                }
            } else {
                if (hasStrongBiometrics) {
                    if (versionAtLeastR) {
                        vault = new DeviceSecurityStrongVault(config, activity);
                    } else {
                        Log.d("IV", "Device does not support deviceSecurityType 'Both' option, using the SystemPasscode preference and providing a weak vault");
                        vault = new DeviceSecurityWeakVault(config, activity);
                    }
                } else {
                    Log.d("IV", "Device does not support a strong vault. Providing a weak vault");
                    vault = new DeviceSecurityWeakVault(config, activity);
                }
            }
        } else {
            // An unrecognised deviceSecurityType gets a weak vault without any enrolment or
            // passcode check.
            vault = new DeviceSecurityWeakVault(config, activity);
        }

        return vault;
    }
}
