/*
 * Keeps ciphertext, IV and salt together as one record, stored as JSON with each field base64
 * without line breaks, and seals strings in one of two ways. With a passcode, the work goes to
 * PasswordBasedCrypto; without one, AES-GCM uses a key that the Android keystore creates under the
 * given name on first use. encrypt's JSON output is exactly what decrypt expects, and both must be
 * called with the same name or passcode.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptoData {
    private static final String CIPHER_INSTANCE = "AES/GCM/NoPadding";

    public byte[] data;
    public byte[] iv;
    public byte[] salt;

    public static CryptoData create(byte[] data, byte[] iv, byte[] salt) {
        CryptoData cryptoData = new CryptoData();
        cryptoData.data = data;
        cryptoData.iv = iv;
        cryptoData.salt = salt;
        return cryptoData;
    }

    public static CryptoData create(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // A missing "data", "iv" or "salt" field throws JSONException.
        return create(
            Base64.decode(obj.getString("data"), Base64.NO_WRAP),
            Base64.decode(obj.getString("iv"), Base64.NO_WRAP),
            Base64.decode(obj.getString("salt"), Base64.NO_WRAP)
        );
    }

    public String toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        // NO_WRAP keeps each base64 value on one line, matching the decoding flag in
        // create(String).
        obj.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        obj.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        obj.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        return obj.toString();
    }

    /**
     * Encrypts the text with the passcode when there is one, else with the AES key that the
     * Android keystore keeps under the given name.
     */
    public static String encrypt(String name, String text, String passcode, Context context) throws VaultError {
        if (passcode != null) {
            return PasswordBasedCrypto.encrypt(passcode, text);
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            // No IV is passed, so the cipher picks a fresh one, which getIV() then reads into the
            // record.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(name));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The salt stays empty because the keystore key needs no derivation.
            return create(encrypted, cipher.getIV(), new byte[0]).toJSON();
        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    public static String decrypt(String name, String text, String passcode, Context context) throws VaultError {
        CryptoData cryptoData;
        try {
            cryptoData = create(text);
        } catch (JSONException err) {
            throw new VaultError(err.getLocalizedMessage());
        }
        if (passcode != null) {
            // This path requires the stored plaintext to be a JSON object; other text fails the
            // check below with AuthFailedError even under the right passcode.
            String decrypted = PasswordBasedCrypto.decrypt(passcode, cryptoData);
            try {
                // a wrong passcode can leave valid padding by chance: what it gives is no JSON
                new JSONObject(decrypted);
            } catch (JSONException err) {
                throw new AuthFailedError();
            }
            return decrypted;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            // The 128-bit tag is checked in doFinal, so a wrong key, IV or altered data throws
            // there and becomes a VaultError.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(name), new GCMParameterSpec(128, cryptoData.iv));
            return new String(cipher.doFinal(cryptoData.data), StandardCharsets.UTF_8);
        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * The first call for a name creates the key, so decrypting under a name that was never used
     * gets a new key and then fails the tag check.
     */
    private static SecretKey getOrCreateKey(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(name)) {
            return (SecretKey) keyStore.getKey(name, null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches CIPHER_INSTANCE; the keystore refuses a cipher in a mode the
        // key was not generated for.
        keyGenerator.init(new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return keyGenerator.generateKey();
    }
}
