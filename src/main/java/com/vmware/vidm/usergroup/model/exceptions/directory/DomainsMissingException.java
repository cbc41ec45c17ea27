/*
 * Reports that a directory has no domains where domains are required. It carries a fixed message
 * key and no parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.directory;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Throws when a directory has no domains but domains are required.
 */
public class DomainsMissingException extends FormattableRuntimeException {

    /**
     * Private, so instances come only from withMissingDomains.
     */
    private DomainsMissingException(final String message) {
        super(message);
    }

    public static final String MSG_KEY_DOMAINS_MISSING =
            "directory.domains.required";

    public static DomainsMissingException withMissingDomains() {
        return new DomainsMissingException(MSG_KEY_DOMAINS_MISSING);
    }
}
