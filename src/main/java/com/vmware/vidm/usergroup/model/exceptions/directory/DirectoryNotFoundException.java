/*
 * Reports a directory that cannot be found, with three factories for the three lookups that fail:
 * by directory id, by domain name, or by the resource it should belong to. Each factory pairs its
 * own message key with exactly one named parameter. Because of this, a given key always arrives
 * with the same parameter name.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Throws when directory is missing.
 */
public class DirectoryNotFoundException extends FormattableRuntimeException {

    /**
     * Public, unlike most exceptions in this package, so callers may also create one with any
     * message and no parameters.
     */
    public DirectoryNotFoundException(String message) {
        super(message);
    }

    public static final String MSG_KEY_NOT_FOUND_ID = "directory.not.found";
    public static final String MSG_KEY_NOT_FOUND_DOMAIN = "directory.domains.not.found";
    public static final String MSG_KEY_NOT_FOUND_FOR_RESOURCE = "directory.not.found.for.resource";

    public static final String PARAM_ID = "directoryId";
    public static final String PARAM_DOMAIN = "domainName";
    public static final String PARAM_RESOURCE_ID = "resourceId";

    public static DirectoryNotFoundException withId(final String directoryId) {
        return (DirectoryNotFoundException) new DirectoryNotFoundException(MSG_KEY_NOT_FOUND_ID)
                .addParameter(PARAM_ID, directoryId);
    }

    public static DirectoryNotFoundException withDomain(final String domainName) {
        return (DirectoryNotFoundException) new DirectoryNotFoundException(MSG_KEY_NOT_FOUND_DOMAIN)
                .addParameter(PARAM_DOMAIN, domainName);
    }

    public static DirectoryNotFoundException forResource(final String resourceId) {
        return (DirectoryNotFoundException) new DirectoryNotFoundException(MSG_KEY_NOT_FOUND_FOR_RESOURCE)
                .addParameter(PARAM_RESOURCE_ID, resourceId);
    }
}
