package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class process the annotation which is used to prohibit accessing the relative API from browser (cross site),
 * they are applied at method or class level.
 *
 */
public class CsrfProtectionProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for {@link com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled}
     * annotation in the service class as well as its methods. Will return the processed results in a bool kind of value
     * of class level and valid method configurations.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(@Nonnull Class clazz) {

        // A class-level annotation short-circuits the scan, so method annotations are not read and
        // the map is empty.
        if (clazz.isAnnotationPresent(CsrfProtectionDisabled.class)) {
            boolean csrfProtectDisabledOnClass = true;
            return new ProcessResult(csrfProtectDisabledOnClass, Collections.unmodifiableMap(new HashMap<>(0)));
        }
        
        Method[] methods = clazz.getMethods();
        // Values are always true, and a method absent from the map has no method-level setting.
        Map<Method, Boolean> methodServiceTokenMap = Arrays.stream(methods)
                .filter(method -> Modifier.isPublic(method.getModifiers())
                        && method.isAnnotationPresent(CsrfProtectionDisabled.class))
                .collect(Collectors.toMap(method -> method, method -> true));
        // false means only that the class itself carries no annotation.
        boolean classNotAnnotated = false;
        return new ProcessResult(classNotAnnotated, Collections.unmodifiableMap(methodServiceTokenMap));
    }
}
