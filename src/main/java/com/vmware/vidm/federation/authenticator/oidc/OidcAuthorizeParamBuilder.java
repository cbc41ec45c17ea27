/*
 * Gathers OIDC authorize request parameters into a JsonObject through chained setters that each
 * store one key and return the builder. build returns the same object the setters write into, so
 * later setter calls still change a JsonObject already handed out.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import io.vertx.core.json.JsonObject;

class OidcAuthorizeParamBuilder {

    // /oauth2/authorize request parameters
    private static final String AUTHORIZE_PARAM_REDIRECT_URI = "redirect_uri";
    private static final String AUTHORIZE_PARAM_SCOPE = "scope";
    private static final String AUTHORIZE_PARAM_STATE = "state";
    private static final String AUTHORIZE_PARAM_NONCE = "nonce";

    private JsonObject jsonObject = new JsonObject();

    public OidcAuthorizeParamBuilder withScope(String scope) {
        jsonObject.put(AUTHORIZE_PARAM_SCOPE, scope);
        return this;
    }

    public OidcAuthorizeParamBuilder withState(String state) {
        jsonObject.put(AUTHORIZE_PARAM_STATE, state);
        return this;
    }

    public OidcAuthorizeParamBuilder withNonce(String nonce) {
        jsonObject.put(AUTHORIZE_PARAM_NONCE, nonce);
        return this;
    }

    public OidcAuthorizeParamBuilder withRedirectUri(String redirectUri) {
        jsonObject.put(AUTHORIZE_PARAM_REDIRECT_URI, redirectUri);
        return this;
    }

    /**
     * Because put replaces an existing key, this can also overwrite scope, state, nonce or
     * redirect_uri.
     */
    public OidcAuthorizeParamBuilder withParameter(String key, String value) {
        jsonObject.put(key, value);
        return this;
    }

    public JsonObject build() {
        return jsonObject;
    }

}
