/*
 * Bridges calls from a Cordova web view to one VaultManager that lives as long as this plugin
 * instance. execute maps each action name to a handler. Most handlers read the config object from
 * the first argument, read any further positional arguments and call the manager. They then answer
 * the callback once, turning a VaultError into an error result. The event handlers
 * onConfigChanged, onLock, onUnlock and onError register functions with the manager that answer
 * with keepCallback set, so one JavaScript callback receives repeated events. The biometric prompt
 * starts a separate activity and keeps its callback in a field until onActivityResult answers it
 * and clears it.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.arch.core.util.Function;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaultPlugin extends CordovaPlugin {

    /**
     * Tags the biometric activity launch so that onActivityResult can tell its result apart;
     * results carrying any other request code are ignored.
     */
    private static final int REQUEST_CODE_BIOMETRIC = 0xFFDC;

    /**
     * Holds the callback of the most recent requestBiometricPrompt call; a later request replaces
     * it, so whatever result arrives next answers the newer callback.
     */
    private CallbackContext biometricCallbackContext;

    /**
     * Maps a vault's config key to the callback that onError registered for it; registering again
     * for the same key replaces the earlier callback.
     */
    private final HashMap<String, CallbackContext> errorCallbacks = new HashMap<>();

    /**
     * A single manager is shared by every action, so the state it keeps persists between separate
     * JavaScript calls on this plugin instance.
     */
    private final VaultManager vaultManager = new VaultManager();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Tells the manager the app went to the background each time the hosting activity stops.
        this.vaultManager.vaultManagerAppEnteredBackground();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {

        // Every action reports through callbackContext, unknown ones included, which get a
        // VaultError naming the action; so execute returns true in every case.
        switch (action) {
            case "appResumed":
                appResumed(args, callbackContext);
                break;
            case "clear":
                clear(args, callbackContext);
                break;
            case "doesVaultExist":
                this.doesVaultExist(args, callbackContext);
                break;
            case "exportVault":
                this.exportVault(args, callbackContext);
                break;
            case "getVaultConfig":
                this.getVaultConfig(args, callbackContext);
                break;
            case "importVault":
                this.importVault(args, callbackContext);
                break;
            case "isEmpty":
                this.isEmpty(args, callbackContext);
                break;
            case "isLocked":
                isLocked(args, callbackContext);
                break;
            case "getKeys":
                this.getKeys(args, callbackContext);
                break;
            case "getValue":
                this.getValue(args, callbackContext);
                break;
            case "lock":
                lock(args, callbackContext);
                break;
            case "onConfigChanged":
                this.onConfigChanged(args, callbackContext);
                break;
            case "onError":
                onError(args, callbackContext);
                break;
            case "onLock":
                onLock(args, callbackContext);
                break;
            case "onUnlock":
                onUnlock(args, callbackContext);
                break;
            case "removeValue":
                this.removeValue(args, callbackContext);
                break;
            case "setup":
                setup(args, callbackContext);
                break;
            case "setValue":
                setValue(args, callbackContext);
                break;
            case "setCustomPasscode":
                setCustomPasscode(args, callbackContext);
                break;
            case "unlock":
                unlock(args, callbackContext);
                break;
            case "updateConfig":
                updateConfig(args, callbackContext);
                break;
            case "requestBiometricPrompt":
                requestBiometricPrompt(args, callbackContext);
                break;
            default:
                sendErrorResult(callbackContext, new VaultError("Method not found: " + action));
                break;
        }

        return true;
    }

    void appResumed(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            vaultManager.vaultManagerAppResumed(config);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    void clear(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            vaultManager.clear(config);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    @Deprecated
    void doesVaultExist(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            boolean result = vaultManager.doesVaultExist(config);
            // Booleans are sent as the strings "true" or "false", not as JSON booleans, so the
            // caller receives text.
            this.sendResult(callbackContext, result ? "true" : "false");
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void exportVault(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            String exportData = vaultManager.exportVault(config);
            this.sendResult(callbackContext, exportData);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void importVault(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            // Index 0 always holds the config, so extra arguments such as this JSON string start
            // at index 1.
            String json = this.getPositionalArg(args, 1,"json");
            vaultManager.importVault(config, json);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void isEmpty(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            boolean empty = vaultManager.isEmpty(config);
            this.sendResult(callbackContext, empty ? "true" : "false");
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void isLocked(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            boolean result = vaultManager.isLocked(config);
            this.sendResult(callbackContext, result ? "true" : "false");
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    void getKeys(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            String keys = vaultManager.getKeys(config);
            this.sendResult(callbackContext, keys);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void getValue(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            String key = this.getPositionalArg(args, 1, "key");
            String value = this.vaultManager.getValue(config, key);
            this.sendResult(callbackContext, value);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void getVaultConfig(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            IdentityVaultConfig vaultConfig = vaultManager.getVaultConfig(config);
            // The resolved config is serialised back to a JSON string, because results are sent
            // only as strings.
            this.sendResult(callbackContext, vaultConfig.toJSONObject().toString());
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void lock(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            vaultManager.lock(config);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    void requestBiometricPrompt(JSONArray args, CallbackContext callbackContext) {
        // Stored before the config is parsed, so after a config error this field still points at
        // the callback that was just answered with that error.
        this.biometricCallbackContext = callbackContext;

        try {
            IdentityVaultConfig config = this.getConfig(args);

            // The launch runs on the UI thread. The plugin is passed as the result receiver so
            // that onActivityResult fires with REQUEST_CODE_BIOMETRIC. Only the config key travels
            // to the prompt activity, as the "key" extra.
            this.cordova.getActivity().runOnUiThread(() -> {
                Intent intent = new Intent(this.cordova.getActivity().getApplicationContext(), BiometricPromptActivity.class);
                intent.putExtra("key", config.key);
                this.cordova.startActivityForResult(this, intent, REQUEST_CODE_BIOMETRIC);
            });

        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void removeValue(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            String key = this.getPositionalArg(args, 1, "key");
            this.vaultManager.removeValue(config, key);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void setCustomPasscode(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            String passcode = this.getPositionalArg(args, 1, "passcode");
            vaultManager.setCustomPasscode(config, passcode);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void setValue(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            String key = this.getPositionalArg(args, 1, "key");
            String value = this.getPositionalArg(args, 2, "value");
            this.vaultManager.setValue(config, key, value);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        } catch (ClassCastException e) {
            this.sendErrorResult(callbackContext, new InvalidArgumentsError("key must be a string"));
        }
    }

    void unlock(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            vaultManager.unlock(config);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    void updateConfig(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);
            vaultManager.updateConfig(config);
            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void onConfigChanged(JSONArray args, CallbackContext callbackContext) {
        // Each config change from the manager is sent as a JSON string with keepCallback true, so
        // the same callback keeps receiving updates. args is never read, so no config is parsed
        // here.
        Function<IdentityVaultConfig, Void> configChanged = config -> {
            try {
                this.sendResult(callbackContext, config.toJSONObject().toString(), true);
            } catch (VaultError error) {
                this.sendErrorResult(callbackContext, error);
            }
            return null;
        };
        vaultManager.onConfigChanged(configChanged);
    }

    void onLock(JSONArray args, CallbackContext callbackContext) {
        // The Boolean carried by each lock event is reported as an object such as
        // {"timeout":true}, with the callback kept open for the next event.
        Function<Boolean, Void> lockStateChanged = event -> {
            try {
                JSONObject object = new JSONObject();
                object.put("timeout", event);
                this.sendResult(callbackContext, object.toString(), true);
            } catch (JSONException e) {
                this.sendErrorResult(callbackContext, new VaultError(e.toString()));
            }
            return null;
        };
        try {
            IdentityVaultConfig config = this.getConfig(args);
            vaultManager.onLock(config, lockStateChanged);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void onUnlock(JSONArray args, CallbackContext callbackContext) {
        // Each unlock event sends an empty success with keepCallback true, so the callback stays
        // open for later unlocks.
        Function<Void, Void> lockStateChanged = vd -> {
            this.sendEmptyResult(callbackContext, true);
            return null;
        };
        try {
            IdentityVaultConfig config = this.getConfig(args);
            vaultManager.onUnlock(config, lockStateChanged);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    void onError(JSONArray args, CallbackContext callbackContext) {
        // Looks up the callback by the vault key carried in the error event, not by the
        // callbackContext captured here. Errors therefore reach whichever callback was registered
        // last for that key, and are dropped when none is registered.
        Function<ErrorCallbackArgs, Void> errorHandler = errorArgs -> {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, errorArgs.error);
            result.setKeepCallback(true);
            CallbackContext errorCallbackContext = this.errorCallbacks.get(errorArgs.vaultKey);
            if (errorCallbackContext != null) {
                errorCallbackContext.sendPluginResult(result);
            }
            return null;
        };
        try {
            IdentityVaultConfig config = this.getConfig(args);
            // The map entry is put before the manager gets the handler, so the handler can find it
            // from its first call.
            errorCallbacks.put(config.key, callbackContext);

            vaultManager.onError(config, errorHandler);
        } catch (VaultError error) {
            this.sendErrorResult(callbackContext, error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("IV", "in onActivityResult");
        Log.d("IV", "requestCode: " + requestCode);
        Log.d("IV",  "REQUEST_CODE_BIOMETRIC: " + REQUEST_CODE_BIOMETRIC);
        Log.d("IV",  "resultCode: " + resultCode);
        Log.d("IV",  "Activity.RESULT_OK: " + Activity.RESULT_OK);
        Log.d("IV",  "Intent data is null: " + (intent == null));

        // A result for another request code returns here and leaves biometricCallbackContext
        // untouched.
        if (requestCode != REQUEST_CODE_BIOMETRIC) return;

        // RESULT_OK answers with an empty success. Any other code expects an "errorJson" string
        // extra holding a JSON object, which is forwarded unchanged as the error payload.
        if (resultCode == Activity.RESULT_OK) {
            this.sendEmptyResult(this.biometricCallbackContext);
        } else {
            String errorJson = "";

            try {
                errorJson = intent.getStringExtra("errorJson");
                JSONObject error = new JSONObject(errorJson);
                this.sendErrorResult(this.biometricCallbackContext, error);
            } catch (NullPointerException e) {
                e.printStackTrace();
                VaultError error = new VaultError();
                this.sendErrorResult(this.biometricCallbackContext, error);
            } catch (JSONException e) {
                e.printStackTrace();
                System.out.println(errorJson);
                VaultError error = new VaultError();
                this.sendErrorResult(this.biometricCallbackContext, error);
            }
        }

        // Cleared after every biometric result handled here, success or failure, so a stale
        // callback is not answered twice.
        this.biometricCallbackContext = null;
    }

    private void setup(JSONArray args, final CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = this.getConfig(args);

            // Unlike the other handlers, setup also hands the manager the current Cordova
            // activity.
            vaultManager.setup(config, this.cordova.getActivity());

            this.sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    private IdentityVaultConfig getConfig(JSONArray args) throws InvalidArgumentsError {
        try {
            // A JSONException from reading args[0] or from building the config in this block is
            // turned into an InvalidArgumentsError below.
            JSONObject jsonObject = args.getJSONObject(0);
            return new IdentityVaultConfig(jsonObject);
        } catch (JSONException e) {
            String message = e.getLocalizedMessage();
            // org.json reports a missing key as "No value for <name>". Stripping that prefix
            // leaves the property name, so "No value for key" becomes a message naming the 'key'
            // property.
            if (message.contains("No value for ")) {
                String key = message.replace("No value for ", "");
                throw new InvalidArgumentsError(String.format("Config object is missing the required '%s' property. [Docs: https://ionic.io/docs/identity-vault/interfaces/identityvaultconfig]", key));
            } else {
                throw new InvalidArgumentsError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Error results set keepCallback false, which closes the callback even on event channels. A
     * JSONException inside onLock's handler therefore ends that listener.
     */
    private void sendErrorResult(final CallbackContext callbackContext, VaultError error) {
        JSONObject jsonError = VaultErrors.toJSON(error);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, jsonError);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void sendErrorResult(final CallbackContext callbackContext, JSONObject jsonError) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, jsonError);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void sendEmptyResult(final CallbackContext callbackContext) {
        sendEmptyResult(callbackContext, false);
    }

    private void sendEmptyResult(final CallbackContext callbackContext, Boolean keepCallback) {
        // The cast picks PluginResult's String constructor among its overloads, giving an OK
        // result with no payload.
        PluginResult result = new PluginResult(PluginResult.Status.OK, (String) null);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    private void sendResult(final CallbackContext callbackContext, String result) {
        this.sendResult(callbackContext, result, false);
    }

    private void sendResult(final CallbackContext callbackContext, String result, Boolean keepCallback) {
        PluginResult vaultResult = new PluginResult(PluginResult.Status.OK, result);
        vaultResult.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(vaultResult);
    }

    /**
     * JSONArray.isNull is true for both a null value and an index past the end, so either case
     * throws "<name> missing"; for example, setValue given two arguments fails with "value
     * missing". Any other value is returned raw, cast unchecked to the caller's type.
     */
    private <T> T getPositionalArg(JSONArray args, int index, String name) throws InvalidArgumentsError {
        if (args.isNull(index)) {
            throw new InvalidArgumentsError(name + " missing");
        }
        return (T) args.opt(index);
    }
}
