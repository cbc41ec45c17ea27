package com.vmware.vidm.common.vertx.processors;

import com.vmware.vidm.common.vertx.annotations.OTAToken;

import jakarta.annotation.Nonnull;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class process the annotation for reading One Time Authentication Token from query parameter, which is applied at method level
 */
public class OTATokenProcessor implements AnnotationProcessor {

    /**
     * For given service class, will look for @OTAToken annotation at its methods.
     * Will return parameter name in a string array.
     * @param clazz - service class
     * @return This will return the instance of ProcessorResult
     */
    @Nonnull
    @Override
    public ProcessResult visit(@Nonnull final Class clazz) {
        // A class-level OTAToken is never read, so the default is always null.
        String[] defaultOTAToken = null; // This method actually doesn't use class level annotation
        Method[] methods = clazz.getMethods();
        // The map is sized for every public method, although usually only a few are annotated.
        Map<Method, String[]> methodOTATokenMap = new HashMap<>(clazz.getMethods().length);
        Arrays.stream(methods)
            .filter(method -> Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(OTAToken.class))
            .forEach(m -> {
                OTAToken otaToken = m.getAnnotation(OTAToken.class);
                String tokenParamName = otaToken.param();
                // A blank param becomes a one-element array holding null, e.g. param "" gives
                // {null}, so the entry exists but names no parameter.
                methodOTATokenMap.put(m, new String[] {(StringUtils.isBlank(tokenParamName) ? null : tokenParamName)});
            });
        return new ProcessResult(defaultOTAToken, Collections.unmodifiableMap(methodOTATokenMap));
    }
}
