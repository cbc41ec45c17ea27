/*
 * Hands the request's own RoutingContext to a handler parameter, whatever annotations it has.
 */
package com.vmware.vidm.common.vertx.binders.impl;

import com.vmware.vidm.common.vertx.binders.ParamBinder;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * Binds the {@link RoutingContext} to the parameter
 */
public class RoutingContextParamBinder implements ParamBinder {

   @Override
   public boolean canBind(@Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations, String routePath) {
      // isAssignableFrom is true for a parameter declared as RoutingContext and also for one
      // declared as Object. Since this binder is checked first, such a parameter always gets the
      // context.
      return type.isAssignableFrom(RoutingContext.class);
   }

   @Override
   public Object bind(@Nonnull final RoutingContext routingContext, @Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations) {
      return routingContext;
   }
}
