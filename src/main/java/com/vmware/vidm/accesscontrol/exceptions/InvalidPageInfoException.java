/*
 * Formattable exception for bad paging input: the public constructor uses the general key, and two
 * static factories name the page-start and page-size cases.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidPageInfoException extends FormattableRuntimeException {
    public static final String INVALID_PAGE_INFO = "page.info.invalid";
    public static final String INVALID_PAGE_NUMBER = "page.info.invalid";
    public static final String INVALID_PAGE_SIZE = "page.info.invalid";

    public InvalidPageInfoException() {
        super(INVALID_PAGE_INFO);
    }

    /**
     * Private, so outside code picks a key only through the default constructor or the named
     * factories.
     */
    private InvalidPageInfoException(String key) {
        super(key);
    }

    public static InvalidPageInfoException withInvalidPageStart() {
        return new InvalidPageInfoException(INVALID_PAGE_NUMBER);
    }

    public static InvalidPageInfoException withInvalidPageSize() {
        return new InvalidPageInfoException(INVALID_PAGE_SIZE);
    }
}
