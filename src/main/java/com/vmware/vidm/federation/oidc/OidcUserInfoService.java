/*
 * Calls an identity provider's OIDC UserInfo endpoint with a bearer access token and parses the
 * JSON body into a claims map. The flow mirrors OidcConfigurationService: choose the default or a
 * certificate-specific client, require status 200, then map failures to timeout, certificate or
 * configuration exceptions. Unlike that service, it caches nothing and records no test-login
 * steps.
 */
package com.vmware.vidm.federation.oidc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OidcUserInfoService {

    private static final Logger log = LoggerFactory.getLogger(OidcUserInfoService.class);

    private final HttpClientProvider clientProvider;
    private final HttpClient defaultClient;
    private final int httpTimeout;


    /**
     * The timeout comes from its own property, defaulting to 20 seconds, and must be assigned
     * before defaultClient is built, because getClientConfig reads it.
     */
    @Autowired
    public OidcUserInfoService(final HttpClientProvider clientProvider,
                                    @Value("${federation.idp.oidc.userinfo_endpoint.timeout.seconds:20}")
                                    final int httpTimeout) {
        this.clientProvider = clientProvider;
        this.httpTimeout = httpTimeout;
        this.defaultClient = this.clientProvider.provide(getClientConfig());
    }

    /**
     * Retrieves all the claims from OIDC UserInfo endpoint and returns back the result.
     *
     * @param identityProvider - IdpConfiguration for which FetchUserInfo is being called.
     * @param accessToken - access token received in the OIDC callback.
     */
    public CompletableFuture<Map<String, Object>> fetchOidcUserInfoClaims(IdentityProvider identityProvider,
                                                                          String accessToken) {
        // This is the field OidcConfigurationService fills from the discovery document's
        // userinfo_endpoint. If it is null, URI.create throws right away instead of failing the
        // returned future.
        String userInfoUrl = identityProvider.getIdpOidcProfile().getUserinfoUrl();
        HttpClient httpClientToFetchUserInfo = getHttpClient(identityProvider.getCertificateChains());
        return httpClientToFetchUserInfo.target(URI.create(userInfoUrl))
                .request().withExceptionsDisabled().withAuthorization("Bearer " + accessToken).get(Response.class).thenApply(response -> {
                    if (response.getStatus() != 200) {
                        log.error("Failed to retrieve userinfo from {} , details : {}", userInfoUrl,response.getStatusMessage());
                        // This exception also passes through the exceptionally handler below, so
                        // the failure is logged twice and ends as a configuration exception
                        // wrapping this one.
                        throw OidcIdpConfigurationException.anOidIdpConfigurationException(userInfoUrl, null);
                    } else {
                        try {
                            // The body is read as a String and then parsed with Jackson's default
                            // untyped mapping. For example, {"sub":"u1","groups":["a","b"]} yields
                            // a String value for "sub" and a List for "groups".
                            ObjectMapper jsonMapper = new ObjectMapper();
                            String data = response.deserialize(String.class);
                            @SuppressWarnings("unchecked")
                            Map<String, Object> claimsFromUserInfo =  jsonMapper.readValue(data, Map.class);
                            log.debug("Claims from userInfo endpoints are : {}", claimsFromUserInfo);
                            return claimsFromUserInfo;
                        } catch (JsonProcessingException ex) {
                            // A body that is not a JSON object fails here, and like the non-200
                            // case it is wrapped again by the handler below.
                            throw OidcIdpConfigurationException.anOidIdpConfigurationException(userInfoUrl, ExceptionUtils.cleanseTop(ex));
                        }
                    }
                }).exceptionally(ex -> {
                    log.error("Failed to retrieve UserInfo Claims.", ex);

                    // Exceptions arrive wrapped, so the cause decides the type: a timeout gives
                    // the timeout exception, a handshake failure gives the certificate exception,
                    // and anything else gives the generic exception carrying the userinfo URL.
                    if (ex.getCause() instanceof TimeoutException) {
                        throw OidcIdpTimeoutException.anOidIdpTimeoutException(userInfoUrl, ExceptionUtils.cleanseTop(ex));
                    }

                    if (ex.getCause() instanceof SSLHandshakeException) {
                        throw  OidcIdpConfigurationException.anOidcIdpCertificateException(ExceptionUtils.cleanseTop(ex));
                    }

                    throw OidcIdpConfigurationException.anOidIdpConfigurationException(userInfoUrl, ExceptionUtils.cleanseTop(ex));
                });
    }


    /**
     * A null or empty array reuses the default client; otherwise a new client is built for each
     * call with the provider's PEM certificates.
     */
    private HttpClient getHttpClient(String[] certificateChains) {
        return ArrayUtils.isNotEmpty(certificateChains) ? clientProvider.provide(getClientConfig().withPemCerts(certificateChains)) : defaultClient;
    }

    /**
     * Same settings as the configuration service: only status 200 succeeds, redirects are not
     * followed, and context is not forwarded.
     */
    private ClientConfig getClientConfig() {
        return ClientConfig.newConfig()
                .withIdleTimeoutSeconds(this.httpTimeout)
                .withHttpFailureDecider((Response result) -> result.getStatus() != 200)
                .withFollowRedirects(false)
                .withContextForwardingEnabled(false);
    }
}
