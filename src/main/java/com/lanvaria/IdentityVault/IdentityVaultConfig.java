/*
 * Holds a vault's settings parsed from a JSON object and turns them back into JSON. key, type and
 * deviceSecurityType are required, and a missing one makes the constructor throw JSONException.
 * Every other setting falls back to a default, and toJSONObject writes the fields back under the
 * same names.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityVaultConfig {
    public String key;
    public String type;
    public String deviceSecurityType;
    public Integer lockAfterBackgrounded;
    public Integer customPasscodeInvalidUnlockAttempts;
    public Boolean shouldClearVaultAfterTooManyFailedAttempts;
    public Boolean unlockVaultOnLoad;
    public String androidBiometricsPreferStrongVaultOrSystemPasscode;
    public String androidBiometricsNegativeButtonText;
    public String androidBiometricsPromptTitle;
    public String androidBiometricsPromptSubtitle;
    public String androidBiometricsPromptDescription;

    public IdentityVaultConfig(JSONObject config) throws JSONException {
        this.key = config.getString("key");
        this.type = config.getString("type");
        this.deviceSecurityType = config.getString("deviceSecurityType");
        // A missing, negative or non-numeric value falls back to -1 and is stored as null. So 0 is
        // kept, -5 becomes null, and toJSONObject then leaves the key out.
        int optInt = config.optInt("lockAfterBackgrounded", -1);
        if (optInt >= 0) {
            this.lockAfterBackgrounded = optInt;
        } else {
            this.lockAfterBackgrounded = null;
        }
        // Defaults: 5 invalid attempts, no clearing after too many failures, and no unlock on
        // load.
        this.customPasscodeInvalidUnlockAttempts = config.optInt("customPasscodeInvalidUnlockAttempts", 5);
        this.shouldClearVaultAfterTooManyFailedAttempts = config.optBoolean("shouldClearVaultAfterTooManyFailedAttempts", false);
        this.unlockVaultOnLoad = config.optBoolean("unlockVaultOnLoad", false);
        this.androidBiometricsNegativeButtonText = config.optString("androidBiometricsNegativeButtonText", "Cancel");
        this.androidBiometricsPreferStrongVaultOrSystemPasscode = config.optString("androidBiometricsPreferStrongVaultOrSystemPasscode", "StrongVault");
        // optString without a fallback returns an empty string, not null, for a missing key, so
        // these two fields are non-null after parsing.
        this.androidBiometricsPromptDescription = config.optString("androidBiometricsPromptDescription");
        this.androidBiometricsPromptSubtitle = config.optString("androidBiometricsPromptSubtitle");
        this.androidBiometricsPromptTitle = config.optString("androidBiometricsPromptTitle", "Please Authenticate");
    }

    /**
     * null values are left out of the JSON. For a config built by the constructor, only
     * lockAfterBackgrounded can be null.
     */
    public JSONObject toJSONObject() throws VaultError {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("key", key);
            jsonObj.put("type", type);
            jsonObj.put("deviceSecurityType", deviceSecurityType);
            jsonObj.putOpt("lockAfterBackgrounded", lockAfterBackgrounded);
            jsonObj.putOpt("customPasscodeInvalidUnlockAttempts", customPasscodeInvalidUnlockAttempts);
            jsonObj.putOpt("shouldClearVaultAfterTooManyFailedAttempts", shouldClearVaultAfterTooManyFailedAttempts);
            jsonObj.putOpt("unlockVaultOnLoad", unlockVaultOnLoad);
            jsonObj.putOpt("androidBiometricsNegativeButtonText", androidBiometricsNegativeButtonText);
            jsonObj.putOpt("androidBiometricsPreferStrongVaultOrSystemPasscode", androidBiometricsPreferStrongVaultOrSystemPasscode);
            jsonObj.putOpt("androidBiometricsPromptDescription", androidBiometricsPromptDescription);
            jsonObj.putOpt("androidBiometricsPromptSubtitle", androidBiometricsPromptSubtitle);
            jsonObj.putOpt("androidBiometricsPromptTitle", androidBiometricsPromptTitle);
            return jsonObj;
        } catch (JSONException error) { 
            // Any JSONException is rethrown as a VaultError carrying only its message.
            throw new VaultError(error.getLocalizedMessage()); 
        }
    }
}
