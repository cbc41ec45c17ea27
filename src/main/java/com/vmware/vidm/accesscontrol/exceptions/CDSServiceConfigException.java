package com.vmware.vidm.accesscontrol.exceptions;

/**
 * Thrown when CDS service config related issues are met.
 *
 */
public class CDSServiceConfigException extends RuntimeException {

    /**
     * A plain RuntimeException with no i18n key; any message is raw text.
     */
    public CDSServiceConfigException() {
        super();
    }

    public CDSServiceConfigException(String message) {
        super(message);
    }

    public CDSServiceConfigException(Throwable throwable) {
        super(throwable);
    }

}
