/*
 * Spring bean, created only when rate limiting is enabled, that passes the Redis host, port and
 * SSL flag from properties to the RedisConfiguration base class and logs them.
 */
package com.vmware.vidm.accesscontrol.resiliency;

import com.vmware.vidm.common.resiliency.config.RedisConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "accesscontrol.ratelimit.enabled", havingValue = "true", matchIfMissing = false)
public class ACSResiliencyRedisConfiguration extends RedisConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(ACSResiliencyRedisConfiguration.class);

    /**
     * The host placeholder has no default value, unlike port, which defaults to 6379, and SSL,
     * which defaults to false.
     */
    public ACSResiliencyRedisConfiguration(@Value("${redis.server.host}") final String host,
                                           @Value("${redis.server.port:6379}") final int port,
                                           @Value("${acs.redis.enable.ssl:false}") final boolean useSsl) {
        super(host, port, useSsl);
        logger.info("Created com.vmware.vidm.common.resiliency.config.RedisConfiguration with host {}, port {}, useSsl {}", host, port, useSsl);
    }
}
