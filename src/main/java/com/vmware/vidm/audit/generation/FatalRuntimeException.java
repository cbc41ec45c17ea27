package com.vmware.vidm.audit.generation;

/**
 *
 * This exception represents errors that are not possible in normal circumstances
 *
 */
public class FatalRuntimeException extends RuntimeException {

    /**
     * Unchecked. AuditGenerator.generate catches it and returns an empty result.
     */
    public FatalRuntimeException(String s) {

        super(s);
    }

    public FatalRuntimeException(String s, Throwable t) {

        super(s, t);
    }
}
