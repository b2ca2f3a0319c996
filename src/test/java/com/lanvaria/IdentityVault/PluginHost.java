/*
 * Test harness in place of a Cordova host: it builds a Robolectric AppCompatActivity, wraps it in
 * CordovaInterfaceImpl and initializes one plug-in against it. exec runs an action with JSON
 * arguments into a recording Callback and idles the main looper so that posted work is done before
 * the test reads the answers. answerPrompt takes the activity the plug-in started for a result,
 * runs it, lets the test act as the user and passes the activity's result back through
 * CordovaInterfaceImpl.onActivityResult with the original request code.
 */
package com.lanvaria.IdentityVault;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStoreProvider;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The host's part for the tests: an app activity, Cordova's CordovaInterfaceImpl and one plug-in. */
class PluginHost {
    final AppCompatActivity activity;
    final CordovaInterfaceImpl cordova;
    final CordovaPlugin plugin;

    PluginHost(CordovaPlugin plugin) {
        // Supplies the AndroidKeyStore type the JVM lacks; Security.addProvider ignores a provider
        // whose name is already installed, so later hosts add nothing.
        Security.addProvider(new AndroidKeyStoreProvider());
        this.activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        this.cordova = new CordovaInterfaceImpl(activity);
        this.plugin = plugin;
        // The plug-in's service name is its simple class name; no web view or preferences are
        // given.
        plugin.privateInitialize(plugin.getClass().getSimpleName(), cordova, null, null);
    }

    /** Records what the plug-in answers, in place of the WebView. */
    static class Callback extends CallbackContext {
        /**
         * Every recorded result in order; event subscriptions collect several.
         */
        final List<PluginResult> results = new ArrayList<>();
        private boolean finished;

        Callback() {
            super("callback", null);
        }

        /** As Cordova's CallbackContext: once a result keeps no callback, later ones are dropped. */
        @Override
        public void sendPluginResult(PluginResult result) {
            if (!finished) {
                results.add(result);
            }
            // For example, an event result with keepCallback true is stored and leaves the
            // callback open; the first result without it is stored and closes it.
            finished = finished || !result.getKeepCallback();
        }

        PluginResult last() {
            // Null when nothing was sent, so message, ok and code then throw NullPointerException.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        String message() {
            PluginResult result = last();
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_NULL) {
                return null;
            }
            // Strings come back raw; other types come back as the JSON text Cordova encoded, so a
            // boolean reads as "true".
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }

        boolean ok() {
            // PluginResult keeps its status as an int, hence the ordinal.
            return last().getStatus() == PluginResult.Status.OK.ordinal();
        }

        int code() throws Exception {
            // Error answers are JSON objects with a numeric code field.
            return new JSONObject(message()).getInt("code");
        }
    }

    Callback exec(String action, Object... args) throws Exception {
        Callback callback = new Callback();
        plugin.execute(action, new JSONArray(Arrays.asList(args)), callback);
        // Idling runs the work posted to the main looper, so the callback holds its answer when
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    /** Runs the activity that the plug-in started, lets the user answer it and hands its result back. */
    void answerPrompt(Runnable user) throws Exception {
        // Null, and so a NullPointerException below, if the plug-in started nothing for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The class comes from the started intent, so whatever activity the plug-in chose is the
        // one driven.
        Class<?> promptClass = Class.forName(started.intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the intent it was started
        // with.
        ActivityController<?> prompt = Robolectric.buildActivity(promptClass.asSubclass(AppCompatActivity.class), started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        user.run();
        // Idling again lets the activity handle the user's answer and set its result before that
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(prompt.get());
        Intent result = shadow.getResultIntent();
        cordova.onActivityResult(started.requestCode, shadow.getResultCode(), result);
    }
}
