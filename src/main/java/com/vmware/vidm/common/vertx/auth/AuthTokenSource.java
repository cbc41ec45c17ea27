package com.vmware.vidm.common.vertx.auth;

/**
 * Indicates the source of an authentication token.
 */
public enum AuthTokenSource {
    HEADER, // using an 'Authorization' header
    COOKIE, // using a 'HZN' cookie
    /**
     * Never produced by getTokenFromRequest, which returns only HEADER or COOKIE.
     */
    OTA
}
