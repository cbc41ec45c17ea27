package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * This class is parent class for all classes which are thrown when directory or domain name(s) are restricted,
 * such as DirectoryNameNotAllowedException, DomainNameNotAllowedException and
 * RestrictedDirectoryEditNotAllowedException.
 */
public abstract class RestrictedAttributeException extends FormattableRuntimeException {
    /**
     * Abstract with a protected constructor, so only subclasses can be built. Catching this type
     * covers every restricted name or domain case.
     */
    protected RestrictedAttributeException(String message) {
        super(message);
    }
}
