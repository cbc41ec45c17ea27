/*
 * Refuses edits to a restricted directory, as a RestrictedAttributeException. Both factories use
 * the same message key and differ only in the parameter they attach: the restricted domains under
 * domainNames, or the directory name under directoryName.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

/**
 * This class is thrown when directory restricted for edit.
 *
 * @see RestrictedAttributeException
 */
public class RestrictedDirectoryEditNotAllowedException extends RestrictedAttributeException {
    /**
     * Public, so callers may also build one with another message and no parameters.
     */
    public RestrictedDirectoryEditNotAllowedException(String message) {
        super(message);
    }

    /**
     * Despite its name, both withDomains and withName pass this key to the constructor.
     */
    public static final String MSG_KEY_DOMAIN_NAME_NOT_ALLOWED =
            "restricted.directory.edit.not.allowed";
    public static final String PARAM_NAME_RESTRICTED_DOMAINS = "domainNames";
    public static final String PARAM_NAME_RESTRICTED_NAME = "directoryName";

    public static RestrictedDirectoryEditNotAllowedException withDomains(final String domainNames) {
        return (RestrictedDirectoryEditNotAllowedException) new RestrictedDirectoryEditNotAllowedException(MSG_KEY_DOMAIN_NAME_NOT_ALLOWED)
                .addParameter(PARAM_NAME_RESTRICTED_DOMAINS, domainNames);
    }

    public static RestrictedDirectoryEditNotAllowedException withName(final String directoryName) {
        return (RestrictedDirectoryEditNotAllowedException) new RestrictedDirectoryEditNotAllowedException(MSG_KEY_DOMAIN_NAME_NOT_ALLOWED)
                .addParameter(PARAM_NAME_RESTRICTED_NAME, directoryName);
    }
}
