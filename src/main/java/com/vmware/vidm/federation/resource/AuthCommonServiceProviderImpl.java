/*
 * Answers auth-common requests for request-based absolute URIs and for tenant names looked up by
 * alias. Each call is passed straight to an injected helper, and the class keeps no state of its
 * own.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.auth.common.AuthCommonServiceProvider;
import com.vmware.vidm.federation.TenantAliasService;
import com.vmware.vidm.federation.resource.util.UriHelper;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthCommonServiceProviderImpl implements AuthCommonServiceProvider {

   private TenantAliasService tenantAliasService;
   private UriHelper uriHelper;

   @Autowired
   public AuthCommonServiceProviderImpl(TenantAliasService tenantAliasService, UriHelper uriHelper) {
      this.tenantAliasService = tenantAliasService;
      this.uriHelper = uriHelper;
   }

   /**
    * The path is appended beneath the "federation" segment of the URI built from the request.
    */
   @Override
   public URI createAbsoluteUri(RoutingContext context, String path) {
      // The path is joined by plain string concatenation, so "/login" gives "federation/login"
      // while "login" gives "federationlogin"; callers must supply the leading slash.
      return uriHelper.createVidmUriBuilder(context).withPath("federation" + path).build();
   }

   @Override
   public String getTenantNameForAlias(String tenantId) {
      // The argument is passed through unchanged as the alias to resolve.
      return tenantAliasService.fetchTenantName(tenantId);
   }
}
