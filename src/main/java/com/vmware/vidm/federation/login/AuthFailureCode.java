/*
 * Fixed set of codes naming why an authentication attempt failed.
 */
package com.vmware.vidm.federation.login;

public enum AuthFailureCode {
    AUTHENTICATION_FAILURE, AUTHENTICATION_DENIED, AUTH_CONFIG_NOT_FOUND, DOMAIN_RECEIVED_MISMATCHES_CONFIG,
    USER_NOT_MATCHED, UNEXPECTED_FAILURE_DURING_PROCESSING, MULTIPLE_USERS_MATCHED, ERROR_PROCESSING_IDP_CONFIG
}
