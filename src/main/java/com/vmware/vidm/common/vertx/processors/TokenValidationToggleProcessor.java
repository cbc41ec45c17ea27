package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class process the annotation which is used to toggle token validation
 *
 */
public class TokenValidationToggleProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for {@link com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled}
     * annotation in the service class as well as its methods.
     *
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(@Nonnull Class clazz) {

        ProcessResult processResult;
        // A class-level annotation gives true with an empty map, and per-method annotations are
        // then not read.
        if (clazz.isAnnotationPresent(TokenValidationEnabled.class)) {
            boolean tokenValidationEnabledForClass = true;
            processResult =
                new ProcessResult(tokenValidationEnabledForClass, Collections.unmodifiableMap(new HashMap<>(0)));
        } else {
            Method[] methods = clazz.getMethods();
            // Only annotated methods appear, each mapped to true, and absence means no
            // method-level setting.
            Map<Method, Boolean> methodValidationEnabledMap = Arrays.stream(methods).filter(
                method -> Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(TokenValidationEnabled.class))
                .collect(Collectors.toMap(method -> method, method -> true));
            // false here means only that the class itself is unannotated.
            boolean tokenValidationDisabledForClass = false;
            processResult = new ProcessResult(tokenValidationDisabledForClass,
                Collections.unmodifiableMap(methodValidationEnabledMap));
        }
        return processResult;
    }
}
