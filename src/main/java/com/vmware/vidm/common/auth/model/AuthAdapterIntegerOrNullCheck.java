/*
 * Like the integer check, but a null, empty or whitespace-only value passes because the parse is
 * skipped. "12" passes, while " 12 " fails, since parseInt does not trim.
 */
package com.vmware.vidm.common.auth.model;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Check if the configuration is an integer or null
 */
public class AuthAdapterIntegerOrNullCheck implements AuthAdapterValidateTypeCallback {
    @Override
    public boolean isValidType(@Nullable String value) {
        boolean isInt = true;
        try {
            if (StringUtils.isNotBlank(value)) {
                Integer.parseInt(value);
            }
        } catch (NumberFormatException nfe) {
            isInt = false;
        }
        return isInt;
    }
}
