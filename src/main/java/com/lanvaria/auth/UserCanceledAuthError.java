/*
 * An empty VaultError subtype, caught by type like its stateless siblings.
 */
package com.lanvaria.auth;

class UserCanceledAuthError extends VaultError {
}
