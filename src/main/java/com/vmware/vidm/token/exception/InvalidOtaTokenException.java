/*
 * Runtime exception for rejected OTA tokens. Each static factory chooses a message key, attaches
 * the matching parameters and casts the result back to this type.
 */
package com.vmware.vidm.token.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception of invalid ota token
 */
public class InvalidOtaTokenException extends FormattableRuntimeException {

    private static final long serialVersionUID = -790549241280387433L;

    public static final String KEY_INVALID_OTA_SALT_RESOURCE_NOT_MATCH = "invalid.ota.salt.resource.not.match";
    public static final String KEY_INVALID_OTA_VALUE = "invalid.ota.value";
    public static final String KEY_INVALID_IP_ADDRESS = "invalid.ota.client.ip.value";

    /**
     * These parameter names pair with the keys: tokenId and resourceId go with the salt/resource
     * key, and ipAddress goes with the client IP key.
     */
    public static final String PARAM_IP_ADDRESS = "ipAddress";
    public static final String PARAM_TOKEN_ID = "tokenId";
    public static final String PARAM_RESOURCE_ID = "resourceId";

    public InvalidOtaTokenException(String errorKey) {
        super(errorKey);
    }

    public InvalidOtaTokenException(String errorKey, Throwable th) {
        super(errorKey, th);
    }

    /**
     * Used when the salt or resource does not match; records both the token id and the resource id
     * as parameters.
     */
    public static InvalidOtaTokenException withMismatchSaltOrResource(String otaTokenId, String resouceId) {
        return (InvalidOtaTokenException) new InvalidOtaTokenException(KEY_INVALID_OTA_SALT_RESOURCE_NOT_MATCH)
                .addParameter(PARAM_TOKEN_ID, otaTokenId).addParameter(PARAM_RESOURCE_ID, resouceId);
    }

    /**
     * Keeps the underlying failure as the cause and adds no parameters.
     */
    public static InvalidOtaTokenException withInvalidOtaValue(Throwable th) {
        return new InvalidOtaTokenException(KEY_INVALID_OTA_VALUE, th);
    }
    
    /**
     * Records the offending client IP address under ipAddress.
     */
    public static InvalidOtaTokenException withInvalidIpAddress(String ipAddress) {
        return (InvalidOtaTokenException) new InvalidOtaTokenException(KEY_INVALID_IP_ADDRESS)
                .addParameter(PARAM_IP_ADDRESS, ipAddress);
    }

}
