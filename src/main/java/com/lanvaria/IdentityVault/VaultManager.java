/*
 * Creates, caches and forwards calls to vault objects, one per config key, in a static map that
 * every VaultManager instance shares. Most public methods look up or lazily create the vault
 * through getOrCreateVault and delegate to it. Many of them pass a VaultError to the vault's
 * handleError before rethrowing it. setup must run first, because createVault reads
 * SharedPreferences through the stored activity. updateConfig moves a vault to a new config by
 * exporting its data, clearing it, building a replacement and importing the data, and it rolls
 * back to the old vault on failure.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaultManager {
  /**
   * Static, so every VaultManager instance and the static getVault see the same vaults, keyed by
   * IdentityVaultConfig.key.
   */
  private static final HashMap<String, VaultBase> vaults = new HashMap<>();

  public static VaultBase getVault(String key) {
    return vaults.get(key);
  }

  /**
   * For key "auth" and type "SecureStorage" with no "data" entry under "iv:auth", the data prefs
   * name is "iv:auth-SecureStorage[d]" and the cipher key is "auth-SecureStorage[d]", where d is
   * deviceSecurityType. If "data" is present, both use the plain "iv:auth" and "auth" names. The
   * persisted-values name is always "iv:" plus the key. All values are Strings; createVault casts
   * them back.
   */
  public static HashMap<String, Object> getVaultSharedPrefNameAndBiometricsCypherKey(
    IdentityVaultConfig vaultConfig,
    AppCompatActivity activity
  ) {
    HashMap<String, Object> results = new HashMap<>();
    SharedPreferences sharedPref = activity.getSharedPreferences(
      "iv:" + vaultConfig.key,
      Context.MODE_PRIVATE
    );

    // Check for old data storage first
    results.put("persistedValuesSharedPrefsName", "iv:" + vaultConfig.key);
    if (sharedPref.contains("data")) {
      results.put("dataSharedPrefsName", "iv:" + vaultConfig.key);
      results.put("biometricCypherKey", vaultConfig.key);
    } else {
      results.put(
        "dataSharedPrefsName",
        String
          .format(
            "iv:%s-%s[%s]",
            vaultConfig.key,
            vaultConfig.type,
            vaultConfig.deviceSecurityType
          )
      );
      results.put(
        "biometricCypherKey",
        String
          .format(
            "%s-%s[%s]",
            vaultConfig.key,
            vaultConfig.type,
            vaultConfig.deviceSecurityType
          )
      );
    }
    return results;
  }

  /**
   * Set by onConfigChanged and invoked only at the end of a successful updateConfig.
   */
  private Function<IdentityVaultConfig, Void> onConfigChangedCallback;

  /**
   * Null until setup runs; createVault passes it to getSharedPreferences, so vaults must not be
   * created before setup.
   */
  private AppCompatActivity activity;

  public void setup(IdentityVaultConfig vaultConfig, Activity activity)
    throws VaultError {
    // Throws ClassCastException if the activity is not an AppCompatActivity.
    this.activity = ((AppCompatActivity) activity);

    // Without unlockVaultOnLoad the vault is not created here but on the first later call that
    // needs it.
    if (vaultConfig.unlockVaultOnLoad) {
      getOrCreateVault(vaultConfig).appLaunched();
    }
  }

  public void clear(IdentityVaultConfig vaultConfig) throws VaultError {
    // The true flag reaches createVault only when no vault is cached yet, and createVault forwards
    // it only to the DeviceSecurity factory.
    VaultBase vault = getOrCreateVault(vaultConfig, true);

    try {
      vault.clear();
    } catch (VaultError vaultError) {
      // Lets the vault process the error through handleError before the caller sees it. The same
      // catch pattern recurs in the delegating methods below.
      vault.handleError(vaultError);
      throw vaultError;
    }
  }

  @Deprecated
  public boolean doesVaultExist(IdentityVaultConfig vaultConfig)
    throws VaultError {
    // Even this query creates and caches a vault when none exists for the key.
    return getOrCreateVault(vaultConfig).doesVaultExist();
  }

  public String exportVault(IdentityVaultConfig vaultConfig)
    throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);

    try {
      HashMap<String, String> data = vault.exportVault();
      return new JSONObject(data).toString();
    } catch (VaultError vaultError) {
      vault.handleError(vaultError);
      throw vaultError;
    }
  }

  public String getKeys(IdentityVaultConfig vaultConfig) throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);

    try {
      return new JSONArray(vault.getKeys()).toString();
    } catch (VaultError vaultError) {
      vault.handleError(vaultError);
      throw vaultError;
    } catch (JSONException e) {
      e.printStackTrace();
      VaultError newVaultError = new VaultError("Error in getKeys");
      vault.handleError(newVaultError);
      throw newVaultError;
    }
  }

  public String getValue(IdentityVaultConfig vaultConfig, String key)
    throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);

    try {
      return vault.getValue(key);
    } catch (VaultError vaultError) {
      vault.handleError(vaultError);
      throw vaultError;
    }
  }

  public IdentityVaultConfig getVaultConfig(IdentityVaultConfig vaultConfig)
    throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);
    return vault.config;
  }

  public void importVault(IdentityVaultConfig vaultConfig, String rawData)
    throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);

    try {
      HashMap<String, String> data = new HashMap<>();
      // Extract the keys and values manually from the JSONObject
      JSONObject jsonObject = new JSONObject(rawData);
      // Copies each top-level key with its value read through getString, giving the flat string
      // map that importVault expects.
      Iterator<String> keysItr = jsonObject.keys();
      while (keysItr.hasNext()) {
        String key = keysItr.next();
        data.put(key, jsonObject.getString(key));
      }
      vault.importVault(data);
    } catch (VaultError vaultError) {
      vault.handleError(vaultError);
      throw vaultError;
    } catch (JSONException e) {
      e.printStackTrace();
      // JSON problems become InvalidArgumentsError without going through handleError.
      throw new InvalidArgumentsError(e.getLocalizedMessage());
    }
  }

  public boolean isEmpty(IdentityVaultConfig vaultConfig) throws VaultError {
    // isEmpty, isLocked, lock and setCustomPasscode let errors propagate directly, without
    // handleError.
    return getOrCreateVault(vaultConfig).isEmpty();
  }

  public boolean isLocked(IdentityVaultConfig vaultConfig) throws VaultError {
    return getOrCreateVault(vaultConfig).isLocked();
  }

  public void lock(IdentityVaultConfig vaultConfig) throws VaultError {
    getOrCreateVault(vaultConfig).lock(false);
  }

  public void removeValue(IdentityVaultConfig vaultConfig, String key)
    throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);

    try {
      vault.removeValue(key);
    } catch (VaultError vaultError) {
      vault.handleError(vaultError);
      throw vaultError;
    }
  }

  public void setCustomPasscode(
    IdentityVaultConfig vaultConfig,
    String passcode
  ) throws VaultError {
    getOrCreateVault(vaultConfig).setCustomPasscode(passcode);
  }

  public void setValue(IdentityVaultConfig vaultConfig, String key, String value)
    throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);

    try {
      vault.setValue(key, value);
    } catch (VaultError vaultError) {
      vault.handleError(vaultError);
      throw vaultError;
    }
  }

  public void unlock(IdentityVaultConfig vaultConfig) throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);

    try {
      vault.unlock();
    } catch (VaultError vaultError) {
      vault.handleError(vaultError);
      throw vaultError;
    }
  }

  public void updateConfig(IdentityVaultConfig newVaultConfig)
    throws VaultError {
    // If no vault is cached, creation may overwrite newVaultConfig.type and deviceSecurityType
    // with persisted values before the checks below.
    VaultBase vault = getOrCreateVault(newVaultConfig);

    // Backup customPasscode
    String customPasscode = vault.customPasscode;
    if (
      customPasscode == null && newVaultConfig.type.equals("CustomPasscode")
    ) {
      // Thrown before any data is touched: switching to CustomPasscode needs a passcode already
      // held by the current vault.
      throw new MissingPasscodeError(true);
    }

    // Backup data
    HashMap<String, String> data = new HashMap<>();
    if (!vault.isEmpty()) {
      // Unlocking is required before exporting. Errors here fall outside the try below, so they
      // propagate without rollback or handleError.
      vault.unlock();
      data = vault.exportVault();
    }

    try {
      if (
        newVaultConfig.type.equals("DeviceSecurity") &&
        vault.config.type.equals("DeviceSecurity")
      ) {
        // DeviceSecurity to DeviceSecurity calls clearTypes instead of a full clear.
        vault.clearTypes();
      } else {
        vault.clear();
      }

      // Create new vault, reusing a pending one if present
      VaultBase newVault;
      if (StateStore.pendingVault != null) {
        // A pending vault exists only when an earlier updateConfig set it and then failed before
        // clearing it, so that attempt's vault is reused instead of creating another.
        newVault = StateStore.pendingVault;
      } else {
        newVault = createVault(newVaultConfig);
      }

      // Restore customPasscode
      if (newVault instanceof CustomPasscodeVault) {
        // Carries over the backed-up passcode, which may be null for non-custom vaults.
        newVault.customPasscode = customPasscode;
      }

      // Keep a new device security vault pending while data is restored
      if (
        newVault.config.type.equals("DeviceSecurity") &&
        StateStore.pendingVault == null
      ) {
        // Stays set if importVault below throws, which is what lets the next updateConfig reuse
        // this vault.
        StateStore.pendingVault = newVault;
      }

      // Restore data
      newVault.importVault(data);

      // Replaces the old vault under the key. The callbacks registered on the old vault are then
      // copied so listeners keep firing.
      vaults.put(newVault.config.key, newVault);
      StateStore.pendingVault = null;

      if (vault.onLockCallback != null) {
        newVault.onLock(vault.onLockCallback);
      }
      if (vault.onUnlockCallback != null) {
        newVault.onUnlock(vault.onUnlockCallback);
      }
      if (vault.onErrorCallback != null) {
        newVault.onError(vault.onErrorCallback);
      }

      if (onConfigChangedCallback != null) {
        // Reached only after data, passcode and callbacks are all in place.
        onConfigChangedCallback.apply(newVaultConfig);
      }
    } catch (VaultError vaultError) {
      // Restore customPasscode
      if (customPasscode != null) {
        // Rollback puts the old passcode and exported data back into the original vault, which was
        // cleared above.
        vault.customPasscode = customPasscode;
      }

      // Restore data
      if (data != null) {
        vault.importVault(data);
      }

      // Re-registers the original vault, undoing the put above if the failure came after it.
      vaults.put(vault.config.key, vault);

      vault.handleError(vaultError);
      throw vaultError;
    }
  }

  public void onConfigChanged(Function<IdentityVaultConfig, Void> callback) {
    this.onConfigChangedCallback = callback;
  }

  public void onLock(
    IdentityVaultConfig vaultConfig,
    Function<Boolean, Void> callback
  ) throws VaultError {
    getOrCreateVault(vaultConfig).onLock(callback);
  }

  public void onUnlock(
    IdentityVaultConfig vaultConfig,
    Function<Void, Void> callback
  ) throws VaultError {
    getOrCreateVault(vaultConfig).onUnlock(callback);
  }

  public void onError(
    IdentityVaultConfig vaultConfig,
    Function<ErrorCallbackArgs, Void> callback
  ) throws VaultError {
    getOrCreateVault(vaultConfig).onError(callback);
  }

  /**
   * Notifies every cached vault, including any that were never used since creation.
   */
  protected void vaultManagerAppEnteredBackground() {
    for (Map.Entry<String, VaultBase> vaultEntry : vaults.entrySet()) {
      vaultEntry.getValue().backgroundEntered();
    }
  }

  protected void vaultManagerAppResumed(IdentityVaultConfig vaultConfig)
    throws VaultError {
    VaultBase vault = getOrCreateVault(vaultConfig);

    try {
      vault.appResumed();
    } catch (VaultError vaultError) {
      vault.handleError(vaultError);
      throw vaultError;
    }
  }

  private VaultBase getOrCreateVault(IdentityVaultConfig vaultConfig)
    throws VaultError {
    return getOrCreateVault(vaultConfig, false);
  }

  private VaultBase getOrCreateVault(
    IdentityVaultConfig vaultConfig,
    boolean forClearOnCorruptedVault
  ) throws VaultError {
    // Lookup is by key alone. A cached vault is returned even if vaultConfig now differs in type
    // or other fields, so such changes go through updateConfig.
    VaultBase vault = vaults.get(vaultConfig.key);

    if (vault == null) {
      vault = createVault(vaultConfig, forClearOnCorruptedVault);
      vaults.put(vaultConfig.key, vault);
    }
    return vault;
  }

  private VaultBase createVault(IdentityVaultConfig vaultConfig)
    throws VaultError {
    return createVault(vaultConfig, false);
  }

  private VaultBase createVault(
    IdentityVaultConfig vaultConfig,
    boolean forClearOnCorruptedVault
  ) throws VaultError {
    HashMap<String, Object> keyAndPrefNames =
      VaultManager.getVaultSharedPrefNameAndBiometricsCypherKey(
        vaultConfig,
        this.activity
      );
    String persistedValuesSharedPrefsName =
      (String) keyAndPrefNames.get("persistedValuesSharedPrefsName");

    // Check to see if there is a persisted vault type.
    String persistedVaultType = VaultBase.getPersistedVaultType(
      persistedValuesSharedPrefsName,
      this.activity
    );
    // The stored type wins over the caller's, and the caller's config object is modified in place,
    // so it reflects the stored type afterwards.
    if (persistedVaultType != null) {
      // Obey the changes
      vaultConfig.type = persistedVaultType;
    }

    // Check to see if there is a persisted Device Security mode
    String persistedDeviceSecurityType =
      VaultBase.getPersistedVaultDeviceSecurityType(
        persistedValuesSharedPrefsName,
        this.activity
      );
    if (persistedDeviceSecurityType != null) {
      // Obey the changes
      vaultConfig.deviceSecurityType = persistedDeviceSecurityType;
    }

    // An unrecognised type, for example "Biometric", fails with a VaultError naming it.
    // forClearOnCorruptedVault matters only for the DeviceSecurity branch.
    switch (vaultConfig.type) {
      case "InMemory":
        return new InMemoryVault(vaultConfig, this.activity);
      case "DeviceSecurity":
        return DeviceSecurityFactory.getDeviceSecurityVault(
          this.activity,
          vaultConfig,
          Device.getInstance(),
          forClearOnCorruptedVault
        );
      case "CustomPasscode":
        return new CustomPasscodeVault(vaultConfig, this.activity);
      case "SecureStorage":
        return new SecureStorageVault(vaultConfig, this.activity);
      default:
        throw new VaultError(
          "Vault Config type " + vaultConfig.type + " is not a valid type"
        );
    }
  }
}
