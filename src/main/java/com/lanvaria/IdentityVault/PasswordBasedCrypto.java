/*
 * Encrypts and decrypts strings using a key derived from a password. encrypt draws a fresh random
 * salt and IV, derives the key with a PBE key factory, encrypts the UTF-8 bytes with AES-CBC, and
 * packages the ciphertext, IV and salt as JSON through CryptoData. decrypt takes those same three
 * values back from a CryptoData and must use the same algorithms and iteration count. A padding
 * failure is reported as AuthFailedError, which VaultBase.getData counts as a failed unlock.
 */
package com.lanvaria.IdentityVault;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

class PasswordBasedCrypto {
    // PBKDF(user-password, salt, iterations) -> secret
    // encryption-algorithm(secret, iv, data) -> encrypted-data
    // decryption-algorithm(secret, iv, encrypted-data) -> data

    static String pbkAlgorithm = "PBEwithSHA256and128BITAES-CBC-BC";
    /**
     * CBC with PKCS5 padding is what lets a wrong key show up as a padding error on decrypt.
     */
    static String encryptionAlgorithm = "AES/CBC/PKCS5Padding";
    /**
     * Changing this changes the derived key, so data encrypted with the old count would no longer
     * decrypt.
     */
    static int iterationCount = 1000;
    /**
     * 16 bytes is the AES block size, which CBC requires as the IV length.
     */
    static int ivLength = 16;
    static int saltLength = 16;

    /**
     * The salt and IV are random on each call, so encrypting the same data twice gives different
     * output.
     */
    public static String encrypt(String password, String data) throws VaultError {
        try {
            byte[] salt = new byte[saltLength];
            byte[] iv = new byte[ivLength];

            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);

            byte[] encrypted = getCryptoBytes(Cipher.ENCRYPT_MODE, password, data.getBytes(StandardCharsets.UTF_8), salt, iv);

            CryptoData cd = CryptoData.create(encrypted, iv, salt);
            return cd.toJSON();
        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    public static String decrypt(String password, CryptoData cd) throws VaultError {
        try {
            byte[] decrypted = getCryptoBytes(Cipher.DECRYPT_MODE, password, cd.data, cd.salt, cd.iv);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (BadPaddingException err) {
            // A wrong password derives a different key, and the padding check on the last block
            // then usually fails, so this case is treated as failed authentication rather than a
            // general error.
            throw new AuthFailedError();
        } catch (Exception err) {
            throw new VaultError(err.getLocalizedMessage());
        }
    }

    /**
     * Derives the key again on every call from the password and salt; the same pair always gives
     * the same key, which is why the salt has to be stored with the ciphertext.
     */
    private static byte [] getCryptoBytes(
        int encryptOrDecrypt,
        String password,
        byte[] data,
        byte[] salt,
        byte[] iv)
        throws InvalidKeySpecException,
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {

        char [] pwChars = password.toCharArray();
        PBEKeySpec pbKeySpec = new PBEKeySpec(pwChars, salt, iterationCount);

        SecretKey dkey = SecretKeyFactory.getInstance(pbkAlgorithm).generateSecret(pbKeySpec);

        IvParameterSpec ivps = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
        cipher.init(encryptOrDecrypt, dkey, ivps);

        return cipher.doFinal(data);
    }
}
