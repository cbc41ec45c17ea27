/*
 * Error for failures while handling SCIM provisioning HTTP requests, keyed by one of five message
 * keys. multipleUsersFound and multipleGroupsFound attach the filter that matched more than one
 * entity under "scimFilter". The remaining factories return the exception with no parameters.
 * PARAM_FILTER is private, so the filter parameter is only set through those two factories.
 */
package com.vmware.vidm.usergroup.provisioning.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * This is the exception class that is thrown when an exception occurs while processing HTTP Requests
 */
public class ScimProvisioningException extends FormattableRuntimeException {
    public static final String MG_MULTIPLE_USERS_FOUND = "provisioning.create.user.multiple.entity";
    public static final String MG_MULTIPLE_GROUPS_FOUND = "provisioning.create.group.multiple.entity";
    public static final String INVALID_PATCH_REQUEST = "provisioning.invalid.patch.request";
    public static final String UNSUPPORTED_AUTH = "provisioning.unsupported.authentication";
    public static final String EXCEPTION_RESOLVING_LOOKUP_ATTRIBUTE = "provisioning.resolving.lookup.attribute.exception";

    /**
     * Parameter name holding the SCIM filter string that returned multiple matches.
     */
    private static final String PARAM_FILTER = "scimFilter";

    public ScimProvisioningException(String messageKey) {
        super(messageKey);
    }

    public ScimProvisioningException(String messageKey, Throwable ex) {
        super(messageKey, ex);
    }

    public static ScimProvisioningException multipleUsersFound(String filterString) {
        // The cast is needed because addParameter is declared on the base type; the filter is
        // recorded as passed, including null.
        return (ScimProvisioningException)new ScimProvisioningException(MG_MULTIPLE_USERS_FOUND).addParameter(PARAM_FILTER, filterString);
    }

    public static ScimProvisioningException multipleGroupsFound(String filterString) {
        return (ScimProvisioningException)new ScimProvisioningException(MG_MULTIPLE_GROUPS_FOUND).addParameter(PARAM_FILTER, filterString);
    }

    public static ScimProvisioningException failedToFormPatchRequest() {
        return new ScimProvisioningException(INVALID_PATCH_REQUEST);
    }

    public static ScimProvisioningException unsupportedAuthenticationDetails() {
        return new ScimProvisioningException(UNSUPPORTED_AUTH);
    }

    public static ScimProvisioningException withResolvingLookupAttribute() {
        return new ScimProvisioningException(EXCEPTION_RESOLVING_LOOKUP_ATTRIBUTE);
    }
}
