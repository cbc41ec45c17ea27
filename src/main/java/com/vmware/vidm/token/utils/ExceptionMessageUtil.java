/*
 * Returns a throwable's message after passing it through ExceptionUtils.cleanse, as an Optional
 * that is empty when the throwable is null or the message is null.
 */
package com.vmware.vidm.token.utils;

import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.util.Optional;

public class ExceptionMessageUtil {
    private ExceptionMessageUtil() {
    }

    public static Optional<String> getExceptionMessage(Throwable throwable) {
        if (throwable == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(ExceptionUtils.cleanse(throwable).getMessage());
    }
}
