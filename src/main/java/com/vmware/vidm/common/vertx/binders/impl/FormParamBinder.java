/*
 * Binds @FormParam parameters from the request's form attributes, converting the text with the
 * ConverterRegistry converter for the parameter type. canBind throws RouterComposingException
 * during composition when the annotated type has no converter. bind falls back to @DefaultValue
 * for an absent attribute and maps ConversionException to 400.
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
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * Binds the {@link jakarta.ws.rs.FormParam}
 */
public class FormParamBinder implements ParamBinder {

   /**
    * Passed as the case flag to ConverterRegistry. The query and header binders also pass true,
    * while the path binder passes false.
    */
   private static boolean CASE_SENSITIVE = true;

   @Override
   public boolean canBind(@Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations, String routePath) {
      if(!annotations.containsKey(FormParam.class)) {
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
      String paramName = getAnnotation(annotations, FormParam.class).value();

      String value = routingContext.request().getFormAttribute(paramName);
      // Only an absent attribute uses the default, so an empty submitted value reaches the
      // converter as is. With neither an attribute nor @DefaultValue, null is converted.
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
