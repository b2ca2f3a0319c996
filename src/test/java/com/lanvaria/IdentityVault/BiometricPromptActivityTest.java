/*
 * Robolectric tests for DeviceSecurity vaults, which stay locked until a biometric prompt started
 * by the requestBiometricPrompt action succeeds. Each test sets what the shadow BiometricManager
 * and KeyguardManager report through device, sets a vault up through config, and then drives the
 * started prompt activity with a simulated user answer through PluginHost.answerPrompt. The
 * assertions fix the vault error code each prompt outcome answers, and which vault class
 * VaultManager holds for a given device and configuration. Each test uses its own vault key.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;

import androidx.biometric.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** DeviceSecurity vaults unlocked through requestBiometricPrompt and BiometricPromptActivity. */
@RunWith(RobolectricTestRunner.class)
public class BiometricPromptActivityTest {
    /**
     * Fresh for each test through setUp; it wraps a VaultPlugin on its own Robolectric activity.
     */
    private PluginHost host;

    @Before
    public void setUp() {
        host = new PluginHost(new VaultPlugin());
        // Default device: strong biometrics and a passcode set; a test that needs another device
        // calls device again before it sets up a vault.
        device(BiometricManager.Authenticators.BIOMETRIC_STRONG, true);
    }

    /**
     * A biometrics value of 0 makes the shadow manager refuse to authenticate; any nonzero
     * Authenticators value becomes the one class it answers. Passcode only sets whether the device
     * counts as secure.
     */
    private void device(int biometrics, boolean passcode) {
        ShadowBiometricManager biometricManager = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        biometricManager.setCanAuthenticate(biometrics != 0);
        biometricManager.setAuthenticatorType(biometrics);
        shadowOf(host.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(passcode);
    }

    /**
     * Fails the test at once if setup is not OK, so later asserts always run against a vault that
     * setup accepted.
     */
    private JSONObject config(String key, String deviceSecurityType) throws Exception {
        JSONObject config = new JSONObject().put("key", key).put("type", "DeviceSecurity").put("deviceSecurityType", deviceSecurityType);
        assertTrue(host.exec("setup", config).ok());
        return config;
    }

    /**
     * The callback is returned only after answerPrompt has handed the prompt activity's result
     * back to Cordova, so it is read after the user's answer.
     */
    private PluginHost.Callback prompt(JSONObject config, Runnable user) throws Exception {
        PluginHost.Callback result = host.exec("requestBiometricPrompt", config);
        host.answerPrompt(user);
        return result;
    }

    @Test
    public void strongVaultUnlocksAfterThePrompt() throws Exception {
        JSONObject config = config("strong", "Biometrics");
        // The error subscription keeps collecting results, so the empty check below shows that the
        // locked read raised no error event.
        PluginHost.Callback errors = host.exec("onError", config);
        assertTrue(host.exec("setValue", config, "token", "abc").ok());
        host.exec("lock", config);

        // 15 is the code these tests expect from a locked vault, for reads and writes alike.
        assertEquals(15, host.exec("getValue", config, "token").code());
        assertTrue(errors.results.isEmpty());

        // A successful prompt unlocks the vault, so the same read now returns the stored value.
        assertTrue(prompt(config, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully).ok());
        assertEquals("abc", host.exec("getValue", config, "token").message());
        // With strong biometrics, a Biometrics vault is held as the strong DeviceSecurity vault
        // class.
        assertTrue(VaultManager.getVault("strong") instanceof DeviceSecurityStrongVault);
    }

    @Test
    public void weakVaultUnlocksAfterThePrompt() throws Exception {
        device(BiometricManager.Authenticators.BIOMETRIC_WEAK, true);
        // Robolectric's BiometricManager answers one class for every query: on a device with weak
        // biometrics only, a Both vault that prefers the system passcode is the weak vault
        JSONObject config = config("weak", "Both").put("androidBiometricsPreferStrongVaultOrSystemPasscode", "SystemPasscode");
        // The new weak vault starts locked, so even its first write is refused with 15 until a
        // prompt succeeds.
        assertEquals(15, host.exec("setValue", config, "token", "abc").code());
        assertTrue(VaultManager.getVault("weak") instanceof DeviceSecurityWeakVault);

        assertTrue(prompt(config, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully).ok());
        assertTrue(host.exec("setValue", config, "token", "abc").ok());
        host.exec("lock", config);
        assertEquals(15, host.exec("getValue", config, "token").code());

        // After lock a prompt is needed again; its answer goes unchecked here and the read below
        // proves the unlock.
        prompt(config, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertEquals("abc", host.exec("getValue", config, "token").message());
    }

    @Test
    public void promptErrorsAnswerVaultErrors() throws Exception {
        JSONObject config = config("prompt-errors", "Both");
        host.exec("setValue", config, "token", "abc");
        host.exec("lock", config);

        // Cancelling the prompt answers 8.
        assertEquals(8, prompt(config, ShadowBiometricPrompt::cancelCurrentSession).code());
        // A lockout answers 7 and also marks the shared Device as locked out of biometrics.
        assertEquals(7, prompt(config, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")).code());
        assertTrue(Device.getInstance().isLockedOutOfBiometrics());
        // The prompts from here on run while that lockout is still recorded; the test expects 5
        // for a missing sensor and 13 for no enrolled biometrics.
        assertEquals(5, prompt(config, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_HW_NOT_PRESENT, "No sensor")).code());
        assertEquals(13, prompt(config, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_NO_BIOMETRICS, "None enrolled")).code());
        // An error the plug-in does not map still passes the prompt's message text through in its
        // answer.
        PluginHost.Callback other = prompt(config, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_VENDOR, "Sensor dirty"));
        assertTrue(other.message().contains("Sensor dirty"));
        // None of the failed prompts unlocked the vault.
        assertEquals(15, host.exec("getValue", config, "token").code());
        // Device is a singleton kept across tests, so the lockout recorded above is cleared here.
        Device.getInstance().clearBiometricsLock();
    }

    @Test
    public void otherVaultTypesHaveNoPrompt() throws Exception {
        // Set up by hand because config always forces the DeviceSecurity type.
        JSONObject config = new JSONObject().put("key", "no-prompt").put("type", "SecureStorage").put("deviceSecurityType", "Both");
        host.exec("setup", config);
        host.exec("setValue", config, "a", "1");
        // The user does nothing; a vault type without a prompt is expected to answer 5.
        assertEquals(5, prompt(config, () -> { }).code());
    }

    @Test
    public void deviceWithoutTheChosenSecurityRefusesTheVault() throws Exception {
        // No biometrics class at all and no passcode.
        device(0, false);
        // Setup still succeeds on this device, as config asserts; the first write is what is
        // refused, with 13 for missing biometrics and 11 for a missing passcode.
        assertEquals(13, host.exec("setValue", config("no-biometrics", "Biometrics"), "a", "1").code());
        assertEquals(11, host.exec("setValue", config("no-passcode", "SystemPasscode"), "a", "1").code());
        // clearing skips those checks, also where a Both vault falls back to SystemPasscode
        assertTrue(host.exec("clear", config("clear-anyway", "Both")).ok());
    }
}
