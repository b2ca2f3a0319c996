/*
 * An empty VaultError subclass, caught by type with no message or fields.
 */
package com.lanvaria.auth;

class InvalidatedCredentialsError extends VaultError {
}
