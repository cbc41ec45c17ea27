/*
 * Formattable exception for rendering failures. Callers may pass their own key, and the
 * constructors that take no key fall back to the generic MESSAGE key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TemplateRenderingException extends FormattableRuntimeException {

    public static final String MESSAGE = "internal.error";

    public TemplateRenderingException() {
        super(MESSAGE);
    }

    public TemplateRenderingException(final String message) {
        super(message);
    }

    public TemplateRenderingException(final Throwable e) {
        super(MESSAGE, e);
    }

    public TemplateRenderingException(final String message, final Throwable e) {
        super(message, e);
    }

}
