/*
 * Error whose message is required; toJSON reports it as code 1.
 */
package com.lanvaria.IdentityVault;

class DeviceInvalidArgumentsError extends DeviceError {
    DeviceInvalidArgumentsError(String message){ super(message); }
}
