/*
 * Unchecked exception that can collect several formattable entries, each with its own key and
 * named parameters. withInvalidPrefix adds one such entry, which names the rejected prefix.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * These exceptions support formatting which can be used to format messages using multiple values.
 */
public class ServiceMetadataInvalidException  extends MultiFormattableRuntimeException {
    private static final long serialVersionUID = 7170612826218960123L;

    public static final String KEY_INVALID_SERVICE_PREFIX = "service.metadata.invalid.field.prefix";
    public static final String PARAM_PREFIX = "prefix";

    public ServiceMetadataInvalidException() {
        super();
    }

    /**
     * Overridden only to narrow the return type so that chained calls keep this class. The cast
     * relies on the superclass returning an object of this class.
     */
    @Override
    public ServiceMetadataInvalidException withFormatable(Formattable... formattables) {
        return (ServiceMetadataInvalidException) super.withFormatable(formattables);
    }

    /**
     * Example: withInvalidPrefix("abc") adds an entry keyed by KEY_INVALID_SERVICE_PREFIX whose
     * prefix parameter is "abc".
     */
    public ServiceMetadataInvalidException withInvalidPrefix(String prefix) {
        return withFormatable(new FormattableImpl(KEY_INVALID_SERVICE_PREFIX)
            .addParameter(PARAM_PREFIX, prefix));
    }

}
