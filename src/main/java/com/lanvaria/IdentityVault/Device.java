package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.biometric.BiometricManager;

import java.security.KeyStore;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.json.JSONArray;

/**
 * Holds biometric lockout state and screen-hiding settings; one shared instance, so every caller
 * sees the same state.
 */
public class Device {
    public static Device device;
    private final String TAG = "Device";

    /**
     * Defaults are to hide the screen on background, not to dim, and to have no lockout.
     */
    private boolean mHideScreenOnBackgroundEnabled = true;
    private boolean mDimBackgroundBehindBiometricsEnabled = false;
    private boolean mBiometricsPermanentlyLocked = false;
    private Date mBiometricsLockedAt = null;

    private Device() {}

    /**
     * Created on the first call and reused after that. The state lives only in this object, so a
     * new process starts unlocked with the defaults.
     */
    public static Device getInstance() {
        if (device == null) {
            device = new Device();
        }
        return device;
    }

    /**
     * Checks to see if biometrics are locked, clearing resetting lockout if period has expired,
     * or a permanent lockout has been set
     * @return boolean - true if biometrics are locked
     **/
    public boolean isLockedOutOfBiometrics() {
        // A permanent lock wins over the timer and is lifted only by clearBiometricsLock.
        if (mBiometricsPermanentlyLocked) {
            return true;
        }

        // A null timestamp means no timed lock is active.
        if (mBiometricsLockedAt == null) {
            return false;
        }

        // clear lockout after 30 seconds
        boolean lockoutHasExpired = (Math.abs((new Date()).getTime() - mBiometricsLockedAt.getTime()) > 30000);
        // The difference is taken as an absolute value, so a clock set backwards by more than 30 s
        // also ends the lock. Example: locked at 10:00:00, it is still locked at 10:00:30.000 and
        // free at 10:00:30.001.
        if (lockoutHasExpired) {
            // Expiry clears the stored state as a side effect, so later calls return false
            // straight away.
            clearBiometricsLock();
            return false;
        }

        return true;
    }

    /**
     * Each call restarts the 30-second window and leaves the permanent flag alone.
     */
    public void setBiometricsLock() {
        mBiometricsLockedAt = new Date();
    }

    public void setPermanentBiometricsLock() {
        mBiometricsPermanentlyLocked = true;
    }

    /**
     * Lifts both the timed lock and the permanent lock.
     */
    public void clearBiometricsLock() {
        mBiometricsPermanentlyLocked = false;
        mBiometricsLockedAt = null;
    }

    public boolean isHideScreenOnBackgroundEnabled() {
        return mHideScreenOnBackgroundEnabled;
    }

    public boolean isDimBackgroundBehindBiometricsEnabled() {
        return mDimBackgroundBehindBiometricsEnabled;
    }

    /**
     * Both flags are set together; one cannot be changed without passing the other.
     */
    public void setHideScreenOnBackgroundEnabled(boolean enabled,boolean dim) {
        mHideScreenOnBackgroundEnabled = enabled;
        mDimBackgroundBehindBiometricsEnabled = dim;
    }

