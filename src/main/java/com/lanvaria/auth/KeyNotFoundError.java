/*
 * A marker VaultError subtype with no state, told apart from other errors by class.
 */
package com.lanvaria.auth;

class KeyNotFoundError extends VaultError {
}
