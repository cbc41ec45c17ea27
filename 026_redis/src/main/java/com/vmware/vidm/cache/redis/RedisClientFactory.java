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

    public RedisClientFactory() {
        this(new RedisUriFactory());
    }

    @VisibleForTesting
    RedisClientFactory(RedisUriFactory redisUriFactory) {
        this.redisUriFactory = redisUriFactory;
    }

    public RedisClient getClient(RedisConfiguration redisConfiguration) {
        // Each call builds fresh ClientResources, so every client, including each re-initialized
        // one, gets its own.
        final ClientResources clientResources = DefaultClientResources.builder()
                .dnsResolver(DnsResolver.jvmDefault())
                .build();
        final RedisURI redisUri = redisUriFactory.from(redisConfiguration);
        final RedisClient redisClient = RedisClient.create(clientResources, redisUri);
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
}
