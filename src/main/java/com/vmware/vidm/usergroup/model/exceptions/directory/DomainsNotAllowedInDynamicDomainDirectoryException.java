/*
 * Rejects domains given for a dynamic domain directory, and attaches the rejected domains as one
 * string under the parameter key domains.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * This class is thrown when domains are given for a dynamic domain directory.
 *
 */
public class DomainsNotAllowedInDynamicDomainDirectoryException extends FormattableRuntimeException {

    /**
     * Private, so withDomainNames is the only way to create one.
     */
    private DomainsNotAllowedInDynamicDomainDirectoryException(String message) {
        super(message);
    }

    public static final String MSG_KEY_FOUND_DOMAIN = "domains.not.allowed.in.dynamic.domain.directory";
    public static final String PARAM_DOMAIN = "domains";

    /**
     * The cast turns the value addParameter returns back into this type for callers.
     */
    public static DomainsNotAllowedInDynamicDomainDirectoryException withDomainNames(final String domainNames) {
        return (DomainsNotAllowedInDynamicDomainDirectoryException) new DomainsNotAllowedInDynamicDomainDirectoryException(MSG_KEY_FOUND_DOMAIN)
                .addParameter(PARAM_DOMAIN, domainNames);
    }
}
