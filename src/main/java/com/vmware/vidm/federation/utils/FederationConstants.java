/*
 * Shared request keys and a format for the test-login callback URI, whose %s takes the state
 * value.
 */
package com.vmware.vidm.federation.utils;

public class FederationConstants {

    public static final String LOGIN_CONTEXT_ID = "loginContextId";
    public static final String CLIENT_ID = "clientId";

    public static final String TEST_LOGIN_REDIRECT_URI_CALLBACK_FORMAT = "/vidb/ui/test-login/callback?state=%s";

    private FederationConstants() {

    }

}