    /**
    * Checks to see if the user has enabled a device passcode
    * @param activity - main appActivity
    * @return boolean - returns true if passcode is set
    **/
    public boolean isDevicePasscodeSet(Activity activity) {
        // isDeviceSecure needs API 23, so older devices report no passcode.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ((KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE)).isDeviceSecure();
        } else {
            Log.d(TAG, "Android Version less than M: Biometrics Not Enabled");
            return false;
        }
    }

    /**
     * Gets the hardware available. Does not check if any biometrics have been enrolled. Will return an empty array if none available
     * @param activity - main appActivity
     * @return JSONArray - returns array of hardware availability
     **/
    public JSONArray getAvailableHardware(Activity activity){
        // Types are added in the order fingerprint, iris, face, and each appears at most once.
        JSONArray availableBiometricTypes = new JSONArray();
        PackageManager packageManager = activity
                .getPackageManager();
        // Fingerprint counts only on API 23 and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && packageManager
                .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            availableBiometricTypes.put("fingerprint");
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
            availableBiometricTypes.put("iris");
        } else {
            // Without the platform feature flag, an installed package of this name is taken as
            // iris support. A missing package is ignored.
            try {
                packageManager.getPackageInfo("com.samsung.android.server.iris", PackageManager.GET_META_DATA);
                availableBiometricTypes.put("iris");
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            availableBiometricTypes.put("face");
        } else {
            // Face uses the same fallback: an installed package counts as face hardware.
            try {
                packageManager.getPackageInfo("com.samsung.android.bio.face.service", PackageManager.GET_META_DATA);
                availableBiometricTypes.put("face");
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return availableBiometricTypes;
    }

    /**
     * Checks to see if biometrics are setup to an activity
     * @param activity - main appActivity
     * @return boolean true if biometric are setup on device, false otherwise
     **/
    public boolean isBiometricsEnabled(Activity activity) {

        // Success needs hardware and at least one enrolled biometric; hardware alone returns
        // false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(activity.getApplicationContext());
            return (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS);
        } else {
            Log.d(TAG, "Android Version less than M: Biometrics Not Enabled");
            return false;
        }
    }

    /**
    * Checks to see if biometrics are supported on the device
    * @param activity - main appActivity
    * @return boolean - true if biometrics are supported, false if not
    * */
    public boolean isBiometricsSupported(Activity activity) {
        // A secure lock screen is required first. Without one, biometrics count as unsupported
        // even when hardware is present.
        if (!canUseKeychainAuthentication(activity.getApplicationContext())) {
            Log.d(TAG,"Keychain Auth Unavailable: Biometrics Unavailable");
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(activity.getApplicationContext());
            // Enrollment is not required here. Any result other than no hardware passes, as long
            // as at least one known type is found.
            return (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) && (getAvailableHardware(activity).length() != 0);
        } else {
            Log.d(TAG, "Android Version less than M: Biometrics Unavailable");
            return false;
        }
    }

    /**
    * Returns the strength level of biometrics on the device.
    * @param activity - main appActivity
    * @return string - the strength of supported the biometrics, 'strong' or 'weak'
    * */
    public String getBiometricStrengthLevel(Activity activity){
        // Stays "weak" below API 23, and also when no strong-class biometric is enrolled, even if
        // weak ones are.
        String strengthLevel = "weak";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(activity.getApplicationContext());
            if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                strengthLevel = "strong";
            }
        }
        return strengthLevel;
    }

    /**
     * Checks if the device supports storing keys and encrypted data in the secure hardware
     * @param context - The context to access system services
     * @return true if keys and encrypted data are secured by secure hardware
     */
    public boolean hasSecureHardware(final Context context){
        boolean hasSecureHardware = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Any leftover probe key is removed first, so a fresh key is generated under this
                // alias every time.
                KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                androidKeyStore.load(null);
                SecretKey key = (SecretKey) androidKeyStore.getKey("iv_test_key", null);
                if (key != null) androidKeyStore.deleteEntry("iv_test_key");

                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
                final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        "iv_test_key",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);



                // StrongBox is requested only when the device declares it; requesting it otherwise
                // makes key generation fail.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    PackageManager packageManager = context.getPackageManager();

                    builder.setIsStrongBoxBacked(packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE));
                }

                keyGenerator.init(builder.build());
                key = keyGenerator.generateKey();
                final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                final KeyInfo keyInfo = (KeyInfo) keyFactory.getKeySpec(key, KeyInfo.class);
                // The answer is read from the key actually generated, so it reflects where the key
                // store placed it.
                hasSecureHardware = keyInfo.isInsideSecureHardware();
                // The probe key is deleted right away, so nothing is kept after the check.
                androidKeyStore.deleteEntry("iv_test_key");
            }
        } catch (Exception e) {
            // Any failure, including a key-generation error, leaves the result false.
            System.out.println(e.getLocalizedMessage());
        }
        return hasSecureHardware;
    }

    private boolean canUseKeychainAuthentication(final Context context) {
        // isKeyguardSecure is true for a PIN, pattern or password, or for a locked SIM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return keyguardManager.isKeyguardSecure();
    }

}
