/*
 * A marker VaultError subclass with no message, distinguished only by its type.
 */
package com.lanvaria.auth;

class TooManyFailedAttemptsError extends VaultError {
}
