package com.vmware.vidm.common.vertx.processors;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Produces;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the contentType functionality which a service provides as part of HTTP response.
 * contentType (i.e. application/json)
 */
public class ProducesProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for @Produces annotation in the service class as well as its methods.
     * Will return the processed results in a string array.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(Class clazz) {
        // This is null when the class has no Produces, and otherwise holds the declared types,
        // e.g. {"application/json"}.
        String[] defaultAccept = null;
        if (clazz.isAnnotationPresent(Produces.class)) {
            Produces annotation = (Produces) clazz.getAnnotation( Produces.class );
            defaultAccept = annotation.value();
        }
        Method[] methods = clazz.getMethods();
        Map<Method, String[]> methodAcceptMap = new HashMap<>(clazz.getMethods().length);

        // Only annotated public methods get entries. Their media types are stored as declared and
        // not merged with the class defaults.
        Arrays.stream(methods)
            .filter(method -> Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(Produces.class))
            .forEach( m -> {
                Produces annotation = m.getAnnotation( Produces.class );
                methodAcceptMap.put(m, annotation.value());
            });
        return new ProcessResult(defaultAccept, Collections.unmodifiableMap(methodAcceptMap));
    }

}
