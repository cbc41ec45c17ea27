package com.vmware.vidm.federation.authenticator.oidc;

import io.vertx.core.Vertx;
import io.vertx.ext.auth.oauth2.OAuth2Options;
import io.vertx.ext.auth.oauth2.impl.OAuth2AuthProviderImpl;

/**
 * The OAuth2 provider used for every external identity provider: the Vert.x OAuth2 implementation,
 * built from the options the federation derives from the provider's OIDC profile (flow, endpoints,
 * client credentials, JWK path, proxy-aware HTTP client options).
 */
public class VidmOAuth2AuthProviderImpl extends OAuth2AuthProviderImpl {

    public VidmOAuth2AuthProviderImpl(Vertx vertx, OAuth2Options config) {
        super(vertx, config);
    }
}
