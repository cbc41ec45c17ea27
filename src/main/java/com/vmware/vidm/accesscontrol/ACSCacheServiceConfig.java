/*
 * Picks, from one property, which implementations back the rules, OIDC client and bootstrap OTA
 * cache services. When accesscontrol.cache.enabled is true or unset, each bean is the caching
 * implementation; when it is false, rules and OIDC clients get no-op services and bootstrap OTA
 * uses a database-backed service.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.cache.BootstrapOtaCacheServiceImpl;
import com.vmware.vidm.accesscontrol.cache.DBOtaCacheServiceImpl;
import com.vmware.vidm.accesscontrol.cache.NoOpOIDCClientsCacheServiceImpl;
import com.vmware.vidm.accesscontrol.cache.NoOpRulesCacheServiceImpl;
import com.vmware.vidm.accesscontrol.cache.OidcClientsCacheServiceImpl;
import com.vmware.vidm.accesscontrol.cache.RulesCacheServiceImpl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ACSCacheServiceConfig {

    /**
     * Defaults to true, so caching stays on unless the property is set to false.
     */
    @Value("${accesscontrol.cache.enabled:true}")
    private boolean cacheEnabled;

    @Bean
    public RulesCacheService getRulesCacheService() {
        return cacheEnabled ? new RulesCacheServiceImpl() : new NoOpRulesCacheServiceImpl();
    }

    @Bean
    public OIDCClientsCacheService getOIDCCacheService() {
        return cacheEnabled ? new OidcClientsCacheServiceImpl() : new NoOpOIDCClientsCacheServiceImpl();
    }

    @Bean
    public BootstrapOtaCacheService getBoostrapOTACacheService() {
        return cacheEnabled ? new BootstrapOtaCacheServiceImpl() : new DBOtaCacheServiceImpl();
    }
}
