package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.vertx.annotations.ServiceToken;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.PermitAll;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class process the annotation for whether the service requires a service token,
 * which is applied at method and class level.
 */
public class ServiceTokenProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for @ServiceToken annotation in the service class as well as its methods.
     * Will return the results in a string array.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    public ProcessResult visit(@Nonnull final Class clazz) {
        // This is null when the class lacks ServiceToken, and otherwise {"true"}. Values are the
        // strings "true" and "false", not booleans.
        String[] defaultServiceToken = null;
        if (clazz.isAnnotationPresent(ServiceToken.class)) {
            defaultServiceToken = new String[] {Boolean.TRUE.toString()};
        }
        Method[] methods = clazz.getMethods();
        Map<Method, String[]> methodServiceTokenMap = new HashMap<>(clazz.getMethods().length);

        String[] finalDefaultServiceToken = defaultServiceToken;
        Arrays.stream(methods)
            .filter(method -> Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(ServiceToken.class) || method.isAnnotationPresent(PermitAll.class))
            .forEach(m -> {
                PermitAll permitAll = m.getAnnotation(PermitAll.class);
                // PermitAll under a ServiceToken class records {"false"}, and this takes
                // precedence over the method's own ServiceToken.
                if (permitAll != null && finalDefaultServiceToken != null) {
                    methodServiceTokenMap.put(m, new String[] {Boolean.FALSE.toString()});
                } else {
                    // Without a class-level ServiceToken, PermitAll has no effect and only a
                    // method ServiceToken is recorded.
                    ServiceToken serviceToken = m.getAnnotation(ServiceToken.class);
                    if (serviceToken != null) {
                        methodServiceTokenMap.put(m, new String[] {Boolean.TRUE.toString()});
                    }
                }
            });
        return new ProcessResult(defaultServiceToken, Collections.unmodifiableMap(methodServiceTokenMap));
    }
}
