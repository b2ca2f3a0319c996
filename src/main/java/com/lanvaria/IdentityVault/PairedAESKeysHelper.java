/*
 * Keeps a master passcode encrypted with an AES key held in the Android keystore, so that reading
 * it back needs the user to authenticate while writing it does not. createKeys makes one 256-bit
 * key and stores it under two aliases: an encrypt-only entry with no authentication and a
 * decrypt-only entry that requires user authentication. encryptMasterPasscode creates the keys
 * fresh on every call and returns JSON holding the Base64 ciphertext and IV. getDecryptionCipher
 * needs that IV and the same accountId, and returns a cipher that is initialised but not yet run,
 * so the caller performs the decryption itself.
 */
package com.lanvaria.IdentityVault;

import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class PairedAESKeysHelper {

    private static final String CIPHER_INSTANCE = "AES/GCM/NoPadding";

    /**
     * Picks 15 characters uniformly from printable ASCII, then returns the SHA-256 of those
     * characters as 64 lowercase hex digits, so the result is the hash and the raw characters are
     * discarded.
     */
    protected static String generateSecurePassword() throws VaultError {
        try {
            // Generate random password and encode it as SHA256
            SecureRandom random = new SecureRandom();
            List<Character> pwdCharSet = new ArrayList<>();
            // Codes 33 to 126 give 94 characters; leaving out the double quote, single quote and
            // backtick leaves 91.
            for (int ii = 33; ii < 127; ii++) {
                if (ii != '"' && ii != '\'' && ii != '`') {
                    pwdCharSet.add((char)ii);
                }
            }
            Collections.rotate(pwdCharSet, 5);
            StringBuilder pwd = new StringBuilder();
            for (int ii = 0; ii < 15; ii++)
            {
                int index = random.nextInt(pwdCharSet.size());
                Character charPassword = pwdCharSet.get(index);
                pwd.append(charPassword);
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Every character is ASCII, so the platform default charset still gives one byte per
            // character.
            digest.update(pwd.toString().getBytes());
            byte masterPwdHash[] = digest.digest();
            return bytesToHexString(masterPwdHash);

        } catch (Exception err) {
            err.printStackTrace();
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * Masking with 0xFF turns the signed byte into 0 to 255, and single digits get a leading zero.
     * For example, byte -1 becomes 255 and "ff", and byte 10 becomes "a" and is written as "0a".
     */
    private static String bytesToHexString(byte[] bytes){
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Creates the key in software and then imports it twice, so both aliases share the same key
     * material and ciphertext from the encrypt alias opens with the decrypt alias.
     * KeyStore.setEntry overwrites an existing alias, so calling this again replaces both entries
     * with a new key, and anything encrypted under the old key can no longer be decrypted.
     */
    private static void createKeys(String accountId, String deviceSecurityType) throws VaultError {

        try {
            // Create  ENCRYPTION  and  DECRYPTION  Keys
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);   // set key size to 256 bit
            SecretKey secretKey = keyGen.generateKey();

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before entries can be read or written; it takes
            // no input stream.
            keyStore.load(null);

            // the encrypt key, used to encrypt the password; usable without authentication
            KeyProtection.Builder encryptKeyBuilder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT);
            // The block mode and padding must match CIPHER_INSTANCE, or the keystore rejects the
            // key when the cipher is initialised.
            encryptKeyBuilder.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            keyStore.setEntry(
                accountId + "-encrypt_key",
                new KeyStore.SecretKeyEntry(secretKey),
                encryptKeyBuilder.build());

            // the decrypt key, used to decrypt the password
            // requires authentication for use
            KeyProtection.Builder decryptKeyBuilder = new KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT);
            decryptKeyBuilder.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true);

            // A timeout of 0 means authentication is needed for each use; the three cases choose
            // which kinds of authentication count. A deviceSecurityType that matches no case adds
            // no parameters beyond setUserAuthenticationRequired.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                switch (deviceSecurityType) {
                    // on Android 30, we can be more flexible with the allowed authentication methods
                    case "SystemPasscode":
                        decryptKeyBuilder.setUserAuthenticationParameters(0 /* seconds */, KeyProperties.AUTH_DEVICE_CREDENTIAL);
                        break;
                    case "Biometrics":
                        decryptKeyBuilder.setUserAuthenticationParameters(0 /* seconds */, KeyProperties.AUTH_BIOMETRIC_STRONG);
                        break;
                    case "Both":
                        decryptKeyBuilder.setUserAuthenticationParameters(0 /* seconds */, (KeyProperties.AUTH_DEVICE_CREDENTIAL | KeyProperties.AUTH_BIOMETRIC_STRONG));
                        break;
                }

            } else {
                // before API 30, require authentication for every use of the key
                decryptKeyBuilder.setUserAuthenticationValidityDurationSeconds(-1);
            }

            // only available for SDK >= 24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // if the user adds new biometry credentials (e.g. a new finger/face), the key will be permanently invalidated
                decryptKeyBuilder.setInvalidatedByBiometricEnrollment(true);
            }

            // Same secretKey as the encrypt entry, but limited to decryption and guarded by the
            // authentication rules set above.
            keyStore.setEntry(
                accountId + "-decrypt_key",
                new KeyStore.SecretKeyEntry(secretKey), decryptKeyBuilder.build());
        } catch (Exception err) {
            err.printStackTrace();
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * masterPasscode is Base64 text and is decoded to bytes before it is encrypted. No IV is
     * passed, so the cipher generates one, and it must be stored alongside the ciphertext. The
     * output looks like {"encryptedPassword": "...", "iv": "..."}.
     */
    public static String encryptMasterPasscode(String accountId, String deviceSecurityType, String masterPasscode) throws VaultError {
        try {
            createKeys(accountId, deviceSecurityType);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(accountId + "-encrypt_key", null);

            Cipher cipher = Cipher.getInstance(PairedAESKeysHelper.CIPHER_INSTANCE);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Read after init, because the cipher only has the IV it generated once it has been
            // initialised.
            byte[] iv = cipher.getIV();
            byte[] encryptedPassword = cipher.doFinal(decodeBase64StringToBytes(masterPasscode));

            JSONObject data = new JSONObject();
            // Base64.DEFAULT line-wraps its output; decoding with DEFAULT accepts those line
            // breaks again.
            data.put("encryptedPassword", encodeBytesToBase64String(encryptedPassword));
            data.put("iv", encodeBytesToBase64String(iv));
            return data.toString();
        } catch (Exception err) {
            err.printStackTrace();
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * Returns the cipher without running doFinal, because the decrypt key cannot be used until the
     * user has authenticated. KeyPermanentlyInvalidatedException extends InvalidKeyException, so
     * it must be caught first; otherwise an invalidated key, for example after new biometric
     * enrollment, would be reported as an unexpected keystore error.
     */
    public static Cipher getDecryptionCipher(String accountId, String iv) throws VaultError {
        try {
            byte[] vectorBytes = decodeBase64StringToBytes(iv);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(accountId + "-decrypt_key", null);

            Cipher cipher = Cipher.getInstance(PairedAESKeysHelper.CIPHER_INSTANCE);

            // The 128-bit tag length and the IV from encryptMasterPasscode's JSON have to match
            // what was used when encrypting.
            GCMParameterSpec spec = new GCMParameterSpec(128, vectorBytes);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            return cipher;
        } catch (KeyPermanentlyInvalidatedException kerr) {
            throw new InvalidatedCredentialsError();
        } catch (InvalidKeyException kerr) {
            kerr.printStackTrace();
            throw new UnexpectedKeystoreError(kerr.getLocalizedMessage());
        }
        catch (Exception err) {
            err.printStackTrace();
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    protected static byte[] decodeBase64StringToBytes(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    protected static String encodeBytesToBase64String(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
