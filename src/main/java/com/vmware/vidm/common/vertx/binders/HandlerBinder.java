/*
 * Turns a reflected handler method on a target object into a Vert.x request handler. At
 * construction each method parameter is matched to the first ParamBinder in a fixed list that
 * accepts it, so an unsupported parameter fails while routes are composed. On each request, invoke
 * collects one value per Binding and calls the method reflectively. It expects a CompletableFuture
 * back, and when that completes it fails the context unless the handler has already ended the
 * response or failed the context.
 */
package com.vmware.vidm.common.vertx.binders;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.UnvalidatedHeaderBypass;
import com.vmware.vidm.common.vertx.binders.impl.BodyParamBinder;
import com.vmware.vidm.common.vertx.binders.impl.FormParamBinder;
import com.vmware.vidm.common.vertx.binders.impl.HeaderParamBinder;
import com.vmware.vidm.common.vertx.binders.impl.PathParamBinder;
import com.vmware.vidm.common.vertx.binders.impl.QueryParamBinder;
import com.vmware.vidm.common.vertx.binders.impl.ResponseNotEndedException;
import com.vmware.vidm.common.vertx.binders.impl.RoutingContextParamBinder;
import com.vmware.vidm.common.vertx.binders.impl.TenantIdParamBinder;
import com.vmware.vidm.common.vertx.exceptions.RouterComposingException;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;

public class HandlerBinder  {
   private static final Logger log = LoggerFactory.getLogger(HandlerBinder.class);

   private static final List<? extends ParamBinder> AVAILABLE_PARAM_BINDERS = Arrays.asList(
         new RoutingContextParamBinder(),
         new QueryParamBinder(),
         new PathParamBinder(),
         new HeaderParamBinder(new UnvalidatedHeaderBypass()),
         new TenantIdParamBinder(),
         new FormParamBinder(),
         new BodyParamBinder()
   );

   @Nonnull
   @VisibleForTesting
   final Method method;

   @Nonnull
   @VisibleForTesting
   final Object object;

   @Nonnull
   @VisibleForTesting
   final List <Binding> bindings;

   public HandlerBinder(@Nonnull final Method method, @Nonnull final Object object, @Nonnull final String path) {
      this.method = method;
      this.object = object;
      // Resolved once here rather than per request, so RouterComposingException surfaces while
      // routes are built.
      this.bindings = resolveParamBindings(path);
   }

   /**
    * Bind the routing context to the object and call corresponding method
    *
    * @param routingContext the routingContext
    */
   public void invoke(RoutingContext routingContext) {
      
      final Object[] parameters;

      try {
         // Any Throwable from a binder, such as the 400 WebApplicationException for a bad query
         // value, stops the request before the handler runs.
         parameters = bindings.stream()
                              .map(binding -> binding.bind(routingContext))
                              .toArray();
      }
      catch (Throwable e){
         log.warn("Failed to bind to the parameter, Failing further routing: {}", e.toString());
         Response.failure(routingContext).fail(e);
         return;
      }

      try {
         // This return is not necessarily CompletableFuture<Response> since it could handle
         // asynchronous operations too.
         final CompletableFuture<Object> completableFuture = (CompletableFuture<Object>)method.invoke(this.object, parameters);

         completableFuture.whenComplete((result, throwable) -> {
            // A context that is already ended or failed is left alone. Otherwise an exceptional
            // completion is passed on, and a normal one without an ended response is logged and
            // failed with ResponseNotEndedException.
            if (!routingContext.response().ended() && !routingContext.failed()) {
               if (Objects.nonNull(throwable)) {
                  Response.failure(routingContext).fail(throwable);
               } else {
                  log.error("Response handled by {}#{} is not ended or failed . Please fix it to end the response properly",
                          AopUtils.getTargetClass(object).getName(), method.getName());
                  Response.failure(routingContext).fail(new ResponseNotEndedException(routingContext.request().path()));
               }
            }
         });

      } catch (InvocationTargetException e) {
         // Unwraps the reflection wrapper so failure handlers see the exception the handler itself
         // threw.
         Response.failure(routingContext).fail(e.getTargetException());
      }  catch (Exception e){
         log.error("Failed to invoke method", e);
         Response.failure(routingContext).fail(e);
      }
   }

   private List<Binding> resolveParamBindings(final String path) {
      Class<?>[] classes = method.getParameterTypes();
      Annotation[][] annotations = method.getParameterAnnotations();
      List<Binding> classBindings = new ArrayList<>(classes.length);
      for (int paramIndex = 0; paramIndex < classes.length; paramIndex++) {
         Class<?> paramType = classes[paramIndex];
         Map<Class<?>, Annotation> annotationsOnParam = Collections.unmodifiableMap(

                 // Map the arrays of annotations to pairs of class of the annotationType and the annotation itself. For example,
                 // if there are param having @QueryParam , this would map @QueryParam.class to the @QueryParam("queryParamName")
                 // which gives an easy access to the annotation.
                 Arrays.stream(annotations[paramIndex])
                       .collect(Collectors.toMap(Annotation::annotationType, annotation -> annotation))

         );

         Optional<? extends ParamBinder> matchedBinder = AVAILABLE_PARAM_BINDERS.stream()
                                                                                .filter(availableParamBinder -> availableParamBinder.canBind(paramType, annotationsOnParam, path))
                                                                                .findFirst();
         if (!matchedBinder.isPresent()) {
            throw new RouterComposingException("Could not find param binder for : " + "[method:" + method + "][index:" + paramIndex + "]");
         }
         classBindings.add(new Binding(paramType, annotationsOnParam, matchedBinder.get()));
      }
      return classBindings;
   }

   @Override
   public int hashCode() {
      // Combines identity hashes so the result agrees with equals, which compares method and
      // object by reference.
      return new HashCodeBuilder()
            .append(System.identityHashCode(method))
            .append(System.identityHashCode(object))
            .toHashCode();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof HandlerBinder)) {
         return false;
      }
      HandlerBinder another = (HandlerBinder)o;
      return method == another.method && object == another.object;
   }

   @Override
   public String toString() {
      // getTargetClass names the class behind a Spring proxy.
      return AopUtils.getTargetClass(object).getSimpleName() + "#" + method.getName();
   }

   @VisibleForTesting
   static class Binding {

      final Class<?> type;

      final Map<Class<?>, Annotation> annotations;
      final ParamBinder binder;

      Binding(Class<?> type, Map<Class<?>, Annotation> annotations, ParamBinder binder) {
         this.type = type;
         this.annotations = annotations;
         this.binder = binder;
      }

      Object bind(RoutingContext routingContext) {
         return binder.bind(routingContext, type, annotations);
      }
   }
}
