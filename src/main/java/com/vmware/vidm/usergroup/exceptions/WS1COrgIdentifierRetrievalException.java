/*
 * Unchecked error carrying a message, thrown when retrieving a WS1C org identifier fails.
 */
package com.vmware.vidm.usergroup.exceptions;

public class WS1COrgIdentifierRetrievalException extends RuntimeException {
    public WS1COrgIdentifierRetrievalException(String message) {
        super(message);
    }
}
