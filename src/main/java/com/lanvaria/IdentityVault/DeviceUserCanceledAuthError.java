/*
 * Device error for user-canceled authentication, reported as code 2.
 */
package com.lanvaria.IdentityVault;

class DeviceUserCanceledAuthError extends DeviceError  {
    public int getErrorCode() {
        return 2;
    }
}
