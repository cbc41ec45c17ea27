/*
 * Reports that a domain name is already in use, and carries that name under the parameter key
 * domainNames.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception class to reflect domain already exist specific exception.
 *
 */
public class DomainAlreadyExistsException extends FormattableRuntimeException{
    private DomainAlreadyExistsException(String message) {
        super(message);
    }

    public static final String DOMAIN_EXISTS_WITH_NAME = "domain.already.exists.with.name";

    /**
     * withDomain stores its single name string under this plural key. The other domain exceptions
     * in this package use the same key.
     */
    public static final String PARAM_NAME = "domainNames";

    public static DomainAlreadyExistsException withDomain(final String domainName) {
        return (DomainAlreadyExistsException) new DomainAlreadyExistsException(DOMAIN_EXISTS_WITH_NAME)
                .addParameter(PARAM_NAME, domainName);
    }
}
