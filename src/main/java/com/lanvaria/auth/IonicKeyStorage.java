package com.lanvaria.auth;

import com.bottlerocketstudios.vault.keys.storage.KeyStorage;

/**
 * Simple addition to {@link KeyStorage} where you can lock, and determine if you are locked.
 */
public interface IonicKeyStorage extends KeyStorage {
	/**
	 * Lock this key storage.  This will wipe any secret key material
	 */
	void lock();

	/**
	 * @return true if the key storage is currently locked
	 */
	boolean isLocked();
}
