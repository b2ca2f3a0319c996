/*
 * Memory-only key storage where locked means no key is held, so lock clears the key and isLocked
 * checks for none.
 */
package com.lanvaria.auth;

import com.bottlerocketstudios.vault.keys.storage.MemoryOnlyKeyStorage;

public class IonicMemoryOnlyKeyStorage extends MemoryOnlyKeyStorage implements IonicKeyStorage {

	@Override
	public void lock() {
		// Null goes where the library takes a context, matching the hasKey call in isLocked.
		clearKey(null);
	}

	@Override
	public boolean isLocked() {
		return !hasKey(null);
	}
}
