package com.vmware.vidm.token;

/**
 * Resource paths.
 */
public class Paths {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private Paths() {}
    // URL root
    public static final String TAG_ROOT = "root";
    public static final String TAG_ROOT_DESC = "The root media type for service.";

    public static final String BASE_API = "/token";

    // Health check
    public static final String TAG_HEALTH = "health";
    public static final String HEALTH = BASE_API + "/health";
    /**
     * Relative segment with no BASE_API prefix, unlike HEALTH; it is not a full path on its own.
     */
    public static final String READY = "/ready";

    // OneTimeToken service tokens related URLs
    public static final String TAG_TOKENS = "tokens";
    public static final String TOKENS = BASE_API + "/tokens";
    /**
     * Also relative and unprefixed, so it only forms a route when joined to another path.
     */
    public static final String PATH_ASYNC = "/async";

    // OneTimeToken service token related URLs
    public static final String TAG_TOKEN = "token";
    public static final String TOKEN_ID_PARAM_NAME = "tokenId";
    /**
     * Expands to "/token/tokens/{tokenId}"; the placeholder must match TOKEN_ID_PARAM_NAME
     * wherever the parameter is read.
     */
    public static final String TOKEN = BASE_API + "/tokens/{" + TOKEN_ID_PARAM_NAME + "}";

    //OneTimeToken service revoked tokens related URLs
    public static final String TAG_TOKEN_REVOCATIONS = "revocations";
    public static final String TOKEN_REVOCATIONS = BASE_API + "/revocations";

    //OneTimeToken service token validator API
    public static final String TAG_TOKEN_VALIDATOR = "validator";
    public static final String TOKEN_VALIDATOR = BASE_API + "/validator";

    // OneTimeToken service token auth related urls
    public static final String TOKEN_AUTH = "auth";
    public static final String TAG_TOKEN_AUTH_TOKEN = "authToken";
    public static final String TOKEN_AUTH_TOKEN = BASE_API + "/auth/" + "token";

    // OneTimeToken service users related URLs
    public static final String TAG_USERS = "users";
    public static final String USERS = BASE_API + "/users";

    // OneTimeToken service user related URLs
    public static final String USER_ID_PATH_PARAM = "userId";
    /**
     * Expands to "/token/users/{userId}".
     */
    public static final String USER = BASE_API + "/users" + "/{" + USER_ID_PATH_PARAM + "}";

    // OneTimeToken service OTA related URLs
    public static final String TAG_OTA = "ota";
    public static final String TOKEN_OTA = BASE_API + "/ota";

    // OTA Fingerprint Notification related URLs
    public static final String TAG_FINGERPRINT_NOTIFICATION = "fingerprintNotify";
    public static final String FINGERPRINT_NOTIFICATION = BASE_API + "/fingerprint" + "/notification";

    // Metrics endpoint related URL
    public static final String METRICS_ENDPOINT = BASE_API + "/metrics";
}
