/*
 * Static helpers that turn a space-separated string into an array of values and back.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import jakarta.annotation.Nullable;

public class OAuth2ClientMapperDecoratorUtil {

    private OAuth2ClientMapperDecoratorUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Splits on any run of whitespace and drops empty pieces, so "openid  profile\tuser" gives
     * three values and "" gives an empty array.
     */
    public static String[] splitValuesBySpace(@Nullable String values) {
        return values == null ? null : Splitter.on(CharMatcher.whitespace())
                .omitEmptyStrings()
                .trimResults()
                .splitToList(values)
                .toArray(new String[0]);
    }

    /**
     * Joins the values with single spaces.
     */
    public static String joinValues(@Nullable String[] values) {
        return values == null ? null : String.join(" ", values);
    }
}
