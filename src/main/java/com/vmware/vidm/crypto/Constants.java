package com.vmware.vidm.crypto;

/**
 * Shared strings for this package; the private constructor stops it being instantiated.
 */
public class Constants {

    //Constants for media types
    public static final String MICROSERVICE_MEDIA_TYPE_BASE_NAME = "application/vnd.vmware.vidm.crypto";

    // Constants for key container mapping
    public static final String KEY_CONTAINER_TYPE_KEY = "keyContainerType";

    // Cache key pattern for certificate lookups
    public static final String EECACHE_GET_CERT_KEY_PATTERN = "GET-CERT--{x-accept-type}--{x-tenant-id}--{keyContainerType}";

    /**
     * Keeps this class a holder of static constants only.
     */
    private Constants() {
    }
}
