/*
 * Builds the errors raised when a directory or domain cannot be resolved, each carrying one of
 * four message keys passed to FormattableRuntimeException. The constructor is private, so
 * instances come only from the four static factories. Only withInvalidDomain attaches a parameter,
 * the domain name under the name "domain".
 */
package com.vmware.vidm.usergroup.model.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Domain resolution exceptions
 */
public class DirectoryDomainResolutionException extends FormattableRuntimeException {

    public static final String DEFAULT_DOMAIN_AND_RESOURCE_DOMAIN_NOT_PRESENT =
                                    "domain.default.and.resource.domain.not.present";
    public static final String INVALID_DOMAIN_CANNOT_BE_RESOLVED =
                                    "invalid.domain.cannot.be.resolved";
    public static final String MISSING_DOMAIN_CANNOT_BE_RESOLVED =
                                    "missing.domain.cannot.be.resolved";
    public static final String MISSING_DIRECTORY_CANNOT_BE_RESOLVED =
            "missing.directory.cannot.be.resolved";
    /**
     * Parameter name under which withInvalidDomain records the domain that could not be resolved.
     */
    private static final String PARAM_DOMAIN = "domain";

    private DirectoryDomainResolutionException(String key) {
        super(key);
    }

    public static DirectoryDomainResolutionException withDefaultDomainAndResourceDomainNotPresent() {
        return new DirectoryDomainResolutionException(DEFAULT_DOMAIN_AND_RESOURCE_DOMAIN_NOT_PRESENT);
    }

    public static DirectoryDomainResolutionException withMissingDomainCannotBeResolved() {
        return new DirectoryDomainResolutionException(MISSING_DOMAIN_CANNOT_BE_RESOLVED);
    }

    public static DirectoryDomainResolutionException withMissingDirectory() {
        return new DirectoryDomainResolutionException(MISSING_DIRECTORY_CANNOT_BE_RESOLVED);
    }

    /**
     * The result of addParameter is cast back to this type so the factory can return it directly.
     */
    public static DirectoryDomainResolutionException withInvalidDomain(String domainName) {
        return (DirectoryDomainResolutionException)
                new DirectoryDomainResolutionException(INVALID_DOMAIN_CANNOT_BE_RESOLVED)
                        .addParameter(PARAM_DOMAIN, domainName);
    }
}
