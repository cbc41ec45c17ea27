/*
 * Checked exception that carries a message key plus named parameters, so a caught error can be
 * formatted later. The key doubles as the exception message, and every Formattable method forwards
 * to one FormattableImpl built from that key.
 */
package com.vmware.vidm.common.exception;

import java.util.Map;

/**
 * error message extension, providing extra data
 *     for formatting and properties taking during
 *     process of formatting
 */
public class FormattableException extends Exception implements Formattable {

    private static final long serialVersionUID = 698197033957829464L;
    /**
     * Set once in the constructor from the same key given to super, so getKey and getMessage begin
     * from the same string.
     */
    private final FormattableImpl formattableData;

    public FormattableException(String messageKey) {
        // Delegates with a null cause, so getCause returns null.
        this(messageKey, null);
    }

    public FormattableException(String messageKey, Throwable throwable) {
        super(messageKey, throwable);
        formattableData = new FormattableImpl(messageKey);
    }

    @Override
    public String getKey() {
        return formattableData.getKey();
    }

    @Override
    public <T> T getParameter(String key, Class<T> clazz) {
        return formattableData.getParameter(key, clazz);
    }

    @Override
    public String getParameterAsString(String key) {
        return formattableData.getParameterAsString(key);
    }

    @Override
    public Map<String, Object> getParameters() {
        return formattableData.getParameters();
    }

    @Override
    public String[] getParametersAsStringArray() {
        return formattableData.getParametersAsStringArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Formattable> T addParameter(String key, Object value) {
        formattableData.addParameter(key, value);
        // Returning this lets parameters be chained before throwing; the unchecked cast means the
        // caller's T must be a type this object really is, or the call site throws
        // ClassCastException.
        return (T) this;
    }
}
