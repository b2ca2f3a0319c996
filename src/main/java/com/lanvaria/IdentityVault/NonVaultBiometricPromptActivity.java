/*
 * Shows a biometric prompt that is not tied to any vault and reports the outcome as the activity
 * result. Success returns RESULT_OK; failure returns RESULT_CANCELED with an "errorJson" extra
 * holding a serialized device error. onCreate may cover the app content, reads a JSON prompt
 * configuration from the "promptConfig" intent extra, builds the prompt and starts authentication
 * at once. The Device singleton supplies the screen-hiding settings and biometric strength. It
 * also keeps the biometrics lock state, which success clears and lockout errors set.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class NonVaultBiometricPromptActivity extends AppCompatActivity {
    // Async props
    private BiometricPrompt.PromptInfo promptInfo;
    private BiometricPrompt biometricPrompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cover the app content behind the prompt if the device is setup to hide the screen on background
        Device device = Device.getInstance();
        if (device.isHideScreenOnBackgroundEnabled()) {

            // When both settings are on, dimming takes precedence over the splash cover.
            if (Device.getInstance().isDimBackgroundBehindBiometricsEnabled()) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } else {
                try {
                    // Find the splash resource and set it as the launch screen
                    int splashId = getResources().getIdentifier("splash", "drawable", getPackageName());
                    int splashStyle = getResources().getIdentifier("Splash", "style", getPackageName());
                    this.setTheme(splashStyle);
                    this.getWindow().getDecorView()
                                    .findViewById(android.R.id.content)
                                    .setBackgroundResource(splashId);
                } catch (Exception error) {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
        }

        // Runs after the theme and window changes above, because setTheme must be called before
        // the activity's views are created.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        try {
            String jsonStringPromptConfig = intent.getStringExtra("promptConfig");
            // Malformed or incomplete config raises a DeviceInvalidArgumentsError, which finishes
            // the activity with RESULT_CANCELED and the error JSON.
            PromptConfig promptConfig = getPromptConfig(jsonStringPromptConfig);
            this.setTitle(null);
            this.biometricPrompt = this.createBiometricPrompt();
            this.promptInfo = this.createPromptInfo(this, promptConfig);
            this.authenticate();
        } catch (DeviceError error) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("errorJson", DeviceErrors.toJSON(error).toString());
            this.setResult(Activity.RESULT_CANCELED, returnIntent);
            this.finish();
        }
    }

    /**
     * The Device lockout flag is checked first, so a known lockout finishes with
     * DeviceBiometricsLockedOutError without showing the prompt.
     */
    private void authenticate() {
        try {
            Device device = Device.getInstance();
            if (device.isLockedOutOfBiometrics()) throw new DeviceBiometricsLockedOutError();
            this.biometricPrompt.authenticate(promptInfo);
        } catch (DeviceError error) {
            System.out.println(error.getErrorCode());
            Intent returnIntent = new Intent();
            returnIntent.putExtra("errorJson", DeviceErrors.toJSON(error).toString());
            this.setResult(Activity.RESULT_CANCELED, returnIntent);
            this.finish();
        }
    }

    /**
     * Callbacks are posted to the main thread through a Handler-backed executor.
     * onAuthenticationFailed is not overridden, so a rejected attempt sets no result here.
     */
    private BiometricPrompt createBiometricPrompt() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Executor executor = mainHandler::post;

        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errorString) {
                super.onAuthenticationError(errorCode, errorString);
                NonVaultBiometricPromptActivity.this.onPromptError(errorCode, errorString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // If we had a biometrics lock, clear it
                Device.device.clearBiometricsLock();
                // Success returns RESULT_OK without any extras.
                NonVaultBiometricPromptActivity.this.setResult(Activity.RESULT_OK);
                NonVaultBiometricPromptActivity.this.finish();
            }
        };

        return new BiometricPrompt(this, executor, authenticationCallback);
    }

    /**
     * Strong biometrics are required when the device reports the level "strong"; otherwise weak
     * biometrics are allowed. Confirmation is turned off, so passive methods such as face can
     * succeed without an extra tap.
     */
    private BiometricPrompt.PromptInfo createPromptInfo(Activity activity, PromptConfig promptConfig) {
        Device device = Device.getInstance();
        boolean isStrongBiometricSupported = device.getBiometricStrengthLevel(activity).equals("strong");
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setConfirmationRequired(false);

        if (promptConfig.androidBiometricsPromptDescription != null) {
            builder.setDescription(promptConfig.androidBiometricsPromptDescription);
        }
        if (promptConfig.androidBiometricsPromptSubtitle != null) {
            builder.setSubtitle(promptConfig.androidBiometricsPromptSubtitle);
        }
        if (promptConfig.androidBiometricsPromptTitle != null) {
            builder.setTitle(promptConfig.androidBiometricsPromptTitle);
        }

        // BiometricPrompt requires negative button text whenever device credentials are not
        // allowed, which holds for both authenticator choices below.
        builder.setNegativeButtonText(promptConfig.androidBiometricsNegativeButtonText);

        if (isStrongBiometricSupported) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        } else {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        }

        return builder.build();
    }

    /**
     * Maps each BiometricPrompt error code to a device error and records lockouts on the Device
     * singleton: temporary for ERROR_LOCKOUT, permanent for ERROR_LOCKOUT_PERMANENT. Every path
     * finishes with RESULT_CANCELED and the error as JSON.
     */
    private void onPromptError(int errorCode, @NonNull CharSequence errString) {
        DeviceError error;
        switch (errorCode) {
            // A cancel by the system, by the user or through the negative button is reported as
            // the same user-canceled error.
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                error = new DeviceUserCanceledAuthError();
                break;
            // Fingerprint won't be recognized
            case BiometricPrompt.ERROR_LOCKOUT:
                Device.device.setBiometricsLock();
                error = new DeviceBiometricsLockedOutError();
                break;
            // Fingerprint won't be recognized and user must return to main screen to re-enable
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                Device.device.setPermanentBiometricsLock();
                error = new DeviceBiometricsLockedOutError();
                break;
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                error = new DeviceSecurityNotAvailableError();
                break;
            // Android -> Settings -> Biometrics has no biometrics enabled
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                error = new DeviceBiometricsNotEnabledError();
                break;
            default:
                // Use the system's error text for any other error
                error = new DeviceError(errString.toString());
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("errorJson", DeviceErrors.toJSON(error).toString());
        this.setResult(Activity.RESULT_CANCELED, returnIntent);
        this.finish();
    }

    /**
     * Parses the prompt config passed to this activity
     */
    private PromptConfig getPromptConfig(String promptConfigJSON) throws DeviceInvalidArgumentsError {
        try {
            JSONObject configObj = new JSONObject(promptConfigJSON);
            return new PromptConfig(configObj);
        } catch (JSONException error) {
            // parse the error message any use 'No value for' to produce more useful error
            String errorMessage = error.getLocalizedMessage();
            // A message such as "No value for foo" has its prefix stripped, so the error names
            // 'foo' as the missing required property.
            if (errorMessage.contains("No value for ")) {
                throw new DeviceInvalidArgumentsError(String.format("Config object is missing the required '%s' property. [Docs: https://ionic.io/docs/identity-vault/interfaces/promptconfig]", errorMessage.replace("No value for ", "")));
            } else {
                // Other parse errors keep their original message.
                throw new DeviceInvalidArgumentsError(error.getLocalizedMessage());
            }
        }
    }
}
