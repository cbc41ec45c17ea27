/*
 * Builds a Lettuce RedisClient from a RedisConfiguration. The host, port and SSL flag form the
 * URI, and the client gets its own client resources that use the JVM's DNS resolver. The
 * configured timeout is used both as the per-command timeout in the client options and as the
 * client's default timeout. The client owns its resources, so shutting it down through
 * shutdownAsync also shuts the resources down.
 */
package com.vmware.vidm.common.resiliency;

import com.vmware.vidm.common.resiliency.config.RedisConfiguration;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.TimeoutOptions;
import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;
import io.lettuce.core.resource.DnsResolver;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to create Redis client.
 */
public class RedisClientFactory {
    private static final Logger log = LoggerFactory.getLogger(RedisClientFactory.class);
    private RedisClientFactory() {
    }

    /**
     * Creates Redis client.
     * @param redisConfiguration client configuration.
     * @return Redis client.
     */
    public static RedisClient createClient(RedisConfiguration redisConfiguration) {
        log.debug("Creating the Redis client with the configuration: {}", redisConfiguration);
        RedisURI redisUri = RedisURI
                .Builder.redis(redisConfiguration.getRedisHost(), redisConfiguration.getRedisPort())
                .withSsl(redisConfiguration.isUseSsl())
                .build();

        ClientResources clientResources = DefaultClientResources
                .builder()
                .dnsResolver(DnsResolver.jvmDefault())
                .build();

        // The client resources belong to this client only, so they are shut down with it.
        RedisClient redisClient = new RedisClient(clientResources, redisUri) {
            // whenComplete runs on both normal and failed completion, so the resources are
            // released even if the client's own shutdown fails. The same quiet period, timeout and
            // unit are passed on.
            @Override
            public CompletableFuture<Void> shutdownAsync(long quietPeriod, long timeout, TimeUnit timeUnit) {
                return super.shutdownAsync(quietPeriod, timeout, timeUnit)
                        .whenComplete((result, error) -> clientResources.shutdown(quietPeriod, timeout, timeUnit));
            }
        };
        // REJECT_COMMANDS makes commands fail at once while the connection is down rather than
        // queuing them. With timeoutCommands on, each command fails after the fixed timeout, and
        // connecting gives up after the separate connection timeout.
        ClientOptions clientOptions = ClientOptions.builder()
                .disconnectedBehavior(ClientOptions.DisconnectedBehavior.REJECT_COMMANDS)
                .timeoutOptions(TimeoutOptions.builder().timeoutCommands(true)
                        .fixedTimeout(redisConfiguration.getTimeout())
                        .build())
                .socketOptions(SocketOptions.builder()
                        .connectTimeout(redisConfiguration.getConnectionTimeout())
                        .build())
                .build();
        redisClient.setOptions(clientOptions);
        // The same timeout value is also set as the client's default timeout, so both settings
        // agree.
        redisClient.setDefaultTimeout(redisConfiguration.getTimeout());
        return redisClient;
    }
}
