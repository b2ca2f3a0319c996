/*
 * Pairs a vault key with a JSON error object for callbacks.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONObject;

public class ErrorCallbackArgs {
    public String vaultKey;
    public JSONObject error;
}
