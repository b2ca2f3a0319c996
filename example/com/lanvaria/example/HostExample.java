/*
 * Runs one scripted session through Cordova's real plug-in dispatch and prints every call and
 * answer, so the output reads as a transcript. run() prepares the device, builds the
 * PluginManager, then drives three vaults with different types and the device plug-in. Each call
 * goes through vault(), which builds the JSON argument array, and then exec(), which numbers the
 * callback and drains the main looper before returning. Calls that start a prompt activity must be
 * followed by answerPrompt() before any call that depends on the prompt's outcome.
 */
package com.lanvaria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The host's part, as a Cordova app does it: Cordova's CordovaInterfaceImpl and PluginManager create
 * both plug-ins by class name and call them; a WebView stand-in prints each PluginResult. Robolectric
 * is the device, and the user answers each biometric prompt successfully.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;
    /**
     * Counter behind the callback ids; exec() pre-increments it, so ids run "IdentityVault1",
     * "IdentityVault2", and so on across both services.
     */
    private int callbacks;

    @Test
    public void run() throws Exception {
        // the device: strong biometrics, a passcode and the Android keystore
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Shadow.extract gives Robolectric's control object for the system BiometricManager, so
        // the next lines decide what it reports.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);

        // the app: Cordova's own plug-in host, and a WebView that prints what the plug-ins answer
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CordovaWebView.class},
            (proxy, method, args) -> {
                // Every other CordovaWebView method does nothing and returns null; only
                // sendPluginResult is observed.
                if (method.getName().equals("sendPluginResult")) {
                    PluginResult result = (PluginResult) args[0];
                    // The status arrives as an int, used here as an index into Status.values() to
                    // print its name; args[1] is the callback id.
                    System.out.println("  <- " + args[1] + ": " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                }
                return null;
            });
        cordova = new CordovaInterfaceImpl(activity);
        // The third PluginEntry argument is onload: IonicDevice is created by init(), and
        // IdentityVault is created on its first exec.
        pluginManager = new PluginManager(webView, cordova, Arrays.asList(
            new PluginEntry("IdentityVault", "com.lanvaria.IdentityVault.VaultPlugin", false),
            new PluginEntry("IonicDevice", "com.lanvaria.IdentityVault.DevicePlugin", true)));
        // init() must run before the first exec so the manager has its plug-ins set up.
        pluginManager.init();

        // The config object is always sent as the first element of the argument array; extra
        // strings follow it.
        String secure = "{\"key\":\"app-secrets\",\"type\":\"SecureStorage\",\"deviceSecurityType\":\"Both\"}";
        vault(secure, "setup");
        vault(secure, "setValue", "username", "ada");
        vault(secure, "setValue", "token", "abc123");
        vault(secure, "getKeys");
        vault(secure, "getValue", "token");
        // Sends only the config with no key argument, to print how the plug-in answers that call.
        vault(secure, "getValue");

        String passcode = "{\"key\":\"pin-vault\",\"type\":\"CustomPasscode\",\"deviceSecurityType\":\"Both\"}";
        vault(passcode, "setCustomPasscode", "1234");
        vault(passcode, "setValue", "token", "pin-protected");
        vault(passcode, "lock");
        vault(passcode, "isLocked");
        vault(passcode, "unlock");
        // Supplies the passcode again before the unlock that follows, after the earlier unlock on
        // the locked vault.
        vault(passcode, "setCustomPasscode", "1234");
        vault(passcode, "unlock");
        vault(passcode, "getValue", "token");

        String device = "{\"key\":\"bio-vault\",\"type\":\"DeviceSecurity\",\"deviceSecurityType\":\"Biometrics\"}";
        vault(device, "setValue", "token", "biometric-protected");
        vault(device, "lock");
        // This unlock comes before any prompt has been passed; the second unlock below follows
        // requestBiometricPrompt and answerPrompt.
        vault(device, "unlock");
        vault(device, "requestBiometricPrompt");
        answerPrompt();
        vault(device, "unlock");
        vault(device, "getValue", "token");

        exec("IonicDevice", "getBiometricStrengthLevel", "[]");
        exec("IonicDevice", "showBiometricPrompt", "[{\"androidBiometricsPromptTitle\":\"Sign in\"}]");
        answerPrompt();
    }

    private void vault(String config, String action, String... args) {
        // Produces "[config,\"a\",\"b\"]"; for example, vault(secure, "getValue", "token") sends
        // [{"key":"app-secrets",...},"token"]. Each arg is inserted unescaped, so it must hold no
        // quote or backslash.
        StringBuilder json = new StringBuilder("[").append(config);
        for (String arg : args) {
            json.append(",\"").append(arg).append('"');
        }
        exec("IdentityVault", action, json.append(']').toString());
    }

    private void exec(String service, String action, String args) {
        // Pre-increment makes the first id end in 1.
        String callbackId = service + ++callbacks;
        System.out.println("-> " + callbackId + " " + action + " " + args);
        pluginManager.exec(service, action, callbackId, args);
        // Runs every task queued on the main looper, so results that plug-ins post there are
        // printed before the next call is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the prompt activity that a plug-in started; the user passes it, and its result goes back to Cordova. */
    private void answerPrompt() throws Exception {
        // Takes the activity that the last plug-in call started for result; if none was started,
        // started is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Class<? extends AppCompatActivity> promptClass =
            Class.forName(started.intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        // setup() drives the prompt activity through onCreate with the plug-in's own intent, so it
        // reads the same extras and begins authenticating.
        ActivityController<? extends AppCompatActivity> prompt = Robolectric.buildActivity(promptClass, started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("   (the user passes the biometric prompt)");
        // Succeeds the biometric session that Robolectric's shadow holds as current, which fires
        // the prompt's success callback.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(prompt.get());
        // Cordova routes the request code, result code and result intent to the plug-in that
        // started the activity for result.
        cordova.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
    }
}
