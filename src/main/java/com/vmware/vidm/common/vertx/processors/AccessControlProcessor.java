package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.PermitAll;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class process the annotation of access control restriction which is applied at class or method level.
 */
public class AccessControlProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for @ProtectedApi annotation in the service class and its methods.
     * Will return the processed results in an array of two strings:
     *    [0] provideRequestBody value ("false" or "true"),
     *    [1] provider id
     * @param clazz - service implementing class
     * @return This will return the instance of ProcessorResult
     */
    @Override
    @Nonnull
    public ProcessResult visit(@Nonnull final Class clazz) {

        // getDeclaredMethods covers only methods declared on this class, so inherited public
        // methods never get access-control entries here, unlike the processors that use
        // getMethods.
        Method[] methods = clazz.getDeclaredMethods();
        Map<Method, String[]> methodsWithProtectedApi = new HashMap<>();

        boolean isClassProtected = clazz.isAnnotationPresent(ProtectedApi.class);
        boolean isBodyRequiredDefaultValue = false;
        String providerIdDefaultValue = "";

        if (isClassProtected) {
            ProtectedApi classAnnotation = (ProtectedApi) clazz.getAnnotation(ProtectedApi.class);
            isBodyRequiredDefaultValue = classAnnotation.provideRequestBody();
            providerIdDefaultValue = classAnnotation.providerId();
        }

        // This is the shared class-level pair. A class annotated with provideRequestBody=true and
        // providerId "p1" gives {"true", "p1"}, and an unannotated class gives {"false", ""}.
        String[] defaultProcessResultValue = new String[] {
            String.valueOf(isBodyRequiredDefaultValue),
            providerIdDefaultValue};

        Arrays.stream(methods)
            .filter(
            method -> Modifier.isPublic(method.getModifiers()) && (isClassProtected || method.isAnnotationPresent(ProtectedApi.class) || method.isAnnotationPresent(PermitAll.class)))
            .forEach(
                m -> {
                    ProtectedApi methodAnnotation = m.getAnnotation(ProtectedApi.class);
                    // The method's own provideRequestBody always wins. A blank method providerId
                    // falls back to the class one, e.g. {"false", "p1"}.
                    if (methodAnnotation != null) {
                        methodsWithProtectedApi.put(m,
                            new String[] {String.valueOf(methodAnnotation.provideRequestBody()),
                                StringUtils.isBlank(methodAnnotation.providerId()) ? defaultProcessResultValue[1]
                                    : methodAnnotation.providerId()
                            });
                    } else if (isClassProtected && !m.isAnnotationPresent(PermitAll.class)) { //ignore PermitAll
                        methodsWithProtectedApi.put(m, defaultProcessResultValue);
                    }
                });
        return new ProcessResult(defaultProcessResultValue, methodsWithProtectedApi);
    }

}
