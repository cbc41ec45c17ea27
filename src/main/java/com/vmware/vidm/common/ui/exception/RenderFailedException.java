/*
 * Unchecked exception for a failed render, carrying a message and the underlying cause.
 */
package com.vmware.vidm.common.ui.exception;

public class RenderFailedException extends RuntimeException {

    public RenderFailedException(String message, Throwable e) {
        super(message, e);
    }

}
