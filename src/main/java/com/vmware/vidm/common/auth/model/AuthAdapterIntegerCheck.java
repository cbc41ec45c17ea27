/*
 * Accepts a value only if Integer.parseInt succeeds: "42" and "-7" pass, while "4.2", "", " 5",
 * null and numbers beyond int range fail.
 */
package com.vmware.vidm.common.auth.model;

import javax.annotation.Nonnull;

/**
 * Check if the configuration is an integer
 */
public class AuthAdapterIntegerCheck implements AuthAdapterValidateTypeCallback {
    @Override
    public boolean isValidType(@Nonnull String value) {
        boolean isInt = true;
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            isInt = false;
        }

        return isInt;
    }
}
