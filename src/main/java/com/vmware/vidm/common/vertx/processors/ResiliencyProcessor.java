package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottled;
import com.vmware.vidm.common.vertx.parser.ResiliencyMetadata;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * This class process throttling properties which is applied at method and class level.
 */
public class ResiliencyProcessor implements AnnotationProcessor {

    /**
     * For given service class, it looks for {@link RateLimited} and {@link ConcurrencyThrottled}
     * annotations in the service class as well as its methods. Will return the processed results in a
     * {@link ResiliencyMetadata} object for the class level and for each annotated method.
     * @param clazz Service class to look for annotations
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(@Nonnull Class clazz) {

        ResiliencyMetadata defaultResiliencyMetadata = null;
        // Either annotation alone creates class metadata, with the missing one held as an empty
        // Optional. Null means neither annotation is present.
        if (clazz.isAnnotationPresent(RateLimited.class) || clazz.isAnnotationPresent(ConcurrencyThrottled.class)) {
            RateLimited defaultRateLimited = (RateLimited) clazz.getAnnotation(RateLimited.class);
            ConcurrencyThrottled defaultConcurrencyThrottled = (ConcurrencyThrottled) clazz.getAnnotation(ConcurrencyThrottled.class);
            defaultResiliencyMetadata = new ResiliencyMetadata(Optional.ofNullable(defaultRateLimited),
                    Optional.ofNullable(defaultConcurrencyThrottled));
        }
        
        Method[] methods = clazz.getMethods();
        Map<Method, ResiliencyMetadata> methodsResiliencyMap = new HashMap<>(clazz.getMethods().length);
        // Method metadata is built only from the method's own annotations. A method with just
        // RateLimited gets an empty throttle Optional even if the class declares
        // ConcurrencyThrottled.
        Arrays.stream(methods)
            .filter(method -> Modifier.isPublic(method.getModifiers()) && isResiliencyEnabled(method))
            .forEach( m -> {
                RateLimited rateLimited = m.getAnnotation(RateLimited.class);
                ConcurrencyThrottled concurrencyThrottled = m.getAnnotation(ConcurrencyThrottled.class);
                methodsResiliencyMap.put(m,
                    new ResiliencyMetadata(Optional.ofNullable(rateLimited), Optional.ofNullable(concurrencyThrottled)));
            });
        return new ProcessResult(defaultResiliencyMetadata, Collections.unmodifiableMap(methodsResiliencyMap));
    }

    /**
     * Validates if method has {@link RateLimited} and {@link ConcurrencyThrottled} annotations
     * @param method Method to be validated
     * @return True if method has at least one of the aforementioned annotations
     */
    boolean isResiliencyEnabled(Method method) {
        // This is used as the filter, so methods with neither annotation get no entry.
        return method.isAnnotationPresent(RateLimited.class) ||
                method.isAnnotationPresent(ConcurrencyThrottled.class);
    }
}
