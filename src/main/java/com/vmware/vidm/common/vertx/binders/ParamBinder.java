package com.vmware.vidm.common.vertx.binders;

import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * Binds Vertx web request context  with the parameter of the handler method
 */
public interface ParamBinder {

   /**
    * Checks if this binder can bind this particular parameter
    *
    * @param type the type of the parameter
    * @param annotations the annotations on the the parameter
    * @param routePath the path of the route the handler is registered on
    * @return {@code true} if this binder can bind the parameter.
    * Please note that {@code true} here does not mean that param is converted, it is to mean that the parameter annotations can be bound the with this binder.
    * Implementations may throw {@code RouterComposingException} when the parameter is claimed but cannot be supported.
    */
   boolean canBind(@Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations, String routePath);

   /**
    * Binds the {@code routingContext} with the parameter {@code type}
    *
    * @param routingContext the routing context that lets the binding happen
    * @param type the type of the parameter that the context should be bound with
    * @param annotations the annotations on the the parameter
    * @return The param that the {@code routingContext} has been bound to with the type.
    * @throws WebApplicationException when {@code routingContext} can not be bound to the {@code type} due to client issues
    */
   @Nullable
   Object bind(@Nonnull final RoutingContext routingContext, @Nonnull final Class<?> type, @Nonnull final Map<Class<?>, Annotation> annotations) throws WebApplicationException;

   /**
    * Gets the annotation of type declared in the param
    *
    * @param annotations  annotations declared for a specific param
    * @param annotationType type of the annotation we are looking for
    * @param <T> declared type of the annotation
    * @return returns an annotation of type T.
    */
   @Nullable
   default <T> T getAnnotation(@Nonnull final Map<Class<?>, Annotation> annotations, Class<T> annotationType) {
      // Unchecked cast. It holds because the map is keyed by annotationType, so the value under a
      // key is always an instance of that type. Returns null when the parameter lacks the
      // annotation. Callers that dereference the result directly rely on canBind having already
      // found the annotation.
      return (T) annotations.get(annotationType);
   }

}
