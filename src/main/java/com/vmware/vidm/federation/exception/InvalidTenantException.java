/*
 * Unchecked error whose message embeds the rejected tenant id as plain, untranslated text.
 */
package com.vmware.vidm.federation.exception;

public class InvalidTenantException extends RuntimeException {

    // TODO: translate message
    public InvalidTenantException(final String tenantId) {
        super("Invalid tenant: " + tenantId);
    }
}
