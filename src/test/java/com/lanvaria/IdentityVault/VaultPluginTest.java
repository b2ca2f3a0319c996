/*
 * Robolectric tests for VaultPlugin actions on vaults that need no biometrics: setting, reading
 * and removing values, locking, custom passcodes, export and import, config updates, background
 * timeouts and argument errors. Each test sets a vault up through config, which fixes
 * deviceSecurityType to Both, and several read the SharedPreferences file the vault writes, named
 * from key, type and security type, to check what is stored. Answers come from the last result a
 * PluginHost.Callback recorded, so subscriptions such as onError, onLock and onConfigChanged
 * always show their newest event.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VaultPlugin jobs for the InMemory, SecureStorage and CustomPasscode vaults. Vaults live as long as the app, so each test has its own keys. */
@RunWith(RobolectricTestRunner.class)
public class VaultPluginTest {
    private PluginHost host;

    @Before
    public void setUp() {
        host = new PluginHost(new VaultPlugin());
    }

    /**
     * Runs setup and asserts it succeeded; Both then appears in the storage file names, as in
     * iv:ss-SecureStorage[Both].
     */
    private JSONObject config(String key, String type) throws Exception {
        JSONObject config = new JSONObject().put("key", key).put("type", type).put("deviceSecurityType", "Both");
        assertTrue(host.exec("setup", config).ok());
        return config;
    }

    /**
     * Leaves a CustomPasscode vault that holds token=abc and is locked; the passcode is set before
     * the first write.
     */
    private JSONObject passcodeVault(JSONObject config) throws Exception {
        assertTrue(host.exec("setCustomPasscode", config, "1234").ok());
        assertTrue(host.exec("setValue", config, "token", "abc").ok());
        assertTrue(host.exec("lock", config).ok());
        return config;
    }

    @Test
    public void setupWithUnlockVaultOnLoadUnlocksAtLaunch() throws Exception {
        // unlockVaultOnLoad acts only in setup: after lock the vault stays locked until setup runs
        // again with a passcode supplied.
        JSONObject config = passcodeVault(config("onload", "CustomPasscode").put("unlockVaultOnLoad", true));
        assertEquals("true", host.exec("isLocked", config).message());

        // These tests supply the passcode again before each unlock or setup.
        host.exec("setCustomPasscode", config, "1234");
        assertTrue(host.exec("setup", config).ok());
        assertEquals("false", host.exec("isLocked", config).message());
    }

    @Test
    public void valuesAreSetReadAndRemovedInEveryVaultType() throws Exception {
        // Same calls for each type; the type name serves as the assert message.
        for (String type : new String[] {"InMemory", "SecureStorage", "CustomPasscode"}) {
            JSONObject config = config("values-" + type, type);
            // Sent to every type so the CustomPasscode one can unlock; its result goes unchecked.
            host.exec("setCustomPasscode", config, "1234");
            assertTrue(host.exec("setValue", config, "a", "1").ok());
            assertTrue(host.exec("setValue", config, "b", "2").ok());
            assertTrue(host.exec("removeValue", config, "a").ok());
            assertEquals(type, "2", host.exec("getValue", config, "b").message());
            assertEquals(type, "[\"b\"]", host.exec("getKeys", config).message());
        }
    }

    @Test
    public void secureStorageDataIsEncryptedAtRest() throws Exception {
        JSONObject config = config("ss", "SecureStorage");
        host.exec("setValue", config, "token", "s3cr3t-value");
        host.exec("lock", config);

        // The data entry of the vault's file holds the encrypted form.
        String stored = host.activity.getSharedPreferences("iv:ss-SecureStorage[Both]", Context.MODE_PRIVATE).getString("data", "");
        // The stored text carries an iv field and not the plaintext.
        assertTrue(stored.contains("iv"));
        assertFalse(stored.contains("s3cr3t-value"));
        // The SecureStorage vault reads as unlocked even after lock, so the value reads back at
        // once.
        assertEquals("false", host.exec("isLocked", config).message());
        assertEquals("s3cr3t-value", host.exec("getValue", config, "token").message());
    }

