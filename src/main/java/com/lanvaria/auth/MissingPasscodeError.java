/*
 * A VaultError subtype with no fields, thrown and caught purely by its type.
 */
package com.lanvaria.auth;

class MissingPasscodeError extends VaultError {
}
