/*
 * Reports one or more restricted domain names as a RestrictedAttributeException. withDomains takes
 * the names as a single string and attaches it under domainNames.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

/**
 * This class is thrown when domain name is restricted.
 *
 * @see RestrictedAttributeException
 */
public class DomainNameNotAllowedException extends RestrictedAttributeException {

    /**
     * Public, so a caller can also pass any message directly.
     */
    public DomainNameNotAllowedException(String message) {
        super(message);
    }

    public static final String MSG_KEY_DOMAIN_NAME_NOT_ALLOWED =
            "domain.name.not.allowed";
    public static final String PARAM_NAME_RESTRICTED_DOMAINS = "domainNames";

    public static DomainNameNotAllowedException withDomains(final String domainNames) {
        return (DomainNameNotAllowedException) new DomainNameNotAllowedException(MSG_KEY_DOMAIN_NAME_NOT_ALLOWED)
                .addParameter(PARAM_NAME_RESTRICTED_DOMAINS, domainNames);
    }

}