    @Test
    public void vaultStateIsReported() throws Exception {
        JSONObject config = config("state", "SecureStorage");
        // Before any write the vault does not exist, counts as empty and reports locked.
        assertEquals("false", host.exec("doesVaultExist", config).message());
        assertEquals("true", host.exec("isEmpty", config).message());
        assertEquals("true", host.exec("isLocked", config).message());

        host.exec("setValue", config, "a", "1");
        assertEquals("true", host.exec("doesVaultExist", config).message());
        assertEquals("false", host.exec("isEmpty", config).message());
        assertEquals("false", host.exec("isLocked", config).message());

        // a vault stored before the isEmpty flag was kept
        host.activity.getSharedPreferences("iv:state", Context.MODE_PRIVATE).edit().remove("isEmpty").commit();
        // With the flag gone from the iv:state file, isEmpty answers false.
        assertEquals("false", host.exec("isEmpty", config).message());
    }

    @Test
    public void lockingAnInMemoryVaultWipesItsData() throws Exception {
        JSONObject config = config("memory", "InMemory");
        host.exec("setValue", config, "a", "1");
        // Locking an InMemory vault drops its data: the read gives a null message and isEmpty is
        // true.
        assertTrue(host.exec("lock", config).ok());
        assertNull(host.exec("getValue", config, "a").message());
        assertEquals("true", host.exec("isEmpty", config).message());
    }

    @Test
    public void customPasscodeIsRequiredToUnlock() throws Exception {
        JSONObject fresh = config("no-passcode", "CustomPasscode");
        // With no passcode on a new vault, unlock answers 10 and asks for a passcode to be set.
        PluginHost.Callback missing = host.exec("unlock", fresh);
        assertEquals(10, missing.code());
        assertTrue(new JSONObject(missing.message()).getBoolean("isPasscodeSetRequest"));

        JSONObject config = passcodeVault(config("passcode", "CustomPasscode"));
        String stored = host.activity.getSharedPreferences("iv:passcode-CustomPasscode[Both]", Context.MODE_PRIVATE).getString("data", "");
        // The stored CryptoData carries a 16-byte salt.
        assertEquals(16, CryptoData.create(stored).salt.length);
        // Once data is stored, the same error 10 no longer asks to set a passcode.
        missing = host.exec("unlock", config);
        assertEquals(10, missing.code());
        assertFalse(new JSONObject(missing.message()).getBoolean("isPasscodeSetRequest"));

        host.exec("setCustomPasscode", config, "9999");
        // A wrong passcode answers 6; the right one unlocks and the stored value reads back.
        assertEquals(6, host.exec("unlock", config).code());
        host.exec("setCustomPasscode", config, "1234");
        assertTrue(host.exec("unlock", config).ok());
        assertEquals("abc", host.exec("getValue", config, "token").message());
    }

    @Test
    public void tooManyWrongPasscodesClearTheVault() throws Exception {
        // With a limit of 2, the first wrong passcode answers 6 and the second answers 7; each
        // error also reaches the onError subscriber.
        JSONObject config = passcodeVault(config("attempts", "CustomPasscode").put("customPasscodeInvalidUnlockAttempts", 2));
        PluginHost.Callback errors = host.exec("onError", config);

        host.exec("setCustomPasscode", config, "0000");
        assertEquals(6, host.exec("unlock", config).code());
        assertEquals(6, errors.code());
        host.exec("setCustomPasscode", config, "0000");
        assertEquals(7, host.exec("unlock", config).code());
        assertEquals(7, errors.code());

        // After the limit is reached the vault is emptied and no longer exists.
        assertEquals("true", host.exec("isEmpty", config).message());
        assertEquals("false", host.exec("doesVaultExist", config).message());
    }

    @Test
    public void exportedVaultImportsIntoAnother() throws Exception {
        JSONObject source = config("export-from", "SecureStorage");
        host.exec("setValue", source, "a", "1");
        // Export gives the values as a flat JSON object from key to value.
        String exported = host.exec("exportVault", source).message();
        assertEquals("{\"a\":\"1\"}", exported);

        JSONObject target = config("export-to", "InMemory");
        assertTrue(host.exec("importVault", target, exported).ok());
        assertEquals("1", host.exec("getValue", target, "a").message());
        // Input that is not JSON answers 3.
        assertEquals(3, host.exec("importVault", target, "not json").code());
    }

