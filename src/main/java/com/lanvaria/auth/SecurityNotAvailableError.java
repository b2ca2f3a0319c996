/*
 * An empty VaultError subclass whose type alone identifies the failure to handlers.
 */
package com.lanvaria.auth;

class SecurityNotAvailableError extends VaultError {
}
