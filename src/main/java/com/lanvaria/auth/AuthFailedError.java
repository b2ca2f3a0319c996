/*
 * An empty VaultError subtype; catching it by type picks out this failure.
 */
package com.lanvaria.auth;

class AuthFailedError extends VaultError {
}
