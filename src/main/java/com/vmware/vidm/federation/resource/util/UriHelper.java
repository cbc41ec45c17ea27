/*
 * Creates the VidmUriBuilder for a request from two configuration values, the gateway URL and the
 * tenant-in-path flag, plus a tenant alias lookup. getBaseUri is that builder built without adding
 * a path, and RequestContextHelper uses the builder to resolve paths.
 */
package com.vmware.vidm.federation.resource.util;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.vertx.helpers.VidmUriBuilder;
import com.vmware.vidm.federation.TenantAliasService;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("uriHelperFederation")
public class UriHelper {
    /**
     * Defaults to an empty string; createVidmUriBuilder treats a blank or null value as absent.
     */
    @Value("${federation.gateway.url:}")
    private String gatewayUrl;

    /**
     * False when the property is unset.
     */
    @Value("${federation.tenant-in-path.enabled:false}")
    private boolean isTenantInPathEnabled;

    private TenantAliasService tenantAliasService;

    @Autowired
    public UriHelper(TenantAliasService tenantAliasService) {
        this.tenantAliasService = tenantAliasService;
    }

    public URI getBaseUri(RoutingContext routingContext) {
        return createVidmUriBuilder(routingContext).build();
    }

    /**
     * The alias lookup is passed as a function rather than resolved here. TenantAliasService is
     * therefore queried only if the builder calls it, and then with the tenant id the builder
     * supplies.
     */
    public VidmUriBuilder createVidmUriBuilder(RoutingContext routingContext) {
        return new VidmUriBuilder(routingContext,
                Optional.ofNullable(gatewayUrl).filter(StringUtils::isNotBlank),
                isTenantInPathEnabled,
                tenantId -> tenantAliasService.getAliasByTenantId(tenantId));
    }

    @VisibleForTesting
    void setGatewayUrl(String gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }
}
