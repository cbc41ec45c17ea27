/*
 * Unchecked error for messages that can never succeed; the listener acknowledges them instead of
 * retrying.
 */
package com.vmware.vidm.accesscontrol.async;

public class EventListenerUnrecoverableException extends RuntimeException {
    public EventListenerUnrecoverableException(String message) {
        super(message);
    }
}
