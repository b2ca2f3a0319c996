/*
 * Turns a DeviceError into a JSON object with a numeric "code" and a "message" for the JavaScript
 * side. toJSON picks the code by testing the error's runtime class with instanceof, not by calling
 * getErrorCode, and then passes the code and message to getJSON. Invalid-argument and unhandled
 * errors keep the error's own message behind a prefix. Each other listed class gets a fixed text
 * instead.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceErrors {
    public static final int ERR_UNHANDLED = 0;
    public static final int ERR_INVALID_ARGUMENTS = 1;
    public static final int ERR_USER_CANCELED_AUTH = 2;
    public static final int ERR_SECURITY_NOT_AVAILABLE = 3;
    public static final int ERR_AUTH_FAILED = 4;
    public static final int ERR_BIOMETRICS_LOCKED_OUT = 5;
    public static final int ERR_BIOMETRICS_NOT_ENABLED = 6;

    public static JSONObject toJSON(DeviceError error) {
        int errorCode = ERR_UNHANDLED;
        String errorMessage = error.getMessage();

        if (error instanceof DeviceInvalidArgumentsError) {
            errorCode = ERR_INVALID_ARGUMENTS;
            // A null message leaves only the prefix, so the result is "Invalid Arguments Provided:
            // ".
            errorMessage = "Invalid Arguments Provided: " + (errorMessage != null ? errorMessage : "");
        } else if (error instanceof DeviceUserCanceledAuthError) {
            errorCode = ERR_USER_CANCELED_AUTH;
            errorMessage = "User canceled auth attempt.";
        } else if (error instanceof DeviceSecurityNotAvailableError){
            errorCode = ERR_SECURITY_NOT_AVAILABLE;
            errorMessage = "Biometric Security unavailable.";
        } else if (error instanceof DeviceAuthFailedError) {
            errorCode = ERR_AUTH_FAILED;
            errorMessage = "Failed authorization attempt";
        } else if (error instanceof DeviceBiometricsLockedOutError) {
            errorCode = ERR_BIOMETRICS_LOCKED_OUT;
            errorMessage = "Biometrics have been locked due to too many attempts";
        } else if (error instanceof DeviceBiometricsNotEnabledError) {
            errorCode = ERR_BIOMETRICS_NOT_ENABLED;
            errorMessage = "Biometric auth is not enabled";
        } else {
            // A plain DeviceError, or any class not tested above, ends up here with code 0.
            errorCode = ERR_UNHANDLED;
            errorMessage = "Unhandled Error: " + (errorMessage != null ? errorMessage : "");
        }

        return getJSON(errorCode, errorMessage);
    }

    private static JSONObject getJSON(int errorCode, String errorMessage) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errorCode);
            json.put("message", errorMessage);
        } catch (JSONException e) {

        }
        return json;
    }
}
