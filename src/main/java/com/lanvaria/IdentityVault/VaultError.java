/*
 * Root of the vault errors; it extends Throwable rather than Exception, so catch (Exception)
 * blocks do not catch it, and subclasses override getErrorCode in place of 0.
 */
package com.lanvaria.IdentityVault;

import java.util.HashMap;

class VaultError extends Throwable {

    public HashMap<String, Object> extra;

    public int getErrorCode() {
        return 0;
    }

    VaultError(String message) {
        super(message);
    }

    VaultError() {
        super();
    }
}
