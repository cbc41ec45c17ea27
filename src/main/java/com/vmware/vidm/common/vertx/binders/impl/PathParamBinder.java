/*
 * Binds @PathParam parameters from the matched route's path parameters, converting them with
 * ConverterRegistry. canBind checks during composition that a converter exists and that the route
 * declares the named parameter, and throws RouterComposingException otherwise. bind maps
 * conversion failures to 404 rather than 400.
 */
package com.vmware.vidm.common.vertx.binders.impl;

import com.vmware.vidm.common.vertx.binders.ParamBinder;
import com.vmware.vidm.common.vertx.converters.ConversionException;
import com.vmware.vidm.common.vertx.converters.ConverterRegistry;
import com.vmware.vidm.common.vertx.exceptions.RouterComposingException;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * Binds the {@link PathParam} to the parameter with validation
 */
public class PathParamBinder implements ParamBinder {

   /**
    * Passed as false to ConverterRegistry, whereas the query, form and header binders pass true.
    */
   private static boolean NOT_CASE_SENSITIVE = false;

   @Override
   public boolean canBind(@Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations, String routePath) {
      PathParam annotation = getAnnotation(annotations, PathParam.class);

      if (annotation == null) {
         return false;
      } else if (ConverterRegistry.getConverter(type, NOT_CASE_SENSITIVE) == null) {
         throw new RouterComposingException(String.format("Unsupported path parameter type: %s in path: %s",
                   type,
                   routePath));
      } else {
         // Builds "/:name", which the route must end with or contain followed by '/'. Example: for
         // name id, /users/:id and /users/:id/roles pass. /users/:idx is rejected because it
         // neither ends with /:id nor contains /:id/.
         StringBuilder expectedPattern = new StringBuilder()
            .append('/')
            .append(':')
            .append(annotation.value());

         // append mutates the same builder, so the second test searches for "/:name/" after the
         // suffix test has used "/:name".
         if(!routePath.endsWith(expectedPattern.toString()) && !routePath.contains(expectedPattern
            .append('/')
            .toString())) {
            throw new RouterComposingException(String.format("Invalid parameter name: %s in path: %s",
               annotation.value(),
               routePath
            ));
         }
         return true;
      }
   }

   @Override
   public Object bind(@Nonnull final RoutingContext routingContext, @Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations) {
      try {
         String paramName = getAnnotation(annotations, PathParam.class).value();

         // the routing context holds the path parameters of the matched route, also after a reroute
         String value = routingContext.pathParam(paramName);
         return ConverterRegistry.getConverter(type, NOT_CASE_SENSITIVE).convert(paramName, value);
      } catch (ConversionException e) {
         throw new WebApplicationException(Response.Status.NOT_FOUND, e);
      }
   }
}
