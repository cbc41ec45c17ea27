package com.vmware.vidm.common.vertx.processors;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Consumes;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class process the annotation for handling contentType support (i.e. for which content type the service able to handle HTTP request)
 */
public class ConsumesProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for @Consumes annotation in the service class as well as its methods.
     * Will return the processed results in a string array.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(Class clazz) {
        // This is null when the class has no Consumes, so callers must handle a missing
        // class-level content type.
        String[] defaultContentType = null;
        if (clazz.isAnnotationPresent(Consumes.class)) {
            Consumes annotation = (Consumes) clazz.getAnnotation( Consumes.class );
            defaultContentType = annotation.value();
        }
        Method[] methods = clazz.getMethods();
        Map<Method, String[]> methodContentTypeMap = new HashMap<>();

        // getMethods includes inherited public methods. A method's media types are stored as
        // declared and not merged with the class defaults.
        Arrays.stream(methods)
            .filter(method -> Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(Consumes.class))
            .forEach( m -> {
                Consumes annotation = m.getAnnotation(Consumes.class);
                methodContentTypeMap.put(m, annotation.value());
            });
        return new ProcessResult(defaultContentType, Collections.unmodifiableMap(methodContentTypeMap));
    }
}
