/*
 * Collects a message key and named parameters, added through addParameter, and hands them out as a
 * read-only map, typed lookups or a string array in insertion order.
 */
package com.vmware.vidm.common.exception;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Plain holder of a message key and its formatting parameters, kept in the order they were added.
 */
public class FormattableImpl implements Formattable {

    private static final long serialVersionUID = -2365719834121947261L;

    private final String key;
    /**
     * Insertion-ordered so getParametersAsStringArray lists values in the order they were first
     * added.
     */
    private final LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();

    public FormattableImpl(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Map<String, Object> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public <T> T getParameter(String key, Class<T> clazz) {
        Object value = parameters.get(key);
        // A present value of another type makes clazz.cast throw ClassCastException; an absent or
        // null value gives null.
        return value == null ? null : clazz.cast(value);
    }

    @Override
    public String getParameterAsString(String key) {
        Object value = parameters.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String[] getParametersAsStringArray() {
        // Null values become the text "null" here, unlike getParameterAsString.
        return parameters.values().stream().map(String::valueOf).toArray(String[]::new);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Formattable> T addParameter(String key, Object value) {
        // Adding an existing key replaces its value but keeps its first position.
        parameters.put(key, value);
        return (T) this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FormattableImpl that = (FormattableImpl) o;
        // Map equality ignores order, so the same parameters added in different orders still
        // compare equal.
        return Objects.equals(key, that.key) && Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, parameters);
    }

    @Override
    public String toString() {
        return "FormattableImpl{key='" + key + "', parameters=" + parameters + '}';
    }
}
