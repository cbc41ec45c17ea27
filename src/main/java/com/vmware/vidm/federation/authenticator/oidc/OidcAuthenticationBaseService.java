/*
 * Shared base for OIDC authentication services that builds Vert.x OAuth2 providers for an identity
 * provider and loads their JWK keys. The constructor builds one set of default HTTP client options
 * and registers a listener, so that proxy changes rewrite those options in place and then call the
 * subclass hook onProxySettingsChanged. createOidcOauthProvider decrypts the client secret and
 * then builds options from the provider's OIDC profile. Those options use HTTP settings that
 * either share the defaults or copy them with the provider's certificate chains. loadJwkKeys turns
 * the provider's callback-style JWK fetch into a CompletableFuture tied to the business executor.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.utils.http.proxy.DynamicProxyChangeListener;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.PemTrustOptions;
import io.vertx.core.net.ProxyOptions;
import io.vertx.core.net.ProxyType;
import io.vertx.ext.auth.JWTOptions;
import io.vertx.ext.auth.oauth2.OAuth2Auth;
import io.vertx.ext.auth.oauth2.OAuth2FlowType;
import io.vertx.ext.auth.oauth2.OAuth2Options;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public abstract class OidcAuthenticationBaseService {

    private static final Logger log = LoggerFactory.getLogger(OidcAuthenticationBaseService.class);
    /**
     * Zero means the HTTP client follows no redirects.
     */
    private static final int DEFAULT_MAX_REDIRECTS = 0;

    protected static final String COLON_SEPARATOR = ":";

    /**
     * Read from the property with a default of 60, and used as the JWT leeway in
     * createOauth2Options.
     */
    @Value("${federation.idp.drift.time.seconds:60}")
    private int IDP_DRIFT_TIME_SECONDS = 60;

    protected Vertx vertx;
    protected HttpClientOptions defaultHttpClientOptions;
    protected ContextPassingExecutor executor;

    protected IdentityProviderService identityProviderService;

    @Autowired
    OidcAuthenticationBaseService(int httpMaxConnections,
                                  int httpIdleTimeout,
                                  final IdentityProviderService identityProviderService,
                                  final Vertx vertx,
                                  @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor,
                                  DynamicProxyChangeListener dynamicProxyChangeListener) {
        this.identityProviderService = identityProviderService;

        // The idle timeout is passed as it stands, while the connect timeout converts the same
        // number from seconds to milliseconds, so 30 gives a 30000 ms connect timeout.
        defaultHttpClientOptions = new HttpClientOptions()
                .setMaxRedirects(DEFAULT_MAX_REDIRECTS)
                .setIdleTimeout(httpIdleTimeout)
                .setConnectTimeout((int) TimeUnit.SECONDS.toMillis(httpIdleTimeout))
                .setMaxPoolSize(httpMaxConnections);

        this.vertx = vertx;
        this.executor = executor;

        // The callback mutates defaultHttpClientOptions itself, so copies made earlier in
        // getHttpClientOptionsForOAuth2OptionsCreation keep the proxy settings from the moment
        // they were copied.
        dynamicProxyChangeListener.registerConsumer(() -> updateHttpProxySettings(defaultHttpClientOptions));
    }

    @VisibleForTesting
    void updateHttpProxySettings(HttpClientOptions httpClientOptions) {
        // A fresh config is read on each call, so the current proxy settings are the ones applied.
        ClientConfig clientConfig = ClientConfig.newConfig();
        Optional<ClientConfig.ProxySettings> proxySettings = clientConfig.getProxySettings();

        if (proxySettings.isPresent()) {
            ProxyOptions proxyOptions = new ProxyOptions();
            proxyOptions.setType(ProxyType.HTTP);
            proxyOptions.setHost(proxySettings.get().getHost());
            proxyOptions.setPort(proxySettings.get().getPort());
            proxyOptions.setUsername(proxySettings.get().getUsername());
            proxyOptions.setPassword(proxySettings.get().getPassword());
            httpClientOptions.setProxyOptions(proxyOptions);
            // When no non-proxy list is given, any list set earlier stays in place.
            if (proxySettings.get().getNoProxyHosts() != null) {
                httpClientOptions.setNonProxyHosts(proxySettings.get().getNoProxyHosts());
            }
        } else {
            // With no proxy configured, both the proxy and the non-proxy host list are cleared.
            httpClientOptions.setProxyOptions(null);
            httpClientOptions.setNonProxyHosts(null);
        }

        // let subclasses react to the changed proxy settings
        onProxySettingsChanged();
    }

    @VisibleForTesting
    protected CompletableFuture<OAuth2Auth> createOidcOauthProvider(final IdentityProvider identityProvider, final OAuth2FlowType oauth2FlowType) {

        log.info("Constructing OidcOauthProvider, getting oidc configuration for identity provider Id {}",
                identityProvider.getIdpId());
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        // Each call decrypts the secret for the provider's tenant and builds new options with the
        // given flow type and secret, so every call yields a new provider instance.
        return identityProviderService.decryptClientSecret(identityProvider.getTenantId(),
                idpOidcProfile.getClientSecret())
                .thenCompose(secret -> CompletableFuture.completedFuture(new VidmOAuth2AuthProviderImpl(vertx, createOauth2Options(identityProvider).setFlow(oauth2FlowType)
                        .setClientSecret(secret))));
    }

    /*
    * called after the proxy settings of the default client options changed
    * */
    protected abstract void onProxySettingsChanged();

    protected OAuth2Options createOauth2Options(final IdentityProvider identityProvider) {
        // This is either the shared default object or a per-provider copy that carries its
        // certificate chains.
        HttpClientOptions currentHttpClientOptions = getHttpClientOptionsForOAuth2OptionsCreation(identityProvider);

        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        OAuth2Options oAuth2Options = new OAuth2Options()
                .setHttpClientOptions(currentHttpClientOptions)
                .setJWTOptions(new JWTOptions().setLeeway(IDP_DRIFT_TIME_SECONDS))
                .setClientId(idpOidcProfile.getClientId())
                .setSite(idpOidcProfile.getIssuerUrl())
                .setAuthorizationPath(idpOidcProfile.getAuthorizationUrl())
                .setTokenPath(idpOidcProfile.getTokenUrl())
                .setJwkPath(idpOidcProfile.getJwksUrl())
                .setExtraParameters(asJsonObject(idpOidcProfile.getTokenParams()));

        oAuth2Options.setJwkMaxAgeInSeconds(-1);

        return oAuth2Options;
    }

    @VisibleForTesting
    protected CompletableFuture<OAuth2Auth> loadJwkKeys(final OAuth2Auth oidcOauthProvider) {
        CompletableFuture<OAuth2Auth> jwkKeysFuture = new CompletableFuture<>();
        // The callback result is bridged into the future: a failure is wrapped with its cause in
        // OidcAuthenticationException, and a success completes with the same provider instance.
        oidcOauthProvider.jWKSet(jwkResult -> {
            if (jwkResult.failed()) {
                log.error("Unable to load JWK keys", jwkResult.cause());
                jwkKeysFuture.completeExceptionally(new OidcAuthenticationException("Unable to load JWK keys", jwkResult.cause()));
            } else {
                log.debug("Successfully loaded JWK keys");
                jwkKeysFuture.complete(oidcOauthProvider);
            }
        });
        return CompletableFutures.withContext(jwkKeysFuture, executor);
    }

    private HttpClientOptions getHttpClientOptionsForOAuth2OptionsCreation(final IdentityProvider identityProvider) {
        // Without certificate chains, the shared default object is returned itself and not a copy,
        // so later proxy changes reach it.
        if (ArrayUtils.isEmpty(identityProvider.getCertificateChains())) {
            return defaultHttpClientOptions;
        }

        // Copying keeps this provider's certificate trust out of the shared defaults and out of
        // other providers' options.
        HttpClientOptions httpClientOptions = new HttpClientOptions(defaultHttpClientOptions);
        addCertificateChainsToTheClientOptions(httpClientOptions, identityProvider.getCertificateChains());

        return httpClientOptions;
    }

    private void addCertificateChainsToTheClientOptions(HttpClientOptions clientOptions, String[] certificateChains) {
        PemTrustOptions pemTrustOptions = new PemTrustOptions();
        // Each chain string is added as a PEM value to one set of trust options, which replaces
        // any trust options on the copy.
        for (String cert : certificateChains) {
            pemTrustOptions.addCertValue(Buffer.buffer(cert));
        }
        clientOptions.setPemTrustOptions(pemTrustOptions);
    }

    private JsonObject asJsonObject(final Map<String, String> map) {
        // A null map gives null extra parameters; otherwise each entry is copied into the JSON
        // object as a string.
        if (map == null) { return null; }

        final JsonObject jsonObject = new JsonObject();
        map.forEach(jsonObject::put);
        return jsonObject;
    }
}
