package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.vertx.annotations.PATCH;
import com.vmware.vidm.common.vertx.annotations.TRACE;

import io.vertx.core.http.HttpMethod;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class processes the HTTP request method for given HTTP URI. HTTP URI, HTTP method attributes are used from
 * jakarta.ws.rs library.
 *
 */
public class VerbProcessor implements AnnotationProcessor {

    /**
     * This maps each supported verb annotation to its Vert.x method, and both the project and
     * jakarta PATCH annotations map to PATCH.
     */
    private static final Map<Class, HttpMethod> verbClassMap = new HashMap<>(8);
    static {
        verbClassMap.put(POST.class, HttpMethod.POST);
        verbClassMap.put(PUT.class, HttpMethod.PUT);
        verbClassMap.put(PATCH.class, HttpMethod.PATCH);
        verbClassMap.put(jakarta.ws.rs.PATCH.class, HttpMethod.PATCH);
        verbClassMap.put(GET.class, HttpMethod.GET);
        verbClassMap.put(DELETE.class, HttpMethod.DELETE);
        verbClassMap.put(OPTIONS.class, HttpMethod.OPTIONS);
        verbClassMap.put(HEAD.class, HttpMethod.HEAD);
        verbClassMap.put(TRACE.class, HttpMethod.TRACE);

    }

    /**
     * For given service class, will look for all supported HTTP methods in the service class and its methods.
     * Will return the results in an array of string.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(Class clazz) {
        Method[] methods = clazz.getMethods();
        Map<Method, List<String>> methodVerbListMap = new HashMap<>();

        // A method with several verb annotations collects them all, and HashMap iteration leaves
        // the order within its list unfixed. A method with both PATCH annotations gets "PATCH"
        // twice.
        verbClassMap
            .forEach((verbAnnotationClass, verb) -> {
                Arrays.stream(methods)
                    .filter(method -> Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(verbAnnotationClass))
                    .forEach(m -> {
                        List<String> verbs = methodVerbListMap.get(m);
                        if (verbs == null) {
                            verbs = new ArrayList<>(8);
                            methodVerbListMap.put(m, verbs);
                        }
                        verbs.add(verb.toString());
                    });
            });

        // The lists are converted to arrays so that values are String[] like those of the other
        // processors.
        Map<Method, String[]> methodVerbArrayMap = new HashMap<>();
        methodVerbListMap.forEach((method, strings) -> methodVerbArrayMap.put(method, strings.toArray(new String[]{})));

        // Verbs are read only at method level, so the class default is always null.
        return new ProcessResult(null, Collections.unmodifiableMap(methodVerbArrayMap));
    }
}
