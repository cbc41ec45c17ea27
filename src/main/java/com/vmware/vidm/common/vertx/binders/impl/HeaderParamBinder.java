/*
 * Binds @HeaderParam parameters. bind reads the named header through UnvalidatedHeaderBypass and
 * substitutes @DefaultValue when the header is absent. It then converts the text with the
 * ConverterRegistry converter for the parameter type, turning ConversionException into 400.
 */
package com.vmware.vidm.common.vertx.binders.impl;

import com.vmware.vidm.common.vertx.UnvalidatedHeaderBypass;
import com.vmware.vidm.common.vertx.binders.ParamBinder;
import com.vmware.vidm.common.vertx.converters.ConversionException;
import com.vmware.vidm.common.vertx.converters.ConverterRegistry;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.util.Map;

public class HeaderParamBinder implements ParamBinder {
   private static final boolean CASE_SENSITIVE = true;

   private final UnvalidatedHeaderBypass unvalidatedHeaderBypass;

   public HeaderParamBinder(UnvalidatedHeaderBypass unvalidatedHeaderBypass) {
      this.unvalidatedHeaderBypass = unvalidatedHeaderBypass;
   }

   @Override
   public boolean canBind(@Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations, String routePath) {
      // Claims any parameter with @HeaderParam. Unlike the query and form binders, it does not
      // look up a converter here, so the converter is first fetched when a request is bound.
      return getAnnotation(annotations, HeaderParam.class) != null;
   }

   @Override
   public Object bind(@Nonnull final RoutingContext routingContext, @Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations) {
      String headerName = getAnnotation(annotations, HeaderParam.class).value();

      String value = unvalidatedHeaderBypass.getUnvalidatedHeader(routingContext.request(), headerName);

      // Only a null header takes the default. Without @DefaultValue, null is passed to the
      // converter.
      if (value == null) {
         if (annotations.containsKey(DefaultValue.class)) {
            value = getAnnotation(annotations, DefaultValue.class).value();
         }
      }

      try {
         return ConverterRegistry.getConverter(type, CASE_SENSITIVE).convert(headerName, value);
      } catch (ConversionException e) {
         throw new WebApplicationException(Response.Status.BAD_REQUEST, e);
      }
   }
}
