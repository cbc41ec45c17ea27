/*
 * Holds shared error text; the private constructor prevents instantiation.
 */
package com.vmware.vidm.migration.exception;

public class ErrorConstants {
    public static final String HOST_URL_EMPTY = "Host url is null or empty";

    private ErrorConstants() {}
}
