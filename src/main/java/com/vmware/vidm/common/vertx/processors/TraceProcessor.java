package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.tracing.annotation.Trace;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class process the trace functionality for a service class, which is applied at method and class level.
 */
public class TraceProcessor implements AnnotationProcessor {

    /**
     * This placeholder is stored whenever useCase is blank, so a present Trace annotation never
     * yields a blank or null use case.
     */
    private static String OMITTED_USE_CASE_VALUE = "blankUseCase";

    /**
     * For given service class, will look for @Trace annotation in the service class and its methods.
     * Will return the results in a string array.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(Class clazz) {
        // This is null when the class has no Trace, and otherwise a one-element array.
        String[] useCase = null;
        if (clazz.isAnnotationPresent(Trace.class)) {
            Trace annotation = (Trace) clazz.getAnnotation( Trace.class );
            String useCaseName = annotation.useCase();
            useCase = new String[]{
                StringUtils.isBlank(useCaseName) ? OMITTED_USE_CASE_VALUE : useCaseName
            };
        }
        Method[] methods = clazz.getMethods();
        Map<Method, String[]> methodUseCaseMap = new HashMap<>();

        Arrays.stream(methods)
            .filter(method -> Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(Trace.class))
            .forEach( m -> {
                // The method use case stands alone, and a blank one becomes the placeholder rather
                // than the class use case, e.g. useCase "" gives {"blankUseCase"}.
                Trace annotation = m.getAnnotation(Trace.class);
                String useCaseName = annotation.useCase();
                methodUseCaseMap.put(m, new String[]{
                    StringUtils.isBlank(useCaseName) ? OMITTED_USE_CASE_VALUE : useCaseName
                });
            });
        return new ProcessResult(useCase, Collections.unmodifiableMap(methodUseCaseMap));
    }

}
