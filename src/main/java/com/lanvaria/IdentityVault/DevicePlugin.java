package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge to the Device checks and the biometric prompt. Each call is answered once, and
 * the callback is then released.
 */
public class DevicePlugin extends CordovaPlugin {
    private static final String TAG = "DevicePlugin";
    /**
     * Set in initialize; the receiver and the lifecycle hooks rely on it being present.
     */
    private static Device device;
    private CallbackContext biometricCallbackContext;
    /**
     * Identifies the prompt result in onActivityResult, so it must not clash with other request
     * codes used by the app.
     */
    private static final int REQUEST_CODE_BIOMETRIC = 65500;
    private static final String ACTION_LOCKOUT_RESET = "com.android.server.fingerprint.ACTION_LOCKOUT_RESET";
    private static final int NAV_BAR_MODE_GESTURAL = 2;
    private final BroadcastReceiver lockoutReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A system lockout reset lifts both the timed lock and the permanent lock.
            if (ACTION_LOCKOUT_RESET.equals(intent.getAction())) {
                device.clearBiometricsLock();
            }
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        device = Device.getInstance();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        cordova.getContext().registerReceiver(lockoutReceiver, new IntentFilter(ACTION_LOCKOUT_RESET), null, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cordova.getContext().unregisterReceiver(lockoutReceiver);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // FLAG_SECURE is set on pause so the recent-apps preview and screenshots show a blank
        // window.
        if (device.isHideScreenOnBackgroundEnabled()) {
            cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        boolean usesGestureNavigation = usesGestureNavigation(cordova.getContext());
        // Without gesture navigation the flag is cleared on every resume, whatever the setting.
        // With gesture navigation it is set again while hiding is enabled.
        if (!usesGestureNavigation) {
            cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else if (device.isHideScreenOnBackgroundEnabled()) {
            cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        // Returns true for every action; an unrecognized action gets no result at all.
        switch(action) {
            case "getAvailableHardware":
                this.getAvailableHardware(args, callbackContext);
                break;
            case "isLockedOutOfBiometrics":
                this.isLockedOutOfBiometrics(args, callbackContext);
                break;
            case "getBiometricStrengthLevel":
                this.getBiometricStrengthLevel(args, callbackContext);
                break;
            case "isHideScreenOnBackgroundEnabled":
                this.isHideScreenOnBackgroundEnabled(args, callbackContext);
                break;
            case "hasSecureHardware":
                this.hasSecureHardware(args, callbackContext);
                break;
            case "showBiometricPrompt":
                this.showBiometricPrompt(args, callbackContext);
                break;
            case "setHideScreenOnBackground":
                this.setHideScreenOnBackground(args, callbackContext);
                break;
            case "isSystemPasscodeSet":
                this.isSystemPasscodeSet(args, callbackContext);
                break;
            case "isBiometricsAllowed":
                this.isBiometricsAllowed(args, callbackContext);
                break;
            case "isBiometricsEnabled":
                this.isBiometricsEnabled(args, callbackContext);
                break;
            case "isBiometricsSupported":
                this.isBiometricsSupported(args, callbackContext);
                break;
        }
        return true;
    }

    /**
    * Gets the hardware available. Does not check if any biometrics have been enrolled. Will return an empty array if none available
    * @param args - args from JS call
    * @param callbackContext - js call result context
    **/
    private void getAvailableHardware(final JSONArray args, final CallbackContext callbackContext) {
        success(callbackContext, device.getAvailableHardware(cordova.getActivity()));
    }

    private void isLockedOutOfBiometrics(final JSONArray args, final CallbackContext callbackContext) {
        success(callbackContext, device.isLockedOutOfBiometrics());
    }

    /**
        * Returns the strength level of biometrics on the device.
        * @param args - args from JS call
        * @param callbackContext - js call result context
        * */
    private void getBiometricStrengthLevel(final JSONArray args, final CallbackContext callbackContext) {
        success(callbackContext, device.getBiometricStrengthLevel(cordova.getActivity()));
    }

    /**
    * Retrieves if the app UI is hidden when it enters the background
    * @param args - args from JS call
    * @param callbackContext - js call result context
    **/
    private void isHideScreenOnBackgroundEnabled(final JSONArray args, final CallbackContext callbackContext) {
        success(callbackContext, device.isHideScreenOnBackgroundEnabled());
    }

    /**
     * Gets whether the device supports storing keys and encrypted data in the secure hardware
     * @param args - args from JS call
     * @param callbackContext - js call result context
     */
    private void hasSecureHardware(final JSONArray args, final CallbackContext callbackContext){
        success(callbackContext, device.hasSecureHardware(cordova.getContext()));
    }

    /**
     * Shows the native biometric prompt
     * @param args - args from JS call
     * @param callbackContext - js call result context
     */
    private void showBiometricPrompt(final JSONArray args, final CallbackContext callbackContext) {
        // Only one prompt is tracked. A second call before the result arrives replaces the first
        // callback, and the first is never answered.
        biometricCallbackContext = callbackContext;
        try {
            // args[0] must be a JSON object; otherwise the call fails at once and no prompt opens.
            final String promptConfig = args.getJSONObject(0).toString();

            cordova.getActivity().runOnUiThread(() -> {
                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), NonVaultBiometricPromptActivity.class);
                intent.putExtra("promptConfig", promptConfig);
                // Passing this plugin routes the result back to its onActivityResult.
                cordova.startActivityForResult(this, intent, REQUEST_CODE_BIOMETRIC);
            });
        } catch (JSONException e) {
            error(callbackContext, new DeviceError(e.getLocalizedMessage()));
        }
    }

    /**
     * Handles Biometric prompt activity result
     * @param requestCode - original request code sent with cordova.startActivityForResult(...)
     * @param resultCode - RESULT_OK or RESULT_CANCELED
     * @param intent - intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_BIOMETRIC) {
            if (resultCode == Activity.RESULT_OK) {
                success(biometricCallbackContext);
            } else {
                // A non-OK result is expected to carry an "errorJson" string. If it does not
                // parse, a generic unhandled error is sent instead.
                String errorJsonStr = intent.getStringExtra("errorJson");
                try {
                    JSONObject errorJson = new JSONObject(errorJsonStr);
                    error(biometricCallbackContext, errorJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(errorJsonStr);
                    error(biometricCallbackContext, new DeviceError());
                }
            }

            // Cleared so that a finished call is not answered again.
            biometricCallbackContext = null;
        }
    }

    /**
     * Sets if the app UI is hidden when it enters the background
     * @param args - args from JS call
     * @param callbackContext - js call result context
     **/
    private void setHideScreenOnBackground(final JSONArray args, final CallbackContext callbackContext) {
        try {
            // Both booleans are read before anything is stored, so a missing or bad second value
            // leaves both settings unchanged.
            boolean hide = args.getBoolean(0);
            boolean dim = args.getBoolean(1);
            device.setHideScreenOnBackgroundEnabled(hide,dim);
            success(callbackContext);
        } catch (JSONException e) {
            error(callbackContext, new DeviceError("could not parse boolean value for 'enabled'"));
        }
    }

    /**
     * Checks to see if the user has enabled a device passcode
     * @param args - args from JS call
     * @param callbackContext - js call result context
     **/
    private void isSystemPasscodeSet(final JSONArray args, final CallbackContext callbackContext) {
        success(callbackContext, device.isDevicePasscodeSet(cordova.getActivity()));
    }

    /**
     * Checks to see if biometrics are setup on the device
     * @param args - args from JS call
     * @param callbackContext - js call result context
     **/
    private void isBiometricsEnabled(final JSONArray args, final CallbackContext callbackContext) {
        success(callbackContext, device.isBiometricsEnabled(cordova.getActivity()));
    }

    /**
     * Checks to see if biometrics are supported on the device
     * @param args - args from JS call
     * @param callbackContext - js call result context
     * */
    private void isBiometricsSupported(final JSONArray args, final CallbackContext callbackContext) {
        success(callbackContext, device.isBiometricsSupported(cordova.getActivity()));
    }

    /**
     * Checks to see if biometrics are allowed on the device.
     * Currently always granted for Android.
     * @param args - args from JS call
     * @param callbackContext - js call result context
     * */
    private void isBiometricsAllowed(final JSONArray args, final CallbackContext callbackContext) {
        // Always "granted"; no permission is checked.
        success(callbackContext, "granted");
    }

    private void success(final CallbackContext callbackContext, boolean result) {
        PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
        pr.setKeepCallback(false); // release status callback in JS side
        callbackContext.sendPluginResult(pr);
    }

    private void success(final CallbackContext callbackContext, String result) {
        PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
        pr.setKeepCallback(false); // release status callback in JS side
        callbackContext.sendPluginResult(pr);
    }

    private void success(final CallbackContext callbackContext, final JSONArray result) {
        // A null array is sent as an empty one.
        JSONArray safeResult = result != null ? result : new JSONArray();
        PluginResult pr = new PluginResult(PluginResult.Status.OK, safeResult);
        pr.setKeepCallback(false); // release status callback in JS side
        callbackContext.sendPluginResult(pr);
    }

    private void success(final CallbackContext callbackContext) {
        // Sent with a null payload, so the JS side receives only the success.
        PluginResult pr = new PluginResult(PluginResult.Status.OK, (String) null);
        pr.setKeepCallback(false); // release status callback in JS side
        callbackContext.sendPluginResult(pr);
    }

    private void error(final CallbackContext callbackContext, DeviceError error) {
        error(callbackContext, DeviceErrors.toJSON(error));
    }

    private void error(final CallbackContext callbackContext, JSONObject error) {
        PluginResult pr = new PluginResult(PluginResult.Status.ERROR, error);
        pr.setKeepCallback(false); // release status callback in JS side
        callbackContext.sendPluginResult(pr);
    }

    /**
     * Determines whether the user prefers gesture navigation.
     *
     * @param context Needed to introspect.
     * @return `true` iff the user must use gesture navigation.
     */
    private boolean usesGestureNavigation(Context context) {
        boolean usesGestureNav = false;
        final Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such resource, and gesture navigation
        // is then taken as off.
        final int resourceId = resources.getIdentifier("config_navBarInteractionMode",
                "integer", "android");
        if (resourceId > 0) {
            // The resource value is compared with NAV_BAR_MODE_GESTURAL; any other mode counts as
            // not gestural.
            usesGestureNav = NAV_BAR_MODE_GESTURAL == resources.getInteger(resourceId);
        }
        return usesGestureNav;
    }
}
