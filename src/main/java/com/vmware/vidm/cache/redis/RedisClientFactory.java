/*
 * Creates Lettuce Redis clients from a RedisConfiguration: the URI comes from the RedisUriFactory,
 * and each client is built on one ClientResources that is created on first use with the JVM's
 * default DNS resolver. Each client is configured so that the configured Redis timeout bounds both
 * connecting and every command, and commands issued while disconnected are rejected instead of
 * queued.
 */
package com.vmware.vidm.cache.redis;

import com.google.common.annotations.VisibleForTesting;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.TimeoutOptions;
import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;
import io.lettuce.core.resource.DnsResolver;

public class RedisClientFactory {

    private RedisUriFactory redisUriFactory;

    private ClientResources sharedClientResources;

    public RedisClientFactory() {
        this(new RedisUriFactory());
    }

    @VisibleForTesting
    RedisClientFactory(RedisUriFactory redisUriFactory) {
        this.redisUriFactory = redisUriFactory;
    }

    public RedisClient getClient(RedisConfiguration redisConfiguration) {
        // All clients from this factory, including each re-initialized one, share one
        // ClientResources.
        final ClientResources clientResources = sharedClientResources();
        final RedisURI redisUri = redisUriFactory.from(redisConfiguration);
        final RedisClient redisClient = RedisClient.create(clientResources, redisUri);
        // REJECT_COMMANDS makes a command fail at once while the connection is down instead of
        // being buffered until reconnect. With timeoutCommands, a command that gets no reply
        // within the fixed timeout fails.
        final ClientOptions clientOptions = ClientOptions.builder()
                .disconnectedBehavior(ClientOptions.DisconnectedBehavior.REJECT_COMMANDS)
                .timeoutOptions(TimeoutOptions.builder()
                        .timeoutCommands(true)
                        .fixedTimeout(redisConfiguration.getRedisTimeOut())
                        .build())
                .socketOptions(SocketOptions.builder()
                        .connectTimeout(redisConfiguration.getRedisTimeOut())
                        .build())
                .build();
        redisClient.setOptions(clientOptions);
        redisClient.setDefaultTimeout(redisConfiguration.getRedisTimeOut());
        return redisClient;
    }

    /**
     * Synchronized so that concurrent first calls build only one ClientResources; later calls
     * return that same instance.
     */
    private synchronized ClientResources sharedClientResources() {
        if (sharedClientResources == null) {
            sharedClientResources = DefaultClientResources.builder()
                    .dnsResolver(DnsResolver.jvmDefault())
                    .build();
        }
        return sharedClientResources;
    }
}
