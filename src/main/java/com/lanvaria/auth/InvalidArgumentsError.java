/*
 * A VaultError subtype that, unlike most siblings, carries a message string.
 */
package com.lanvaria.auth;

class InvalidArgumentsError extends VaultError {

	InvalidArgumentsError(String msg) {
		super(msg);
	}

}
