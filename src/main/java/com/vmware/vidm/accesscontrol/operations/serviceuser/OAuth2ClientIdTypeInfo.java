/*
 * Holds the client id and scope sent to create a service user. Plain setters support binding, and
 * the with-methods call those setters and return the instance for chaining.
 */
package com.vmware.vidm.accesscontrol.operations.serviceuser;

import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * Body of the service-user create request: the client-credentials OAuth2 client the service user
 * stands for, and its scopes.
 */
public class OAuth2ClientIdTypeInfo extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.clientcredentialsoauth2client+json";

    private String clientId;
    /**
     * The scope is kept as one string and is not split or checked here.
     */
    private String scope;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public OAuth2ClientIdTypeInfo withClientId(String clientId) {
        setClientId(clientId);
        return this;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public OAuth2ClientIdTypeInfo withScope(String scope) {
        setScope(scope);
        return this;
    }
}
