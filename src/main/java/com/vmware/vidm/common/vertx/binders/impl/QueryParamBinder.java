/*
 * Binds @QueryParam parameters from the request parameters, converting the text with the
 * ConverterRegistry converter for the parameter type. canBind claims only annotated parameters and
 * throws RouterComposingException during composition when no converter exists. bind substitutes
 * @DefaultValue for an absent parameter, and both a failing read and a ConversionException become
 * 400 responses.
 */
package com.vmware.vidm.common.vertx.binders.impl;

import com.vmware.vidm.common.vertx.binders.ParamBinder;
import com.vmware.vidm.common.vertx.converters.ConversionException;
import com.vmware.vidm.common.vertx.converters.ConverterRegistry;
import com.vmware.vidm.common.vertx.exceptions.RouterComposingException;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * Binds the {@link jakarta.ws.rs.QueryParam}
 */
public class QueryParamBinder implements ParamBinder {

   private static boolean CASE_SENSITIVE = true;

   @Override
   public boolean canBind(@Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations, String routePath) {
      if(!annotations.containsKey(QueryParam.class)) {
         return false;
      }
      if (ConverterRegistry.getConverter(type, CASE_SENSITIVE) != null) {
         return true;
      }
      throw new RouterComposingException(String.format("Unsupported query parameter type: %s in path: %s",
            type,
            routePath));
   }

   @Override
   public Object bind(@Nonnull final RoutingContext routingContext, @Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations) {
      String paramName = getAnnotation(annotations, QueryParam.class).value();

      String value;
      try {
         // An IllegalArgumentException raised while reading the parameter is turned into a 400, so
         // it is reported as a client error.
         value = routingContext.request().getParam(paramName);
      } catch (IllegalArgumentException e) {
         throw new WebApplicationException(Response.Status.BAD_REQUEST, e);
      }

      // Only an absent parameter takes the default. An empty value such as ?limit= reaches the
      // converter unchanged, and with no default, null does.
      if (value == null) {
         if (annotations.containsKey(DefaultValue.class)) {
            value = getAnnotation(annotations, DefaultValue.class).value();
         }
      }
      
      try {
         return ConverterRegistry.getConverter(type, CASE_SENSITIVE).convert(paramName, value);
      } catch (ConversionException e) {
         throw new WebApplicationException(Response.Status.BAD_REQUEST, e);
      }
   }
}
