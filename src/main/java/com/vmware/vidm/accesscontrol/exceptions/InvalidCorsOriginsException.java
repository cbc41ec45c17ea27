/*
 * Reports invalid CORS settings with a formattable exception. One factory uses the key for the
 * media object and the other the key for the origins.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidCorsOriginsException extends FormattableRuntimeException {
    public static final String INVALID_CORS_MEDIA_OBJECT_ERROR = "invalid.cors.media.object";
    public static final String INVALID_CORS_ORIGINS_ERROR = "invalid.cors.origins";

    /**
     * The public constructor lets callers pass any other key.
     */
    public InvalidCorsOriginsException(String key) {
        super(key);
    }

    public static InvalidCorsOriginsException invalidCorsMediaObject() {
        return new InvalidCorsOriginsException(INVALID_CORS_MEDIA_OBJECT_ERROR);
    }

    public static InvalidCorsOriginsException invalidCorsOrigins() {
        return new InvalidCorsOriginsException(INVALID_CORS_ORIGINS_ERROR);
    }
}
