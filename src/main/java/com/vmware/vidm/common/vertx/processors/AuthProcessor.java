package com.vmware.vidm.common.vertx.processors;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class process the annotation for handling authentication which is applied at method level or class level.
 */
public class AuthProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for @RolesAllowed annotation in the service class as well as its methods.
     * Will return the processed results in a string array.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    public ProcessResult visit(@Nonnull final Class clazz) {
        // This stays null when the class has no RolesAllowed, and then PermitAll on a method is
        // not recorded.
        String[] defaultPermissions = null;
        if (clazz.isAnnotationPresent(RolesAllowed.class)) {
            RolesAllowed annotation = (RolesAllowed) clazz.getAnnotation(RolesAllowed.class);
            defaultPermissions = annotation.value();
        }
        Method[] methods = clazz.getMethods();
        Map<Method, String[]> methodRolesAllowedMap = new HashMap<>();
        String[] finalDefaultPermissions = defaultPermissions;
        Arrays.stream(methods)
              .filter(method -> Modifier.isPublic(method.getModifiers()) && (method.isAnnotationPresent(RolesAllowed.class) || method.isAnnotationPresent(PermitAll.class)))
              .forEach(m -> {
                      RolesAllowed rolesAllowed = m.getAnnotation(RolesAllowed.class);
                      if (rolesAllowed != null) {
                          // If a method carries both annotations, the PermitAll step below
                          // overwrites this entry.
                          methodRolesAllowedMap.put(m, rolesAllowed.value());
                      }
                      PermitAll permitAll = m.getAnnotation(PermitAll.class);
                        // A null value, as opposed to no entry, marks a PermitAll method under a
                        // role-restricted class.
                        if (permitAll != null && finalDefaultPermissions != null) {
                          methodRolesAllowedMap.put(m, null);
                      }
                    });
        // Role arrays such as {"admin"} are stored as declared and never merged with the class
        // roles.
        return new ProcessResult(defaultPermissions, Collections.unmodifiableMap(methodRolesAllowedMap));
    }
}
