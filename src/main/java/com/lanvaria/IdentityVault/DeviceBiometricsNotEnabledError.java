/*
 * A DeviceError subclass whose getErrorCode returns 6, the ERR_BIOMETRICS_NOT_ENABLED value.
 */
package com.lanvaria.IdentityVault;

class DeviceBiometricsNotEnabledError extends DeviceError {
    public int getErrorCode() {
        return 6;
    }
}
