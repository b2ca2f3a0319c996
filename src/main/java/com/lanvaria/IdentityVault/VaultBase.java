/*
 * Base for vaults that keep a string-to-string map in memory and persist it encrypted as JSON
 * under "data" in one SharedPreferences file. A second file holds the vault type, device security
 * type, failed-attempt count and an isEmpty flag. A null map means locked: unlock calls getData,
 * which decrypts the stored map or creates and stores an empty one. Every write re-encrypts the
 * whole map through storeData. backgroundEntered and appResumed together lock the vault after a
 * configured time away. Failed decryptions are counted, and reaching allowedInvalidUnlockAttempts
 * wipes the vault.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

abstract class VaultBase {
    public final IdentityVaultConfig config;

    /**
     * These three names come from VaultManager in the constructor and name both the preference
     * files and the cipher keys removed by clear.
     */
    protected String persistedValuesSharedPrefsName;
    protected String dataSharedPrefsName;
    protected String biometricCypherKey;
    /**
     * Used for encryption by every vault except DeviceSecurityStrongVault, which uses its
     * masterPasscode instead; lock and clear reset it to null.
     */
    protected String customPasscode;
    /**
     * Set only when lockAfterBackgrounded is configured, and reset to null on every resume.
     */
    protected Date backgroundEnteredAt;
    /**
     * null means locked; isLocked, lock and checkIfVaultExists all depend on this.
     */
    protected HashMap<String, String> data;
    protected final AppCompatActivity activity;
    protected Function<Void, Void> onUnlockCallback;
    protected Function<Boolean, Void> onLockCallback;
    protected Function<ErrorCallbackArgs, Void> onErrorCallback;
    /**
     * With the default 0, the first AuthFailedError already gives attempts = 1 >= 0 and clears the
     * vault. With 3, the first and second failures rethrow and the third clears.
     */
    protected int allowedInvalidUnlockAttempts = 0;

    /**
     * Written to the persisted preferences as "vaultType" on every storeData.
     */
    abstract protected String getVaultType();



    /**
     * Returns null if no vault has been stored yet or its types were cleared.
     */
    public static String getPersistedVaultType(String preferenceKey, AppCompatActivity activity) throws VaultError {
        SharedPreferences prefs = activity.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        return prefs.getString("vaultType", null /* defValue */);
    }

    public static String getPersistedVaultDeviceSecurityType(String preferenceKey, AppCompatActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        return prefs.getString("vaultDeviceSecurityType", null /* defValue */);
    }

    public VaultBase(IdentityVaultConfig config, AppCompatActivity context) {
        this.config = config;
        this.activity = context;


        HashMap<String, Object> keyAndPrefNames = VaultManager.getVaultSharedPrefNameAndBiometricsCypherKey(config, context);
        this.dataSharedPrefsName = (String)keyAndPrefNames.get("dataSharedPrefsName");
        this.persistedValuesSharedPrefsName = (String)keyAndPrefNames.get("persistedValuesSharedPrefsName");
        this.biometricCypherKey = (String)keyAndPrefNames.get("biometricCypherKey");


    }

    /**
     * Removes the encrypted data and the two type keys but leaves unlockAttempts and isEmpty.
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    protected void clearStoredData() throws VaultError {
        try {

            SharedPreferences.Editor dataPreference = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE).edit();
            dataPreference.remove("data");
            dataPreference.apply();

            SharedPreferences.Editor persistedPreference = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE).edit();
            persistedPreference.remove("vaultType");
            persistedPreference.remove("vaultDeviceSecurityType");
            persistedPreference.apply();

        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * Afterwards isLocked is true and doesVaultExist is false, because "data" has already been
     * removed from the preferences.
     */
    public void clear() throws VaultError {
        clearStoredData();
        clearIsEmptyFlag();

        // clear our data and customPasscode
        this.data = null;
        this.customPasscode = null;

        // cleanup keychain keys
        BiometricCipherHelper.removeKey(this.biometricCypherKey);
        BiometricCipherHelper.removeKey(this.dataSharedPrefsName);
        BiometricCipherHelper.removeKey(this.persistedValuesSharedPrefsName);
    }

    /**
     * Like clearStoredData but keeps the encrypted data.
     */
    public void clearTypes() throws VaultError {
        try {

            SharedPreferences.Editor persistedPreference = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE).edit();
            persistedPreference.remove("vaultType");
            persistedPreference.remove("vaultDeviceSecurityType");
            persistedPreference.apply();

        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * True whenever the vault is unlocked, even before anything has been stored; otherwise true
     * only if "data" exists in the preferences.
     */
    @Deprecated
    public boolean doesVaultExist() {
        return this.checkIfVaultExists();
    }

    /**
     * Returns the live map itself, so changes a caller makes alter the in-memory data without
     * re-encrypting it.
     */
    public HashMap<String, String> exportVault() throws VaultError {
        unlock();
        return this.data;
    }

    /**
     * unlock runs first so that a locked vault with stored data needs the passcode before it is
     * overwritten; the given map then replaces the old one entirely.
     */
    public void importVault(HashMap<String, String> data) throws VaultError {
        unlock();
        this.data = data;
        storeData();
    }

    public boolean isEmpty() {
        return getIsEmptyFlag();
    }

    public boolean isLocked() {
        return this.data == null;
    }

    /**
     * Does nothing when already locked. Dropping customPasscode means the next unlock needs the
     * passcode to be supplied again.
     */
    public void lock(boolean canceled) {
        if (!isLocked() && doesVaultExist()) {
            this.data = null;
            this.customPasscode = null;
            if (this.onLockCallback != null) {
                this.onLockCallback.apply(canceled);
            }
        }
    }

    public void setCustomPasscode(String passcode) {
        this.customPasscode = passcode;
    }

    /**
     * Each change re-encrypts and rewrites the whole map.
     */
    public void removeValue(String key) throws VaultError {
        unlock();
        this.data.remove(key);
        storeData();
    }

    public void setValue(String key, String value) throws VaultError {
        unlock();
        this.data.put(key,value);
        storeData();
    }

    /**
     * When locked with nothing stored, returns an empty array without unlocking, so no vault gets
     * created as a side effect.
     */
    public String[] getKeys() throws VaultError {
        if (!doesVaultExist()) {
            return new String[0];
        }

        unlock();
        return this.data.keySet().toArray(new String[0]);
    }

    /**
     * Returns null both when no vault exists and when the key is absent.
     */
    public String getValue(String key) throws VaultError {
        if (!doesVaultExist()) {
            return null;
        }

        unlock();
        return this.data.get(key);
    }

    /**
     * Passes true, so a locked vault with no stored data gets created empty.
     */
    public void unlock() throws VaultError {
        this.unlock(true);
    }

    /**
     * With showLockscreen false and no stored data nothing happens. The unlock callback fires only
     * when the vault was locked and getData succeeded.
     */
    public void unlock(boolean showLockscreen) throws VaultError {
        // only attempt to get data if there is some data already to retrieve
        if (isLocked() && (doesVaultExist() || showLockscreen)) {
            getData();
            if (this.onUnlockCallback != null) {
                this.onUnlockCallback.apply(null);
            }
        }
    }

    /**
     * Subclasses that support biometrics are expected to override this.
     */
    public void requestBiometricPrompt() throws VaultError {
        throw new SecurityNotAvailableError();
    }

    public void onUnlock(Function<Void, Void> callback) {
        this.onUnlockCallback = callback;
    }

    public void onLock(Function<Boolean, Void> callback) {
        this.onLockCallback = callback;
    }

    public void onError(Function<ErrorCallbackArgs, Void> callback) {
        this.onErrorCallback = callback;
    }

    /**
     * Passes false so launching the app never creates a vault that does not already exist.
     */
    protected void appLaunched() throws VaultError {

        if (this.config.unlockVaultOnLoad) {
            // unlock immediately on app launch
            unlock(false);
        }

    }

    /**
     * Example: with lockAfterBackgrounded 5000 and 6000 ms spent in the background, 6000 >= 5000
     * and the vault locks with canceled = true. abs keeps a clock set backwards from giving a
     * negative time.
     */
    protected void appResumed() throws VaultError {
        try {
            // check if enough time passed for us to consider timeout
            if (this.config.lockAfterBackgrounded != null && this.backgroundEnteredAt != null) {
                long backgroundedTime = Math.abs((new Date()).getTime() - this.backgroundEnteredAt.getTime());
                if (backgroundedTime >= this.config.lockAfterBackgrounded) {
                    lock(true);
                }
            }

            this.backgroundEnteredAt = null;

            // lock or unlock immediately on app launch
            if (isLocked() && this.config.unlockVaultOnLoad) {
                unlock(false);
            }

        } catch (VaultError err) {
            throw err;
        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * Recorded only when a timeout is configured, so appResumed skips the timeout check otherwise.
     */
    protected void backgroundEntered() {
        if (this.config.lockAfterBackgrounded != null) {
            this.backgroundEnteredAt = new Date();
        }
    }

    private boolean checkIfVaultExists() {
        if (!isLocked()) {
            // if the vault was previously unlocked, then it exists
            return true;
        }
        SharedPreferences dataPref = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        return dataPref.contains("data");
    }

    /**
     * Does nothing if already unlocked. A missing record is created as an empty vault, and a
     * successful decrypt resets the failure counter to 0.
     */
    protected void getData() throws VaultError {
        try {
            if (this.data == null) {
                // now that we're unlocked, create a blank object we can add things to
                this.data = new HashMap<>();

                // read the stored encrypted data, if any
                SharedPreferences dataPref = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
                String dataPrefStr = dataPref.getString("data", null /* defValue */);
                if (dataPrefStr != null) {
                    // since the vault already existed, decrypt the data and populate this.data
                    String passcodeToUse = this instanceof DeviceSecurityStrongVault ? ((DeviceSecurityStrongVault)this).masterPasscode : this.customPasscode;

                    String decryptedData = CryptoData.decrypt(
                        dataSharedPrefsName,
                        dataPrefStr,
                        passcodeToUse,
                        activity.getApplicationContext()
                    );

                    // Values are read with getString, so each one is stored in the map as a
                    // string.
                    JSONObject vaultData = new JSONObject(decryptedData);
                    Iterator<String> iter = vaultData.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = vaultData.getString(key);
                        data.put(key, value);
                    }

                    refreshIsEmptyFlag();
                } else {
                    // the vault didn't already exist, so create it now
                    storeData();
                }

                setFailedUnlockAttempts(0);
            }
        } catch (AuthFailedError err) {
            lock(false);
            int attempts = getFailedUnlockAttempts() + 1;
            if (attempts >= this.allowedInvalidUnlockAttempts) {
                clear();
                setFailedUnlockAttempts(0);
                throw new TooManyFailedAttemptsError();
            } else {
                setFailedUnlockAttempts(attempts);
                throw err;
            }
        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * Requires an unlocked map. The encrypted data is written before the type keys, and the
     * isEmpty flag is refreshed last.
     */
    protected void storeData() throws VaultError {
        try {
            JSONObject newData = new JSONObject(this.data);
            String newDataStr = newData.toString();

            String passcodeToUse = this instanceof DeviceSecurityStrongVault ? ((DeviceSecurityStrongVault)this).masterPasscode : this.customPasscode;

            // encrypt using the master passcode or the custom passcode
            String newEncryptedData = CryptoData.encrypt(
                dataSharedPrefsName,
                newDataStr,
                passcodeToUse,
                activity.getApplicationContext()
            );

            String vaultType = this.getVaultType();

            SharedPreferences.Editor dataPreference = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE).edit();
            dataPreference.putString("data", newEncryptedData);
            dataPreference.apply();

            SharedPreferences.Editor persistedPreference = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE).edit();
            persistedPreference.putString("vaultType", vaultType);
            // Written on every store, so it follows the current config rather than the value used
            // when the vault was created.
            persistedPreference.putString("vaultDeviceSecurityType", this.config.deviceSecurityType);
            persistedPreference.apply();

            refreshIsEmptyFlag();
        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * Defaults to 0 when never set; clearStoredData does not remove it.
     */
    private int getFailedUnlockAttempts() {
        SharedPreferences prefs = activity.getSharedPreferences(persistedValuesSharedPrefsName , Context.MODE_PRIVATE);
        return prefs.getInt("unlockAttempts", 0);
    }

    private void setFailedUnlockAttempts(int attempts) {
        SharedPreferences.Editor preference = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE).edit();
        preference.putInt("unlockAttempts", attempts);
        preference.apply();
    }

    /**
     * Skipped while locked, because the map is not available then.
     */
    private void refreshIsEmptyFlag() {
        if (!isLocked()) {
            setIsEmptyFlag(this.data.isEmpty());
        }
    }

    private void clearIsEmptyFlag() {
        SharedPreferences.Editor preference = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE).edit();
        preference.remove("isEmpty");
        preference.apply();
    }

    /**
     * Uses the cached flag when there is one. Otherwise it infers the value from whether encrypted
     * data exists and caches that, so an empty map that has been stored still reads as false until
     * an unlock refreshes the flag.
     */
    private boolean getIsEmptyFlag() {
        SharedPreferences prefs = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE);

        if (prefs.contains("isEmpty")) {
            return prefs.getBoolean("isEmpty", true);
        }

        if (activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE).contains("data")) {
            setIsEmptyFlag(false);
            return false;
        } else {
            setIsEmptyFlag(true);
            return true;
        }
    }

    private void setIsEmptyFlag(boolean isEmpty) {
        SharedPreferences.Editor preference = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE).edit();
        preference.putBoolean("isEmpty", isEmpty);
        preference.apply();
    }

    /**
     * Passes the error as JSON along with the vault's config key; nothing is reported if no
     * callback is set.
     */
    protected void handleError(VaultError error) {
        if (error instanceof MissingBiometricsError) {
            // missing biometrics errors are not reported to the error callback
            return;
        }
        if (this.onErrorCallback != null) {
            ErrorCallbackArgs args = new ErrorCallbackArgs();
            args.error = VaultErrors.toJSON(error);
            args.vaultKey = this.config.key;
            this.onErrorCallback.apply(args);
        }
    }
}
