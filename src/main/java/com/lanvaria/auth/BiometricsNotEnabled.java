/*
 * A bodyless VaultError subclass; only its type sets it apart from sibling errors.
 */
package com.lanvaria.auth;

class BiometricsNotEnabled extends VaultError {
}
