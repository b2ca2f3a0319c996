/*
 * Robolectric tests for the DevicePlugin actions that report biometrics, passcode and hardware,
 * secure the window on pause and show a standalone biometric prompt. setUp gives each test a
 * strong-biometrics device with a passcode and no hardware features, and tearDown resets the
 * lockout and hide-screen settings held on the Device singleton so that no test leaks them into
 * the next one. Prompt tests drive the started prompt activity through PluginHost.answerPrompt
 * with a simulated user answer and read the error code. A lockout is expected to last until the
 * fingerprint lockout-reset broadcast is delivered.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.WindowManager;

import androidx.biometric.BiometricPrompt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPackageManager;

/** The DevicePlugin jobs, on a device set up through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
    private PluginHost host;
    /**
     * Shadow of the activity's package manager, used to switch the hardware features the plug-in
     * reports.
     */
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() {
        host = new PluginHost(new DevicePlugin());
        packageManager = shadowOf(host.activity.getPackageManager());
        device(BiometricManager.Authenticators.BIOMETRIC_STRONG, true);
    }

    @After
    public void tearDown() {
        Device.getInstance().clearBiometricsLock();
        // Resets the hide-screen setting, kept on the Device singleton, to enabled for the next
        // test.
        Device.getInstance().setHideScreenOnBackgroundEnabled(true, false);
    }

    /**
     * Unlike the vault tests' helper, this one also sets the keyguard-secure flag alongside the
     * device-secure flag.
     */
    private void device(int biometrics, boolean passcode) {
        ShadowBiometricManager biometricManager = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        biometricManager.setCanAuthenticate(biometrics != 0);
        biometricManager.setAuthenticatorType(biometrics);
        ShadowKeyguardManager keyguard = shadowOf(host.activity.getSystemService(KeyguardManager.class));
        keyguard.setIsDeviceSecure(passcode);
        keyguard.setIsKeyguardSecure(passcode);
    }

    /**
     * showBiometricPrompt needs no vault; only a prompt title is passed.
     */
    private PluginHost.Callback prompt(Runnable user) throws Exception {
        PluginHost.Callback result = host.exec("showBiometricPrompt", new JSONObject().put("androidBiometricsPromptTitle", "Sign in"));
        host.answerPrompt(user);
        return result;
    }

    @Test
    public void availableHardwareFollowsTheDeviceFeatures() throws Exception {
        // With no features set, the hardware list is an empty JSON array.
        assertEquals("[]", host.exec("getAvailableHardware").message());
        packageManager.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_FACE, true);
        assertEquals("[\"fingerprint\",\"face\"]", host.exec("getAvailableHardware").message());
    }

    @Test
    public void biometricsAndPasscodeAreReported() throws Exception {
        packageManager.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // The strength level follows the biometrics class the shadow answers.
        assertEquals("strong", host.exec("getBiometricStrengthLevel").message());
        assertEquals("true", host.exec("isBiometricsEnabled").message());
        assertEquals("true", host.exec("isBiometricsSupported").message());
        assertEquals("true", host.exec("isSystemPasscodeSet").message());
        assertEquals("granted", host.exec("isBiometricsAllowed").message());

        // With weak biometrics and no passcode, enabled and supported both report false while the
        // strength still reads weak.
        device(BiometricManager.Authenticators.BIOMETRIC_WEAK, false);
        assertEquals("weak", host.exec("getBiometricStrengthLevel").message());
        assertEquals("false", host.exec("isBiometricsEnabled").message());
        assertEquals("false", host.exec("isBiometricsSupported").message());
        assertEquals("false", host.exec("isSystemPasscodeSet").message());
    }

    @Test
    public void hiddenScreenIsSecuredOnPause() throws Exception {
        // With hide-screen off, pausing leaves FLAG_SECURE clear on the window.
        assertTrue(host.exec("setHideScreenOnBackground", false, false).ok());
        assertEquals("false", host.exec("isHideScreenOnBackgroundEnabled").message());
        host.plugin.onPause(false);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        assertTrue(host.exec("setHideScreenOnBackground", true, false).ok());
        assertEquals("true", host.exec("isHideScreenOnBackgroundEnabled").message());
        // Once hide-screen is on, onPause sets FLAG_SECURE and onResume clears it again.
        host.plugin.onPause(false);
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        host.plugin.onResume(false);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // A first argument that is not a boolean is refused.
        assertFalse(host.exec("setHideScreenOnBackground", "yes", false).ok());
    }

    @Test
    public void secureHardwareMeansStrongBox() throws Exception {
        // Secure hardware follows the StrongBox keystore feature.
        assertEquals("false", host.exec("hasSecureHardware").message());
        packageManager.setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
        assertEquals("true", host.exec("hasSecureHardware").message());
    }

    @Test
    public void biometricPromptAnswersAsTheUserDid() throws Exception {
        // These codes differ from the vault's: success is OK, cancel answers 2, no hardware 3,
        // none enrolled 6, and the unmapped vendor error 0.
        assertTrue(prompt(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully).ok());
        assertEquals(2, prompt(ShadowBiometricPrompt::cancelCurrentSession).code());
        assertEquals(3, prompt(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_HW_NOT_PRESENT, "No sensor")).code());
        assertEquals(6, prompt(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_NO_BIOMETRICS, "None enrolled")).code());
        assertEquals(0, prompt(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_VENDOR, "Sensor dirty")).code());
    }

    @Test
    public void lockoutLastsUntilTheResetBroadcast() throws Exception {
        // Both a temporary and a permanent lockout answer 5 and mark the device as locked out.
        assertEquals(5, prompt(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")).code());
        assertEquals("true", host.exec("isLockedOutOfBiometrics").message());
        // While locked out, a prompt answers 5 even though the user does nothing.
        assertEquals(5, prompt(() -> { }).code());

        // The broadcast reaches its receiver only once the main looper is idled, which is why the
        // flag is read after that.
        host.activity.sendBroadcast(new Intent("com.android.server.fingerprint.ACTION_LOCKOUT_RESET"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", host.exec("isLockedOutOfBiometrics").message());

        // A permanent lockout is lifted by the same broadcast in this test.
        assertEquals(5, prompt(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_LOCKOUT_PERMANENT, "Locked")).code());
        assertEquals("true", host.exec("isLockedOutOfBiometrics").message());
        host.activity.sendBroadcast(new Intent("com.android.server.fingerprint.ACTION_LOCKOUT_RESET"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", host.exec("isLockedOutOfBiometrics").message());
    }
}
