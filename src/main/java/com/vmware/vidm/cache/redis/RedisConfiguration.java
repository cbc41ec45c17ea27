/*
 * Holds the settings for connecting to Redis: host, port, timeout and whether to use SSL. The
 * shorter constructors chain down to the four-argument one and fill in a 5-second timeout, port
 * 6379 and no SSL. The timeout can be replaced after construction. validateConfig is marked to run
 * after construction and rejects a blank host.
 */
package com.vmware.vidm.cache.redis;

import jakarta.annotation.PostConstruct;

import java.time.Duration;

import javax.annotation.ParametersAreNonnullByDefault;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@ParametersAreNonnullByDefault
public class RedisConfiguration {
    public static Duration DEFAULT_TIMEOUT = Duration.ofSeconds(5);
    public static int DEFAULT_PORT = 6379;
    private String host;
    private int port;
    private Duration redisTimeOut;
    private boolean useSsl;

    public RedisConfiguration(String host, int port, Duration redisTimeOut, boolean useSsl) {
        this.host = host;
        this.port = port;
        this.redisTimeOut = redisTimeOut;
        this.useSsl = useSsl;
    }

    public RedisConfiguration(String host, int port, Duration redisTimeOut) {
        this(host, port, redisTimeOut, false);
    }

    public RedisConfiguration(String host, int port) {
        this(host, port, DEFAULT_TIMEOUT);
    }

    /**
     * Goes through the three-argument constructor, so useSsl also ends up false.
     */
    public RedisConfiguration(String host) {
        this(host, DEFAULT_PORT, DEFAULT_TIMEOUT);
    }

    /**
     * Changes this instance in place and returns it, so calls can be chained after a constructor.
     */
    public RedisConfiguration withRedisTimeOut(Duration timeout) {
        this.redisTimeOut = timeout;
        return this;
    }

    @PostConstruct
    public void validateConfig() {
        // Null is checked first so trim is never called on null, and a host of only spaces such as
        // " " is rejected too.
        if (host == null || host.trim().isEmpty()) {
            log.error("Redis host cannot be blank.");
            throw new IllegalArgumentException("Redis server host is required.");
        }
    }

    @Override
    public String toString() {
        // The timeout prints in Duration's ISO form, for example PT5S for the default.
        return String.format("host: %s, port: %s, timeout: %s. Connecting over SSL: %s", host, port,
                redisTimeOut, useSsl);
    }
}
