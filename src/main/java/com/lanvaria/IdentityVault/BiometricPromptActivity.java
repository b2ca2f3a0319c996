/*
 * Runs one biometric prompt for the vault named by the intent's "key" extra and reports the
 * outcome to the activity that started it for result. onCreate picks the path by vault class: a
 * strong vault gets a decryption cipher bound to the prompt as a CryptoObject, a weak vault gets a
 * plain prompt, and any other vault is asked to handle the prompt itself. The vault and cipher
 * fields set in onCreate are read again in the prompt callbacks. Success gives the authorized
 * cipher to the strong vault or marks the weak vault authed, then finishes with RESULT_OK; every
 * failure becomes a VaultError sent back as JSON with RESULT_CANCELED.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;

import javax.crypto.Cipher;

public class BiometricPromptActivity extends AppCompatActivity {
    private VaultBase vault;
    // the cipher that the prompt authorizes for a strong vault
    private Cipher cipher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(null);

        try {
            this.vault = VaultManager.getVault(getIntent().getStringExtra("key"));
            if (vault instanceof DeviceSecurityStrongVault) {
                DeviceSecurityStrongVault strongVault = (DeviceSecurityStrongVault) vault;
                // The cipher is built before authenticate so the prompt authorizes this exact
                // instance, the same one onPromptSucceeded later hands to setMasterKeyCipher.
                this.cipher = PairedAESKeysHelper.getDecryptionCipher(strongVault.biometricCypherKey, strongVault.getIVString());
                createBiometricPrompt().authenticate(createPromptInfo(Authenticators.BIOMETRIC_STRONG), new BiometricPrompt.CryptoObject(cipher));
            } else if (vault instanceof DeviceSecurityWeakVault) {
                createBiometricPrompt().authenticate(createPromptInfo(Authenticators.BIOMETRIC_WEAK));
            } else {
                // On this path the activity shows no prompt of its own.
                vault.requestBiometricPrompt();
            }
        } catch (VaultError error) {
            finishWithError(error);
        }
    }

    private BiometricPrompt createBiometricPrompt() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // mainHandler::post serves as the Executor, so both callbacks run on the main thread.
        return new BiometricPrompt(this, mainHandler::post, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errorString) {
                super.onAuthenticationError(errorCode, errorString);
                BiometricPromptActivity.this.onPromptError(errorCode, errorString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                BiometricPromptActivity.this.onPromptSucceeded();
            }
        });
    }

    /**
     * Allows what the vault's deviceSecurityType names: the given biometrics, the device credential or either
     */
    private BiometricPrompt.PromptInfo createPromptInfo(int biometrics) {
        IdentityVaultConfig config = vault.config;
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(config.androidBiometricsPromptTitle)
                .setSubtitle(config.androidBiometricsPromptSubtitle)
                .setDescription(config.androidBiometricsPromptDescription)
                .setConfirmationRequired(false);

        // With BIOMETRIC_STRONG: "SystemPasscode" allows only the device credential, "Both" allows
        // strong biometrics or the credential, and any other value, such as "Biometrics", allows
        // only biometrics. Only that last case sets a negative button, because androidx rejects a
        // PromptInfo that has no negative text without the device credential, and one that has it
        // alongside the credential.
        switch (config.deviceSecurityType) {
            case "SystemPasscode":
                builder.setAllowedAuthenticators(Authenticators.DEVICE_CREDENTIAL);
                break;
            case "Both":
                builder.setAllowedAuthenticators(biometrics | Authenticators.DEVICE_CREDENTIAL);
                break;
            default:
                builder.setAllowedAuthenticators(biometrics);
                builder.setNegativeButtonText(config.androidBiometricsNegativeButtonText);
        }
        return builder.build();
    }

    private void onPromptSucceeded() {
        try {
            // If we had a biometrics lock, clear it
            Device.getInstance().clearBiometricsLock();
            // Only strong and weak vaults reach this point, since only they build a prompt in
            // onCreate.
            if (vault instanceof DeviceSecurityStrongVault) {
                ((DeviceSecurityStrongVault) vault).setMasterKeyCipher(cipher);
            } else {
                ((DeviceSecurityWeakVault) vault).setAuthed();
            }
            this.setResult(Activity.RESULT_OK);
            this.finish();
        } catch (VaultError error) {
            finishWithError(error);
        }
    }

    private void onPromptError(int errorCode, @NonNull CharSequence errString) {
        VaultError error;
        // Cancel, user cancel and the negative button all count as a user cancel. The two lockout
        // codes also record a device-wide biometrics lock, temporary or permanent, before
        // reporting too many attempts.
        switch (errorCode) {
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                error = new UserCanceledAuthError();
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
                Device.getInstance().setBiometricsLock();
                error = new TooManyFailedAttemptsError();
                break;
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                Device.getInstance().setPermanentBiometricsLock();
                error = new TooManyFailedAttemptsError();
                break;
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                error = new SecurityNotAvailableError();
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                error = new BiometricsNotEnabledError();
                break;
            default:
                // Use the system's error text for any other error
                error = new VaultError(errString.toString());
        }
        finishWithError(error);
    }

    private void finishWithError(VaultError error) {
        Intent returnIntent = new Intent();
        // The starter reads the failure from the "errorJson" extra, which VaultErrors.toJSON fills
        // with code and message.
        returnIntent.putExtra("errorJson", VaultErrors.toJSON(error).toString());
        // RESULT_CANCELED with this extra marks failure; success returns RESULT_OK with no intent.
        this.setResult(Activity.RESULT_CANCELED, returnIntent);
        this.finish();
    }
}
