/*
 * Base of the package's errors; it extends Throwable directly, so catch (Exception) misses it.
 */
package com.lanvaria.auth;

class VaultError extends Throwable {
	VaultError() {
	}

	VaultError(String msg) {
		super(msg);
	}
}
