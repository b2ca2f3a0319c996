/*
 * Holds the four texts for an Android biometric prompt, read from JSON with fallbacks for the
 * title and cancel button, and written back to JSON with the same keys.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class PromptConfig {

    public String androidBiometricsNegativeButtonText;
    public String androidBiometricsPromptDescription;
    public String androidBiometricsPromptSubtitle;
    public String androidBiometricsPromptTitle;

    /**
     * optString falls back to "Cancel" and "Please Authenticate" when those keys are missing. A
     * missing description or subtitle becomes the empty string rather than null.
     */
    public PromptConfig(JSONObject data) throws JSONException {
        this.androidBiometricsNegativeButtonText = data.optString("androidBiometricsNegativeButtonText", "Cancel");
        this.androidBiometricsPromptDescription = data.optString("androidBiometricsPromptDescription");
        this.androidBiometricsPromptSubtitle = data.optString("androidBiometricsPromptSubtitle");
        this.androidBiometricsPromptTitle = data.optString("androidBiometricsPromptTitle", "Please Authenticate");
    }

    /**
     * putOpt skips null values, so a field set to null after construction is left out of the
     * output instead of being written as JSON null. A JSONException is rethrown as DeviceError.
     */
    public JSONObject toJSONObject() throws DeviceError {
        try {
            final JSONObject out = new JSONObject();

            out.putOpt("androidBiometricsNegativeButtonText", this.androidBiometricsNegativeButtonText);
            out.putOpt("androidBiometricsPromptDescription", this.androidBiometricsPromptDescription);
            out.putOpt("androidBiometricsPromptSubtitle", this.androidBiometricsPromptSubtitle);
            out.putOpt("androidBiometricsPromptTitle", this.androidBiometricsPromptTitle);

            return out;
        } catch (JSONException error) {
            throw new DeviceError(error.getLocalizedMessage());
        }
    }
}
