/*
 * Turns a RedisConfiguration into a Lettuce RedisURI by copying over its host, port, SSL flag and
 * timeout.
 */
package com.vmware.vidm.cache.redis;

import io.lettuce.core.RedisURI;

class RedisUriFactory {

    public RedisURI from(RedisConfiguration redisConfiguration) {
        return RedisURI.Builder.redis(redisConfiguration.getHost(), redisConfiguration.getPort())
                .withSsl(redisConfiguration.isUseSsl())
                .withTimeout(redisConfiguration.getRedisTimeOut())
                .build();
    }
}
