/*
 * Turns a VaultError into JSON with its code, a message and any extra fields. Known codes get
 * fixed text that replaces the error's own message, except codes 3 and 19, which append it. Any
 * other code gets "Unhandled Error: " followed by the message.
 */
package com.lanvaria.IdentityVault;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VaultErrors {

    public static JSONObject toJSON(VaultError error) {
        // A null message becomes empty, so code 3 gives "Invalid Arguments Provided: " rather than
        // text ending in "null".
        String errorMessage = error.getMessage() != null ? error.getMessage() : "";
        switch (error.getErrorCode()) {
            case 1: errorMessage = "Operation not allowed while vault locked"; break;
            case 2: errorMessage = "Vault unavailable"; break;
            case 3: errorMessage = "Invalid Arguments Provided: " + errorMessage; break;
            case 4: errorMessage = "Biometric credentials have been invalidated"; break;
            case 5: errorMessage = "Biometric Security unavailable"; break;
            case 6: errorMessage = "Failed authorization attempt"; break;
            case 7: errorMessage = "Too many failed authorization attempts"; break;
            case 8: errorMessage = "User canceled auth attempt"; break;
            case 9: errorMessage = "Passcodes did not match"; break;
            case 10: errorMessage = "Passcode not set"; break;
            case 11: errorMessage = "Device passcode not enabled"; break;
            case 12: errorMessage = "Key not found"; break;
            case 13: errorMessage = "Biometric auth is not enabled"; break;
            case 14: errorMessage = "Invalid auth mode"; break;
            case 15: errorMessage = "Biometric authentication required"; break;
            case 16: errorMessage = "System passcode not available on this device"; break;
            case 19: errorMessage = "Unexpected keystore error: " + errorMessage; break;
            // Codes 17 and 18 have no case, so an error with code 17 and message "x" gives
            // "Unhandled Error: x".
            default: errorMessage = "Unhandled Error: " + errorMessage;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("code", error.getErrorCode());
            json.put("message", errorMessage);
            if (error.extra != null) {
                // Extra entries are added at the top level after code and message, so an extra
                // named "code" or "message" replaces them.
                for (Map.Entry<String, Object> entry : error.extra.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {

        }
        return json;
    }
}
