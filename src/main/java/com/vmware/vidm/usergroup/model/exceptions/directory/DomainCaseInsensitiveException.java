/*
 * Reports duplicated domain names; the factory attaches the whole set as a single parameter value
 * under domainNames.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.Set;

public class DomainCaseInsensitiveException extends FormattableRuntimeException {

    /**
     * Public, so a caller can also build one with its own message and no parameters.
     */
    public DomainCaseInsensitiveException(String message) {
        super(message);
    }

    public static final String DOMAIN_NAMES_DUPLICATION = "domain.names.duplication";
    public static final String PARAM_NAME = "domainNames";

    public static DomainCaseInsensitiveException withDomainNames(Set<String> domainNames) {
        return (DomainCaseInsensitiveException) new DomainCaseInsensitiveException(DOMAIN_NAMES_DUPLICATION)
                .addParameter(PARAM_NAME, domainNames);
    }
}
