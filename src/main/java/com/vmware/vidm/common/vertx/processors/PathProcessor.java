package com.vmware.vidm.common.vertx.processors;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Path;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class processes the annotation which is applied at class and method level and specify the relative URI path
 * of the class and method.
 */
public class PathProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for @Path annotation in the service class and its methods.
     * will return the results in a string array. Ideally this array should have only one value.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(Class clazz) {
        // This is null when the class has no Path, and otherwise a one-element array such as
        // {"/users"}.
        String[] parentPath = null;
        if (clazz.isAnnotationPresent(Path.class)) {
            Path annotation = (Path) clazz.getAnnotation( Path.class );
            parentPath = new String[]{annotation.value()};
        }
        Method[] methods = clazz.getMethods();
        Map<Method, String[]> methodSubPathMap = new HashMap<>(clazz.getMethods().length);

        // Method paths are kept separate from the class path, with no joining done here. Each
        // value is a one-element array, e.g. {"/{id}"}.
        Arrays.stream(methods)
            .filter(method -> Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(Path.class))
            .forEach( m -> {
                Path annotation = m.getAnnotation(Path.class);
                methodSubPathMap.put(m, new String[]{annotation.value()});
            });
        return new ProcessResult(parentPath, Collections.unmodifiableMap(methodSubPathMap));
    }
}
