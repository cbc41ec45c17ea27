package com.vmware.vidm.common.exception;

import java.io.Serializable;
import java.util.Map;

/**
 * creates for Error's objects, that might be formatted
 * with our internal message format
 */
public interface Formattable extends Serializable {

    /**
     * key to format
     */
    String getKey();

    /**
     * properties for formatting
     */
    Map<String, Object> getParameters();

    /**
     * typed parameter
     *
     * @param key key
     * @param clazz  of parameter
     * @param <T> of parameter
     */
    <T> T getParameter(String key, Class<T> clazz);

    /**
     * Returns one parameter as text, the single-key counterpart of getParametersAsStringArray.
     */
    String getParameterAsString(String key);

    /**
     * parameters of error as string array
     */
    String[] getParametersAsStringArray();

    /**
     * add next parameter; returns this object, typed as the caller needs it
     */
    <T extends Formattable> T addParameter(String key, Object value);
}
