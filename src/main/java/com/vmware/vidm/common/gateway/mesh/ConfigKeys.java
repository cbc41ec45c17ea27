/*
 * Holds, as string constants, the property key names for gateway mesh settings: API endpoint and
 * root tenant, cache endpoints and cache provider behaviour, HTTP and HTTP/2 client pooling, TLS
 * and proxy options, and request retry backoff. The class declares only constants and no methods,
 * and the suffix of a key usually names the unit its value is read in, such as millis or seconds.
 */
package com.vmware.vidm.common.gateway.mesh;

public final class ConfigKeys {

    /**
     * A base name kept apart from the relative keys below, none of which contains it.
     */
    public static final String GLOBAL_PREFIX = "vidm.gateway.mesh";

    public static final String KEY_API_ENDPOINT = "api.endpoint";

    public static final String KEY_ROOT_TENANT = "root.tenant";

    // Endpoint definition
    public static final String KEY_EECACHE_ENDPOINT_HOST = "eecache.endpoint.host";
    /**
     * Pairs with the host key to describe one cache endpoint, whereas eecache.endpoints holds a
     * comma-separated list of several.
     */
    public static final String KEY_EECACHE_ENDPOINT_PORT = "eecache.endpoint.port";

    // Endpoints definition
    // host1:port1,host2:port2,...,host6:port6
    // [fe80::a33:cc10%9103]:9103
    // fe80::a33:cc10
    public static final String KEY_EECACHE_ENDPOINTS = "eecache.endpoints";

    // Settings
    public static final String KEY_EECACHE_REDIS_SSL_HOST_VERIFICATION_ENABLED =
            "eecache.provider.redis.ssl.host.verification.enabled";
    // Redis cluster mode
    public static final String KEY_EECACHE_REDIS_CLUSTER_MODE_ENABLED =
            "eecache.provider.redis.cluster.mode.enabled";
    // Initialization retry interval in millis
    public static final String KEY_EECACHE_INIT_RETRY_INTERVAL =
            "eecache.provider.init.retry.interval.millis";
    // Delete maximum retry limit
    public static final String KEY_EECACHE_DELETE_RETRY_LIMIT =
            "eecache.client.delete.failure.retry.limit";
    // Delete retry delay interval in millis
    public static final String KEY_EECACHE_DELETE_RETRY_DELAY_MILLIS =
            "eecache.client.delete.failure.retry.delay.millis";

    /**
     * Time limit for a single cache operation, in milliseconds as the key suffix says.
     */
    public static final String KEY_EECACHE_OP_TIMEOUT =
            "eecache.operation.timeout.millis";

    // Core Settings
    public static final String KEY_EECACHE_ENABLED = "eecache.enabled";


    /**
     * Its value is the name of a class, not a flag or a number.
     */
    public static final String KEY_HTTP_CLIENT_CONFIG_FACTORY = "http.client.config.factory.class";

    public static final String KEY_HTTP_CLIENT_AUTH_ENABLED = "http.client.auth.provider.enabled";

    /**
     * The three TLS keys share the http.client.ssl stem; trustall and pem are separate keys under
     * it.
     */
    public static final String KEY_HTTP_CLIENT_SSL_ENABLED = "http.client.ssl";
    public static final String KEY_HTTP_CLIENT_SSL_TRUST_ALL = "http.client.ssl.trustall";
    public static final String KEY_HTTP_CLIENT_SSL_PEM = "http.client.ssl.pem";

    /**
     * Idle time, in seconds, before a pooled HTTP/1 connection is dropped.
     */
    public static final String KEY_HTTP_CLIENT_CONNECTION_IDLE_TIMEOUT_SECONDS =
            "http.client.connection.idle.timeout.seconds";

    public static final String KEY_HTTP_CLIENT_CONNECTION_MAX_POOL_SIZE =
            "http.client.connection.max.pool.size";

    public static final String KEY_HTTP_CLIENT_CONNECTION_PROXY_USE_SYSTEM =
            "http.client.connection.proxy.use.system";

    public static final String KEY_HTTP_CLIENT_CONTEXT_FORWARDING_ENABLED =
            "http.client.context.forwarding.enabled";

    /**
     * Its value is a key pattern string for circuit breakers rather than a number or a flag.
     */
    public static final String KEY_HTTP_CLIENT_CIRCUIT_BREAKER_KEY_PATTERN =
            "http.client.circuitbreaker.key.pattern";

    // HTTP2 client related configs
    public static final String KEY_HTTP2_CLIENT_ENABLED = "http2.client.enabled";
    /**
     * The HTTP/2 keys mirror the HTTP client pool keys but live under their own http2.client stem,
     * so each protocol can be tuned separately.
     */
    public static final String KEY_HTTP2_CLIENT_CONNECTION_MAX_POOL_SIZE =
            "http2.client.connection.max.pool.size";
    public static final String KEY_HTTP2_CLIENT_KEEP_ALIVE_TIMEOUT_SECONDS =
            "http2.client.keep.alive.timeout.seconds";
    /**
     * Multiplexity presumably counts concurrent streams per HTTP/2 connection, and it has no unit
     * suffix.
     */
    public static final String KEY_HTTP2_CLIENT_MULTIPLEXITY =
            "http2.client.multiplexity";
    /**
     * Maximum lifetime and drain duration, both in seconds, are separate keys for retiring
     * connections.
     */
    public static final String KEY_HTTP2_CLIENT_CONNECTION_MAX_LIFE_SECONDS =
            "http2.client.connection.max.lifetime.seconds";
    public static final String KEY_HTTP2_CLIENT_CONNECTION_DRAINING_SECONDS =
            "http2.client.connection.drain.duration.seconds";

    /**
     * Retry count for failed requests, which sits beside the two backoff intervals below.
     */
    public static final String KEY_MAX_NUM_REQUEST_RETRIES = "http.client.retry.config.max.retries";
    /**
     * Upper bound on the exponential backoff wait, in milliseconds.
     */
    public static final String KEY_HTTP_RETRY_CONFIG_BACK_OFF_STRATEGY_MAX_INTERVAL_MILLIS =
            "http.client.retry.config.exponential.backoffstrategy.maxinterval.millis";
    /**
     * Starting interval of the exponential backoff, in milliseconds, which grows toward the max
     * interval key above.
     */
    public static final String KEY_HTTP_RETRY_CONFIG_BACK_OFF_STRATEGY_BASE_INTERVAL_MILLIS =
            "http.client.retry.config.exponential.backoffstrategy.baseinterval.millis";
}
