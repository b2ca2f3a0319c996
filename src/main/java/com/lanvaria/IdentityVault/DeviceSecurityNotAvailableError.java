/*
 * A DeviceError subclass whose getErrorCode returns 3, the ERR_SECURITY_NOT_AVAILABLE value.
 */
package com.lanvaria.IdentityVault;

class DeviceSecurityNotAvailableError extends DeviceError {
    public int getErrorCode() {
        return 3;
    }
}