    @Test
    public void clearEmptiesTheVault() throws Exception {
        JSONObject config = config("clear", "SecureStorage");
        // getKeys on an empty vault answers OK with an empty list, both before any write and after
        // clear.
        PluginHost.Callback keys = host.exec("getKeys", config);
        assertTrue(keys.ok());
        assertEquals("[]", keys.message());
        host.exec("setValue", config, "a", "1");
        assertTrue(host.exec("clear", config).ok());
        assertEquals("true", host.exec("isEmpty", config).message());
        assertNull(host.exec("getValue", config, "a").message());
        keys = host.exec("getKeys", config);
        assertTrue(keys.ok());
        assertEquals("[]", keys.message());
    }

    @Test
    public void updateConfigMovesTheDataToTheNewType() throws Exception {
        JSONObject config = config("update", "InMemory");
        host.exec("setValue", config, "a", "1");
        // Subscribes to config changes; changed always shows the newest config.
        PluginHost.Callback changed = host.exec("onConfigChanged");

        // The copy leaves the original config untouched, and lookups with it still find the vault
        // by key and show the new type.
        JSONObject newConfig = new JSONObject(config.toString()).put("type", "SecureStorage");
        assertTrue(host.exec("updateConfig", newConfig).ok());
        assertEquals("SecureStorage", new JSONObject(changed.message()).getString("type"));
        assertEquals("SecureStorage", new JSONObject(host.exec("getVaultConfig", config).message()).getString("type"));
        assertEquals("1", host.exec("getValue", config, "a").message());
        // The data now sits in the new type's own storage file.
        assertTrue(host.activity.getSharedPreferences("iv:update-SecureStorage[Both]", Context.MODE_PRIVATE).contains("data"));

        // Moving back to InMemory also succeeds and notifies the subscriber again.
        assertTrue(host.exec("updateConfig", new JSONObject(config.toString()).put("type", "InMemory")).ok());
        assertEquals("InMemory", new JSONObject(changed.message()).getString("type"));
    }

    @Test
    public void updateConfigToCustomPasscodeNeedsAPasscode() throws Exception {
        JSONObject config = config("update-passcode", "InMemory");
        // Moving to CustomPasscode without a passcode answers 10.
        PluginHost.Callback result = host.exec("updateConfig", new JSONObject(config.toString()).put("type", "CustomPasscode"));
        assertEquals(10, result.code());
    }

    @Test
    public void backgroundTimeoutLocksOnResume() throws Exception {
        // With lockAfterBackgrounded at 0, stopping the app and then resuming it locks the vault.
        JSONObject config = config("timeout", "CustomPasscode").put("lockAfterBackgrounded", 0);
        PluginHost.Callback locked = host.exec("onLock", config);
        PluginHost.Callback unlocked = host.exec("onUnlock", config);
        host.exec("setCustomPasscode", config, "1234");
        host.exec("setValue", config, "a", "1");
        // The first write unlocked the vault, and the onUnlock subscriber saw that.
        assertTrue(unlocked.ok());

        host.plugin.onStop();
        host.exec("appResumed", config);
        assertEquals("true", host.exec("isLocked", config).message());
        // The lock event says timeout true when the background timeout caused it.
        assertEquals(new JSONObject().put("timeout", true).toString(), locked.message());

        // Clearing what was recorded lets the check below see only the unlock that follows.
        unlocked.results.clear();
        host.exec("setCustomPasscode", config, "1234");
        host.exec("unlock", config);
        assertTrue(unlocked.ok());
    }

    @Test
    public void badCallsAnswerErrors() throws Exception {
        // An unknown action answers an error whose message says the method was not found.
        PluginHost.Callback unknown = host.exec("fly", new JSONObject());
        assertTrue(new JSONObject(unknown.message()).getString("message").contains("Method not found"));

        // A config without a key answers 3 and names the missing field.
        PluginHost.Callback noKey = host.exec("isEmpty", new JSONObject().put("type", "InMemory"));
        assertEquals(3, noKey.code());
        assertTrue(noKey.message().contains("'key'"));

        JSONObject config = config("bad-args", "InMemory");
        // A key that is not a string answers 3, and so does a getValue call with no key argument.
        PluginHost.Callback numericKey = host.exec("setValue", config, 5, "1");
        assertEquals(3, numericKey.code());
        assertTrue(numericKey.message().contains("key must be a string"));
        assertEquals(3, host.exec("getValue", config).code());
    }
}
