/*
 * Holds access-control timing settings bound from Spring properties, each with a default that
 * applies when the property is unset: two cache TTLs in seconds and a rule expiry duration.
 */
package com.vmware.vidm.accesscontrol;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServiceConfigProperties {

    // 8 hours
    @Value("${accesscontrol.rules.effective.cache.timeToLiveInSeconds:28800}")
    private int cachedRulesTimeToLiveInSeconds;

    // 30 mins
    @Value("${accesscontrol.oidc.resourceUuid.cache.timeToLiveInSeconds:1800}")
    private int cachedOIDCResouceUuidTimeToLiveInSeconds;

    /**
     * The default of 1800000 ms is 30 minutes; unlike the two TTLs, this value is in milliseconds
     * and held as a long.
     */
    @Value("${accesscontrol.rules.expiry.time.duration.millis:1800000}")
    private long ruleExpiryDurationInMilliseconds;

    public int getCachedRulesTimeToLiveInSeconds() {
        return cachedRulesTimeToLiveInSeconds;
    }

    public long getRuleExpiryDurationInMilliseconds() { return ruleExpiryDurationInMilliseconds; }

    public int getCachedOIDCResouceUuidTimeToLiveInSeconds() { return cachedOIDCResouceUuidTimeToLiveInSeconds; }
}
