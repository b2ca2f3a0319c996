/*
 * A DeviceError subclass whose getErrorCode returns 5, the ERR_BIOMETRICS_LOCKED_OUT value.
 */
package com.lanvaria.IdentityVault;

class DeviceBiometricsLockedOutError extends DeviceError {
    public int getErrorCode() {
        return 5;
    }
}
