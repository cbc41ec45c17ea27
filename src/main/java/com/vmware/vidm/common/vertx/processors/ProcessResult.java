package com.vmware.vidm.common.vertx.processors;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * This class is used to return the processing results of AnnotaionProcesor instances. T is the returning type.
 * defaultValue is used to store the class level result and methodValuesMap is used to store the result at method
 * level
 */
public class ProcessResult<T> {

    /**
     * Null means the class carries no setting for this processor.
     */
    @Nullable
    private T defaultValue;

    @Nonnull
    private Map<Method, T> methodValuesMap;

    public ProcessResult(@Nullable final T defaultValue,
        @Nonnull final Map<Method, T> methodValuesMap) {
        this.defaultValue = defaultValue;
        // The map is stored as passed and not copied, and the processors here hand in unmodifiable
        // views or fresh maps.
        this.methodValuesMap = methodValuesMap;
    }

    @Nullable
    public T getDefaultValue() {
        return defaultValue;
    }

    @Nonnull
    public Map<Method, T> getMethodValuesMap() {
        return methodValuesMap;
    }
}
