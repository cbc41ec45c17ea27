package com.vmware.vidm.accesscontrol.external;

/**
 * Body of the session-token response; the token is sent with the trusted-issuers request.
 */
public class VspSessionToken {
    private String sessionToken;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
