/*
 * Shared helpers for the Vert.x-routed resources. Building the request context and writing a
 * bad-request response both run on the federation business executor. Failures are passed to the
 * routing context, and tenant aliases are resolved through the alias service.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.TenantAliasService;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.resource.util.RequestContextHelper;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractBaseResource {

   @Autowired
   @Qualifier("businessOperationsExecutorFederation")
   protected ContextPassingExecutor executor;

   @Autowired
   protected RequestContextHelper requestContextHelper;

   @Autowired
   protected TenantAliasService tenantAliasService;

   protected CompletableFuture<RequestContext> getRequestContext(RoutingContext routingContext) {
      return CompletableFuture.supplyAsync(() -> requestContextHelper.getRequestContext(routingContext), executor);
   }

   /**
    * Returns a Void null so it fits as the exceptionally handler of a CompletableFuture<Void>
    * chain, after failing the route with the error.
    */
   protected Void handleResourceException(Throwable ex, RoutingContext routingContext) {
      routingContext.fail(ex);
      return null;
   }

   /**
    * Returns whatever fetchTenantName maps the alias to; callers use it as the tenant id.
    */
   protected String getTenantIdByAlias(String tenantAlias) {
      return tenantAliasService.fetchTenantName(tenantAlias);
   }

   protected CompletableFuture<Void> badRequest(RoutingContext routingContext) {
      // The 400 response is written on the executor, not on the calling thread.
      return CompletableFuture.supplyAsync(() -> {
         com.vmware.vidm.common.vertx.Response.create().status(Response.Status.BAD_REQUEST).end(routingContext);
         return null;
      }, executor);
   }
}
