/*
 * Reports a restricted directory name. As a RestrictedAttributeException, it is also caught by
 * handlers of that parent type, and the rejected name is carried as the directoryName parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

/**
 * Throws when directory name is restricted.
 */
public class DirectoryNameNotAllowedException extends RestrictedAttributeException {
    public static final String MSG_KEY_DIRECTORY_NAME_NOT_ALLOWED =
            "directory.name.not.allowed";
    public static final String PARAM_NAME = "directoryName";
    /**
     * Private, so instances come only from withName.
     */
    private DirectoryNameNotAllowedException(String message) {
        super(message);
    }

    public static DirectoryNameNotAllowedException withName(final String directoryName) {
        return (DirectoryNameNotAllowedException) new DirectoryNameNotAllowedException(MSG_KEY_DIRECTORY_NAME_NOT_ALLOWED)
                .addParameter(PARAM_NAME, directoryName);
    }

}
