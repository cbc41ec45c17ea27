package com.vmware.vidm.auth.common;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Defines API for setting up, tenant alias-> tenant name mapping, and Absolute URI creation.
 */
@ParametersAreNonnullByDefault
public interface AuthCommonServiceProvider {
   /**
    * Maps a tenant alias to the tenant name it refers to.
    */
   String getTenantNameForAlias(String tenantAlias);

   /**
    * Builds an absolute URI from uriString for the request in the given routing context.
    */
   URI createAbsoluteUri(RoutingContext context, String uriString);
}
