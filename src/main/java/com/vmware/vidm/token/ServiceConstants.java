package com.vmware.vidm.token;

/**
 * Class to hold all the constants needed by the service layer
 */
public class ServiceConstants {
    /**
     * Token service name
     */
    public static final String TOKEN_SERVICE_NAME = "token";

    /**
     * Constant to denote the principal is a user
     */
    public static final String TOKEN_PRINCIPAL_USER = "user";

    /**
     * Metric name for failures while deleting old tombstones of expired tokens
     */
    public static final String METRIC_NAME_DELETE_EXPIRED_TOKENS_OLD_TOMBSTONES_FAILURE = "DeleteExpiredTokensOldTombstonesFailure";

    /**
     * With only a private constructor, the class can be neither instantiated nor subclassed from
     * outside.
     */
    private ServiceConstants() {
        // Made private to avoid instantiation
    }
}
