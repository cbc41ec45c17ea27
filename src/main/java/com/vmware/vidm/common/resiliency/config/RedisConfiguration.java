package com.vmware.vidm.common.resiliency.config;

import java.time.Duration;

/**
 * Where and how the resiliency counters (rate limits, concurrency throttles) reach Redis.
 */
public class RedisConfiguration {
    /**
     * Timeout of each counter command; short, since a slow counter must not hold up requests.
     */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofMillis(500);
    public static final Duration DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(2);
    /**
     * Loading the Lua scripts happens once per connection and may take longer than a command.
     */
    public static final Duration DEFAULT_LUA_SCRIPT_LOAD_TIMEOUT = Duration.ofSeconds(5);

    private final String redisHost;
    private final int redisPort;
    private final boolean useSsl;

    public RedisConfiguration(final String redisHost, final int redisPort, final boolean useSsl) {
        if (redisHost == null || redisHost.trim().isEmpty()) {
            throw new IllegalArgumentException("Redis server host is required.");
        }
        this.redisHost = redisHost;
        this.redisPort = redisPort;
        this.useSsl = useSsl;
    }

    public String getRedisHost() {
        return redisHost;
    }

    public int getRedisPort() {
        return redisPort;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public Duration getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public Duration getConnectionTimeout() {
        return DEFAULT_CONNECTION_TIMEOUT;
    }

    public Duration getLuaScriptLoadTimeout() {
        return DEFAULT_LUA_SCRIPT_LOAD_TIMEOUT;
    }

    @Override
    public String toString() {
        return String.format("host: %s, port: %s, timeout: %s. Connecting over SSL: %s", redisHost, redisPort,
                getTimeout(), useSsl);
    }
}
