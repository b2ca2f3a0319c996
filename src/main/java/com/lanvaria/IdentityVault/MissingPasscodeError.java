/*
 * Vault error with code 10 that records the isPasscodeSetRequest flag in its extra map for callers
 * to read.
 */
package com.lanvaria.IdentityVault;

import java.util.HashMap;

class MissingPasscodeError extends VaultError  {
    MissingPasscodeError(boolean isPasscodeSetRequest) {
        this.extra = new HashMap<String, Object>();
        this.extra.put("isPasscodeSetRequest", isPasscodeSetRequest);
    }

    @Override
    public int getErrorCode() {
        return 10;
    }
}
