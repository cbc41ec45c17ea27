package com.vmware.idm.common.constants;

/**
 * Constants shared with the identity manager application that runs beside this service.
 */
public final class Const {

    /**
     * Local plain-HTTP port of the identity manager application (its "/SAAS" endpoints on the loopback
     * address).
     */
    public static final int HTTP_PORT = 8080;

    private Const() {
    }
}
