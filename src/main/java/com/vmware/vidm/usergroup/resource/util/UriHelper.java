/*
 * Pairs each request's RoutingContext with the gateway URL and tenant-in-path flag taken from
 * Spring properties, and builds a new VidmUriBuilder on every createVidmUriBuilder call.
 */
package com.vmware.vidm.usergroup.resource.util;

import com.vmware.vidm.common.vertx.helpers.VidmUriBuilder;

import io.vertx.ext.web.RoutingContext;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * VidmUriBuilder wrapper service.
 *
 * @see VidmUriBuilder
 */
@Service("uriHelperUsergroup")
public class UriHelper {

  private String gatewayUrl;
  private boolean isTenantInPathEnabled;

  @Autowired
  public UriHelper(
          @Value("${usergroup.gateway.url:}") String gatewayUrl,
          @Value("${usergroup.tenant-in-path.enabled:false}") boolean isTenantInPathEnabled) {
    this.gatewayUrl = gatewayUrl;
    this.isTenantInPathEnabled = isTenantInPathEnabled;
  }

  public VidmUriBuilder createVidmUriBuilder(RoutingContext routingContext) {
    // An unset gateway property arrives as an empty string. filter(StringUtils::isNotBlank) turns
    // that into Optional.empty, so a blank URL is treated as absent.
    return new VidmUriBuilder(routingContext, Optional.ofNullable(gatewayUrl).filter(StringUtils::isNotBlank), isTenantInPathEnabled, Function.identity());
  }
}
