package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.vertx.annotations.HostHeaderValidationDisabled;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class HostHeaderValidationProcessor implements AnnotationProcessor {

    /**
     * These are the class-level flag values passed as the ProcessResult default.
     */
    private static final boolean CLASS_ANNOTATED = true;
    private static final boolean CLASS_NOT_ANNOTATED = false;
    
    /**
     * For given service class, it looks for {@link HostHeaderValidationDisabled} annotations
     * in the service class as well as its methods. Will return the processed results in a bool kind of value
     * of class level and valid method configurations.
     * @param clazz Service class to look for annotations
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(@Nonnull Class clazz) {

        // An annotated class wins outright, so per-method annotations are ignored and the map is
        // empty.
        if (clazz.isAnnotationPresent(HostHeaderValidationDisabled.class)) {
            return new ProcessResult(CLASS_ANNOTATED, Collections.unmodifiableMap(new HashMap<>(0)));
        }
        
        Method[] methods = clazz.getMethods();
        // Only annotated methods appear, each mapped to true, and there are no false entries.
        Map<Method, Boolean> methodServiceTokenMap = Arrays.stream(methods)
                .filter(method -> Modifier.isPublic(method.getModifiers())
                        && method.isAnnotationPresent(HostHeaderValidationDisabled.class))
                .collect(Collectors.toMap(method -> method, method -> true));
        return new ProcessResult(CLASS_NOT_ANNOTATED, Collections.unmodifiableMap(methodServiceTokenMap));
    }
}
