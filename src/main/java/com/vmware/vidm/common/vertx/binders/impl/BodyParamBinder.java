/*
 * Fallback binder that accepts every parameter and fills it from the request body. It either
 * returns the body text or decodes it as JSON into the declared type.
 */
package com.vmware.vidm.common.vertx.binders.impl;

import com.vmware.vidm.common.vertx.binders.ParamBinder;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Optional;

/**
 * Binds the body of the request to the param
 */
public class BodyParamBinder implements ParamBinder {

   @Override
   public boolean canBind(@Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations, String routePath) {
      return true;
   }

   @Override
   public Object bind(@Nonnull final RoutingContext routingContext, @Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations) {
      // A missing body becomes an empty string, so a String parameter gets "" rather than null.
      String bodyAsString = Optional.ofNullable(routingContext.getBodyAsString())
                                    .orElse("");

      if(type.equals(String.class)){
         return bodyAsString;
      }

      try {
         return Json.decodeValue(bodyAsString, type);
      } catch (DecodeException e){
         // Any decode failure becomes a 400 whose message names only the target type.
         throw new WebApplicationException(Response.Status.BAD_REQUEST, new IllegalArgumentException("Failed to decode request body to type " + type.getName()));
      }
   }
}
