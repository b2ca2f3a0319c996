/*
 * A bodyless VaultError subtype, built with the default no-message constructor.
 */
package com.lanvaria.auth;

class PasscodeNotEnabledError extends VaultError {
}
