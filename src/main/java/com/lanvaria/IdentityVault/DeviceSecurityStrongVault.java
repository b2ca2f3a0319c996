/*
 * Keeps the vault's master passcode in SharedPreferences under "mk". The entry is encrypted either
 * by a pair of Android Keystore keys or by a single cipher supplied from outside. The decrypted
 * passcode is held in memory only while unlocked. A caller hands an initialized Cipher to
 * setMasterKeyCipher, which decrypts the stored passcode or creates and stores a new one. unlock
 * needs that cipher unless the vault is new and empty or a pending vault is being unlocked. lock
 * and clear drop the cipher and passcode, and clear also deletes both keystore keys.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSecurityStrongVault extends VaultBase {
    // Internal store of the cipher object in memory when persisting data
    protected Cipher masterKeyCipher;
    /**
     * Decrypted master passcode, null after lock or clear; set by setMasterKeyCipher or
     * setupEncryption.
     */
    protected String masterPasscode;

    public DeviceSecurityStrongVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    /**
     * Returns true only when both aliases derived from biometricCypherKey exist, so a lone alias
     * yields false. Any keystore failure becomes a VaultError, so clear and unlock can fail on
     * keystore errors.
     */
    protected boolean isAESPairedKeyEncrypted() throws VaultError {
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded, with a null parameter, before containsAlias can
            // be queried.
            keystore.load(null);
            // With biometricCypherKey "k" the aliases are "k-encrypt_key" and "k-decrypt_key";
            // clear builds the same names.
            String encryptKey = String.format("%s-encrypt_key", biometricCypherKey);
            String decryptKey = String.format("%s-decrypt_key", biometricCypherKey);
            boolean encryptKeyExists = keystore.containsAlias(encryptKey);
            boolean decryptKeyExists = keystore.containsAlias(decryptKey);
            return encryptKeyExists && decryptKeyExists;
        } catch (Exception error) {
            error.printStackTrace();
            throw new VaultError(error.getLocalizedMessage());
        }
    }

    @Override
    public void clear() throws VaultError {
        // Base state is cleared first. Keys are deleted only when both aliases exist, so a single
        // leftover alias stays in the keystore.
        super.clear();
        this.masterKeyCipher = null;
        this.masterPasscode = null;
        
        if (isAESPairedKeyEncrypted()) {
            String encryptKey = String.format("%s-encrypt_key", biometricCypherKey);
            String decryptKey = String.format("%s-decrypt_key", biometricCypherKey);
            BiometricCipherHelper.removeKey(encryptKey);
            BiometricCipherHelper.removeKey(decryptKey);
        }
    }

    @Override
    public void lock(boolean wasTimeout) {
        // Set the internal in-memory master key passcode to null
        // now that the vault is locked, it'll be need to
        // be refreshed before the next unlock
        masterKeyCipher = null;
        masterPasscode = null;

        // The fields are nulled before the base lock runs, so the passcode is already gone during
        // that logic.
        super.lock(wasTimeout);
    }

    @Override
    public void unlock(boolean forceUnlock) throws VaultError {
        // If the vault is already unlocked, nothing happens and the cipher is not checked again.
        if (!this.isLocked()) {
            return;
        }

        // Nothing to unlock unless a vault exists or the unlock is forced
        if (!this.doesVaultExist() && !forceUnlock) {
            return;
        }

        // masterKeyCipher will be undefined if the vault has been locked
        if (masterKeyCipher == null) {
            boolean isVaultEmpty = isEmpty();
            boolean isSessionUnlock = StateStore.pendingVault != null;
            // Without a cipher, unlock proceeds only for a new vault (empty and not existing,
            // reached via forceUnlock) or a session unlock through StateStore.pendingVault. An
            // existing vault with no pending vault throws MissingBiometricsError.
            if ((!isVaultEmpty || this.doesVaultExist()) && !isSessionUnlock) {
                throw new MissingBiometricsError();
            }

            // A fresh master passcode is generated and written to "mk" here, replacing any earlier
            // entry, even on the session path.
            setupEncryption();

            // With a pending vault the base unlock is skipped
            if (!isSessionUnlock) {
                super.unlock(forceUnlock);
            }
        } else {
            // With a cipher in hand the base unlock runs before the keystore check below.
            super.unlock(forceUnlock);

            // If masterpasscode isn't encrypted with paired AES Keys
            // then we need to setup encryption and store the masterpasscode
            if (!isAESPairedKeyEncrypted()) {
                // The single-key alias is removed before setupEncryption creates paired-key data.
                // storeData runs only after masterPasscode has been replaced.
                BiometricCipherHelper.removeKey(biometricCypherKey);
                setupEncryption();
                storeData();
            }
        }
    }

    /**
     * Replaces masterPasscode and writes the form produced by PairedAESKeysHelper for
     * biometricCypherKey and the configured deviceSecurityType to "mk". apply updates the
     * in-memory preferences at once and writes to disk in the background, so a disk failure is not
     * reported here.
     */
    private void setupEncryption() throws VaultError {
        long startTime = System.nanoTime();

        // Generate a random masterPasscode
        masterPasscode = PairedAESKeysHelper.generateSecurePassword();

        String masterPasscodeString = PairedAESKeysHelper.encryptMasterPasscode(biometricCypherKey, config.deviceSecurityType, masterPasscode);

        // Store the encrypted masterPasscode in the vault
        SharedPreferences data = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString("mk", masterPasscodeString);
        editor.apply();

        long endTime = System.nanoTime(); 
        // Nanoseconds become milliseconds by integer division, e.g. 12,700,000 ns logs as 12ms.
        Log.i("IV", "DeviceSecurityStrongVault setupEncryption() took: " + ((endTime - startTime) / 1000000L) + "ms");

    }

    @Override
    protected void clearStoredData() throws VaultError {
        SharedPreferences data = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        // Only "mk" is removed here, before the base class clears its own stored data.
        editor.remove("mk");
        editor.apply();
        super.clearStoredData();
    }

    /**
     * The cipher must already be initialized to match the stored state: for decryption when "mk"
     * exists, and for encryption when the single-key path has to create a passcode. The field is
     * assigned first, so if a VaultError is thrown, masterKeyCipher stays set while masterPasscode
     * is unchanged.
     */
    public void setMasterKeyCipher(Cipher masterKeyCipher) throws VaultError {
         this.masterKeyCipher = masterKeyCipher;
         
         // If masterpasscode is encrypted with paired AES Keys then decrypt it
         if (isAESPairedKeyEncrypted()) {
            try {
                SharedPreferences data = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);

                String masterPasscodeString = data.getString("mk", null);
                // A missing entry on the paired-key path ends in a VaultError via the catch below,
                // unlike the single-key path, which creates a new passcode.
                if (masterPasscodeString == null) throw new Exception("No master passcode entry found");

                // Decrypt the masterPasscode using the masterKeyCipher initialized with the correct AES Key and IV
                JSONObject masterPasscodeJSON = new JSONObject(masterPasscodeString);
                String encryptedPasscodeString = masterPasscodeJSON.getString("encryptedPassword");
                byte[] encryptedPasscodeBytes = PairedAESKeysHelper.decodeBase64StringToBytes(encryptedPasscodeString);
                byte[] masterPasscodeBytes = masterKeyCipher.doFinal(encryptedPasscodeBytes);
                // The decrypted bytes are kept as NO_WRAP Base64 text, not decoded as UTF-8 as
                // loadMasterPasscode does.
                masterPasscode = Base64.encodeToString(masterPasscodeBytes, Base64.NO_WRAP);
            } catch (Exception error) {
                error.printStackTrace();
                throw new VaultError(error.getLocalizedMessage());
            }
         } else {
            String existingMasterPasscode = this.loadMasterPasscode(masterKeyCipher);
            // If there's an existing master passcode stored, load it into memory.
            if (existingMasterPasscode != null) {
                masterPasscode = existingMasterPasscode;
            // If no master passcode exists, create a new one.
            } else {
                // Generate a random masterPasscode
                masterPasscode = getRandomPasscode();
                // Store the encrypted masterPasscode in the vault
                storeMasterPasscode(masterPasscode);
            }
         }
    }

    /**
     * True when any "mk" entry exists, whichever of the two formats it holds.
     */
    public boolean doesMasterPasscodeExist() {
        SharedPreferences data = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        return data.getString("mk", null) != null;
    }

    /**
     * Returns null when no entry exists. Malformed JSON or an entry without an "iv" field becomes
     * a VaultError.
     */
    public String getIVString() throws VaultError {
        try {
            SharedPreferences data = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            String existingMasterKeyString = data.getString("mk", null);
            if (existingMasterKeyString == null) {
                return null;
            }

            JSONObject masterKeyJSONObj = new JSONObject(existingMasterKeyString);
            return masterKeyJSONObj.getString("iv");
        } catch (JSONException error) {
            error.printStackTrace();
            throw new VaultError(error.getLocalizedMessage());
        }
    }

    /**
     * Returns null when there is no entry. A JSON parse failure in CryptoData.create becomes a
     * VaultError.
     */
    public CryptoData getMasterKeyCryptoData() throws VaultError {
        try {
            SharedPreferences data = this.activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            String existingMasterKey = data.getString("mk", null);

            if (existingMasterKey == null) {
                return null;
            }

            return CryptoData.create(existingMasterKey);

        } catch (JSONException error) {
            error.printStackTrace();
            throw new VaultError(error.getLocalizedMessage());
        }
    }

    /**
     * Returns null only when no "mk" entry exists. Any decryption failure, such as a wrong key or
     * cipher mode, is wrapped in a VaultError rather than treated as absent.
     */
    private String loadMasterPasscode(Cipher passcodeCipher) throws VaultError  {
        try {
            // Read the encoded crypto data from shared preferences.
            CryptoData cryptoData = getMasterKeyCryptoData();
            if (cryptoData == null) {
                return null;
            }

            // Decrypt the secure string data using the passcode, and set the masterPasscode.
            byte[] decryptedPasscode = passcodeCipher.doFinal(cryptoData.data);
            return new String(decryptedPasscode, StandardCharsets.UTF_8);
        } catch (Exception error) {
            error.printStackTrace();
            throw new VaultError(error.getLocalizedMessage());
        }
    }

    /**
     * Draws 64 characters uniformly with SecureRandom from a 70-symbol alphabet (26 lower, 26
     * upper, 10 digits, 8 symbols). That is about 6.13 bits each, roughly 392 bits in total.
     */
    private String getRandomPasscode() {
        String passChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*";
        int passLength = 64;
        SecureRandom rand = new SecureRandom();
        StringBuilder password = new StringBuilder(passLength);
        for (int i=0; i<passLength; i++) {
            int index = rand.nextInt(passChars.length());
            password.append(passChars.charAt(index));
        }
        return password.toString();
    }

    /**
     * Needs masterKeyCipher set and initialized for encryption, as setMasterKeyCipher does before
     * calling it. The IV is read from the cipher and kept with the ciphertext in the CryptoData,
     * whose third part is stored empty.
     */
    private void storeMasterPasscode(String newMasterPasscode) throws VaultError {
        try {
            SharedPreferences data = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = data.edit();

            // Encrypt the generated passcode with the cipher, and store it in shared preferences.
            byte[] iv = this.masterKeyCipher.getIV();
            byte[] secureStringBytes = this.masterKeyCipher.doFinal(newMasterPasscode.getBytes(StandardCharsets.UTF_8));
            CryptoData masterKeyCryptoData = CryptoData.create(secureStringBytes, iv, new byte[0]);
            String masterKeyCryptoString = masterKeyCryptoData.toJSON();
            editor.putString("mk", masterKeyCryptoString);
            editor.apply();
        } catch (Exception error) {
            error.printStackTrace();
            throw new VaultError(error.getLocalizedMessage());
        }
    }

    /**
     * This type string is also returned by DeviceSecurityWeakVault, so it does not tell the two
     * classes apart.
     */
    @Override
    protected String getVaultType() {
        return "DeviceSecurity";
    }
}
