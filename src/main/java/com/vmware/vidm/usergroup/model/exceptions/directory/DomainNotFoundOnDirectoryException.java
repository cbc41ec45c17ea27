/*
 * Reports that a domain id is not found on a directory, and attaches the id under the parameter
 * key domainId.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DomainNotFoundOnDirectoryException extends FormattableRuntimeException {

    /**
     * Private, so withMissingDomain is the only way to create one, and the key and parameter
     * always come together.
     */
    private DomainNotFoundOnDirectoryException(final String message) {
        super(message);
    }

    public static final String MSG_KEY_DOMAINS_NOT_FOUND =
            "domain.not.found.on.directory";
    public static final String PARAME_KEY_DOMAIN = "domainId";

    public static DomainNotFoundOnDirectoryException withMissingDomain(final String domainId) {
        return (DomainNotFoundOnDirectoryException) new DomainNotFoundOnDirectoryException(MSG_KEY_DOMAINS_NOT_FOUND)
                .addParameter(PARAME_KEY_DOMAIN, domainId);
    }
}
