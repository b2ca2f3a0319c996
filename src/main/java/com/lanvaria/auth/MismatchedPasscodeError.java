/*
 * An empty VaultError subclass; callers match on its type to react to this case.
 */
package com.lanvaria.auth;

class MismatchedPasscodeError extends VaultError {
}
