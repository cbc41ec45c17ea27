/*
 * Registers a Spring bean that, given a tenant id, fetches that tenant's org networks through the
 * tenant settings operations and converts each returned network into an OrgNetwork with its id, IP
 * ranges and fingerprint-range flag.
 */
package com.vmware.vidm.token;

import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.common.auth.token.fingerprint.evaluator.OrgNetwork;
import com.vmware.vidm.common.auth.token.fingerprint.evaluator.OrgNetworkProvider;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DefaultOrgNetworkProviderAutoConfiguration {

    private final Logger log = LoggerFactory.getLogger(DefaultOrgNetworkProviderAutoConfiguration.class);

    @Bean
    public OrgNetworkProvider getDefaultOrgNetwork(TenantSettingsOperations tenantSettingsOperations) {
        log.info("Using default OrgNetworkProvider");
        return tenantId -> {
            // forTenant returns a fresh copy on each call, so the shared injected instance keeps
            // its own tenant id; with a cache client set, getOrgNetworks may answer from the cache
            // before the HTTP call.
            return tenantSettingsOperations.forTenant(tenantId).getOrgNetworks().thenApply(orgnetworks -> {
                return orgnetworks.getItems().stream()
                        .map(network -> new OrgNetwork()
                                .withOrgNetworkId(network.getUuid())
                                .withIpAddressRanges(network.getIpAddressRanges())
                                .enableTokenFingerprintRange(network.isEnableTokenFingerprintRange())
                        )
                        .collect(Collectors.toList());
            });
        };
    }
}
