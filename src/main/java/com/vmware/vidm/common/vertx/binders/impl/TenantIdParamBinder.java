/*
 * Supplies the tenant id to parameters annotated with @TenantId. It reads the id from the
 * thread-local request context, not from the routing context. A missing context or a blank tenant
 * id ends binding with a 400.
 */
package com.vmware.vidm.common.vertx.binders.impl;

import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.binders.ParamBinder;
import com.vmware.vidm.common.vertx.exceptions.RouterComposingException;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class TenantIdParamBinder implements ParamBinder {


   @Override
   public boolean canBind(@Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations, String routePath) {
      return getAnnotation(annotations, TenantId.class) != null;
   }

   @Override
   public String bind(@Nonnull final RoutingContext routingContext, @Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations) {
      // Read on the thread that runs the binding, so the request context must already be set
      // there. A null context yields a null tenant id.
      String tenantId = Optional.ofNullable(RequestContextThreadLocal.get())
                                .map(RequestContext::getTenantId)
                                .orElse(null);
      // isBlank treats null, "" and whitespace such as "  " alike, so each fails with 400 before
      // the handler runs.
      if(StringUtils.isBlank(tenantId) && getAnnotation(annotations, TenantId.class) != null){
         throw new WebApplicationException(Response.Status.BAD_REQUEST,
                                           new RouterComposingException(String.format("Empty tenantId (invalid) in request with path: %s",
                                                                                      routingContext.request().path())));
      }
      return tenantId;
   }
}
