/*
 * Plain unchecked exception built from a message string alone, with no cause.
 */
package com.vmware.vidm.crypto.exception;

public class MetricException extends RuntimeException {
    public MetricException(String e) {
        super(e);
    }
}
