/*
 * A DeviceError subclass whose getErrorCode returns 4, the ERR_AUTH_FAILED value.
 */
package com.lanvaria.IdentityVault;

class DeviceAuthFailedError extends DeviceError {
    public int getErrorCode() {
        return 4;
    }
}
