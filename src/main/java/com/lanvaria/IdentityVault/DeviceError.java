/*
 * Checked base error with an optional message and error code 0.
 */
package com.lanvaria.IdentityVault;

class DeviceError extends Throwable {
    DeviceError(){}
    DeviceError(String message){ super(message); }
    public int getErrorCode() {
        return 0;
    }
}
