/*
 * Resolves an identity provider's OIDC discovery configuration and copies its endpoint URLs into
 * the provider's OIDC profile. The configuration is looked up first in a cache keyed by tenant and
 * configuration URL; on a miss it is fetched by HTTP GET and saved with a configurable TTL. Every
 * outcome records an OIDC_DISCOVERY test-login step keyed by the provider's hash code, and
 * failures become timeout, certificate or configuration exceptions. HTTP clients share one base
 * config: a default client built at construction, or a new client carrying the provider's PEM
 * certificates.
 */
package com.vmware.vidm.federation.oidc;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.accesscontrol.util.TestLoginStepsDebugUtils;
import com.vmware.vidm.cache.CacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpType;

import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OidcConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(OidcConfigurationService.class);
    public static final String DISCOVERY_URL = "discoveryUrl";
    public static final String OIDC_CONFIGURATION_RESPONSE = "oidcConfigurationResponse";
    public static final String ERROR = "error";

    /**
     * Seconds a fetched configuration stays cached; it defaults to 3600 when the property is
     * unset. As a field injection it is filled after the constructor runs, which is fine because
     * it is read only when saving.
     */
    @Value("${federation.oidc.config.cache.ttl.seconds:3600}")
    private  long ttlSecondsForOidcConfigCache;

    private final HttpClientProvider clientProvider;
    /**
     * Built once in the constructor and reused for every provider without certificate chains.
     */
    private final HttpClient defaultClient;
    private final int httpTimeout;

    private final ContextPassingExecutor executor;

    private final CacheService<OidcConfiguration> oidcConfigurationCache;

    private final TestLoginValidationService testLoginValidationService;

    @Autowired
    public OidcConfigurationService(final HttpClientProvider clientProvider,
                                    @Value("${federation.idp.oidc.configuration.timeout.seconds:20}")
                                            final int httpTimeout,
                                    @Qualifier(value = "businessOperationsExecutorFederation")
                                    ContextPassingExecutor executor,
                                    @Qualifier(value = "OIDC_CONFIG_CACHE_SERVICE_BEAN")
                                            final CacheService<OidcConfiguration>oidcConfigurationCache,
                                    final TestLoginValidationService testLoginValidationService) {
        this.clientProvider = clientProvider;
        this.httpTimeout = httpTimeout;
        // httpTimeout must be assigned before this call, because getClientConfig reads it; in the
        // other order the default client would get an idle timeout of 0.
        this.defaultClient = clientProvider.provide(getClientConfig());
        this.executor = executor;
        this.oidcConfigurationCache = oidcConfigurationCache;
        this.testLoginValidationService = testLoginValidationService;
    }

    /**
     * Returns the provider unchanged, as an already completed future, unless it is OIDC, has a
     * profile and has a non-blank configuration URL. Otherwise the future completes with the
     * authorization, token, issuer, JWKS and userinfo URLs from discovery set on the profile;
     * scopes are not copied. Fetch failures propagate through the returned future.
     */
    public CompletableFuture<IdentityProvider> updateIdPOidcProfileConfiguration(IdentityProvider identityProvider) {
        if (IdpType.OIDC == identityProvider.getIdpType() && identityProvider.getIdpOidcProfile() != null && !StringUtils.isBlank(identityProvider.getIdpOidcProfile().getConfigurationUrl())) {
            return fetchOidcConfiguration(identityProvider)
                    .thenApplyAsync(oidcConfiguration -> identityProvider.withIdpOidcProfile(identityProvider.getIdpOidcProfile()
                                    .withAuthorizationUrl(oidcConfiguration.getAuthorizationUrl())
                                    .withTokenUrl(oidcConfiguration.getTokenUrl())
                                    .withIssuerUrl(oidcConfiguration.getIssuerUrl())
                                    .withJwksUrl(oidcConfiguration.getJwksUrl())
                                    .withUserinfoUrl(oidcConfiguration.getUserInfoUrl())),
                           this.executor
                    );
        } else {
            return CompletableFuture.completedFuture(identityProvider);
        }
    }

    /**
     * The caller must supply a provider with an OIDC profile, because the profile is dereferenced
     * at once; updateIdPOidcProfileConfiguration checks this before calling.
     */
    public CompletableFuture<OidcConfiguration> fetchOidcConfiguration(@NotNull IdentityProvider identityProvider) {
        String configurationUrl = identityProvider.getIdpOidcProfile().getConfigurationUrl();

        // Cache entries are keyed by tenant ID and URL together, so two tenants that use the same
        // discovery URL each get their own entry and their own fetch.
        return oidcConfigurationCache.get(identityProvider.getTenantId(), configurationUrl)
            .thenComposeAsync(oidcConfigurationOptional -> {
            if (oidcConfigurationOptional.isPresent()) {
                // A cache hit is recorded under the map key "oidcConfiguration", while a fresh
                // fetch uses OIDC_CONFIGURATION_RESPONSE. The step details are passed as a lambda,
                // so the JSON is built only when the validation service invokes it.
                testLoginValidationService.addStepByKeyMapping(identityProvider.hashCode(),
                        TestLoginValidationStepType.OIDC_DISCOVERY,
                        TestLoginValidationStepStatus.SUCCESS,
                        () -> Map.of(DISCOVERY_URL, configurationUrl,
                                "oidcConfiguration",
                                TestLoginStepsDebugUtils.toJson(oidcConfigurationOptional.get())));
                return CompletableFuture.completedFuture(oidcConfigurationOptional.get());
            } else {
                log.info("Oidc configuration is being fetched from well-known URL since it is not present in cache");
                // A provider with certificate chains gets a newly built client on every cache
                // miss.
                HttpClient httpClientToFetchConfig = getHttpClient(identityProvider.getCertificateChains());
                return httpClientToFetchConfig.target(URI.create(configurationUrl))
                        .request().withExceptionsDisabled().get(Response.class).thenApply(response -> {
                            // Redirects are not followed, so a 3xx reply also lands here as a
                            // non-200 status and is treated as a failure.
                            if (response.getStatus() != 200) {
                                testLoginValidationService.addStepByKeyMapping(identityProvider.hashCode(),
                                        TestLoginValidationStepType.OIDC_DISCOVERY,
                                        TestLoginValidationStepStatus.FAILURE,
                                        () -> Map.of(DISCOVERY_URL, configurationUrl,
                                                ERROR, response.getStatusMessage()));
                                log.error("Failed to retrieve oidc configurations: {}", response.getStatusMessage());
                                // This throw happens before exceptionally, so that handler also
                                // receives it, wrapped. A non-200 status therefore records two
                                // FAILURE steps and ends as a configuration exception whose cause
                                // chain contains this one.
                                throw OidcIdpConfigurationException.anOidIdpConfigurationException(configurationUrl, null);
                            } else {
                                OidcConfiguration oidcConfiguration = response.deserialize(OidcConfiguration.class);

                                testLoginValidationService.addStepByKeyMapping(identityProvider.hashCode(),
                                        TestLoginValidationStepType.OIDC_DISCOVERY,
                                        TestLoginValidationStepStatus.SUCCESS,
                                        () -> Map.of(DISCOVERY_URL, configurationUrl,
                                                OIDC_CONFIGURATION_RESPONSE,
                                                TestLoginStepsDebugUtils.toJson(oidcConfiguration)));

                                // join blocks the executor thread running this stage until the
                                // cache save completes, and the value the save yields becomes the
                                // stage's result.
                                return oidcConfigurationCache.save(identityProvider.getTenantId(), configurationUrl,
                                        ttlSecondsForOidcConfigCache, oidcConfiguration).join();
                            }
                        }).exceptionally(ex -> {
                            log.error("Failed to retrieve oidc configuration", ex);

                            testLoginValidationService.addStepByKeyMapping(identityProvider.hashCode(),
                                    TestLoginValidationStepType.OIDC_DISCOVERY,
                                    TestLoginValidationStepStatus.FAILURE,
                                    () -> Map.of(DISCOVERY_URL, configurationUrl,
                                            ERROR, ex.getMessage()));

                            // The cause is inspected because exceptions from earlier stages reach
                            // this handler wrapped. A timeout maps to OidcIdpTimeoutException, an
                            // SSL handshake failure to the certificate exception, and anything
                            // else to the generic configuration exception.
                            if (ex.getCause() instanceof TimeoutException) {
                                throw OidcIdpTimeoutException.anOidIdpTimeoutException(configurationUrl, ExceptionUtils.cleanseTop(ex));
                            }

                            if (ex.getCause() instanceof SSLHandshakeException) {
                                throw  OidcIdpConfigurationException.anOidcIdpCertificateException(ExceptionUtils.cleanseTop(ex));
                            }

                            throw OidcIdpConfigurationException.anOidIdpConfigurationException(configurationUrl, ExceptionUtils.cleanseTop(ex));
                        });
            }
        }, this.executor);
    }

    /**
     * A null or empty array selects the shared default client; any chains produce a new client
     * with the same settings plus those PEM certificates.
     */
    private HttpClient getHttpClient(String[] certificateChains) {
        return ArrayUtils.isNotEmpty(certificateChains) ? clientProvider.provide(getClientConfig().withPemCerts(certificateChains)) : defaultClient;
    }

    /**
     * Any status other than 200 counts as an HTTP failure, redirects are not followed, and context
     * forwarding is off; the idle timeout comes from httpTimeout.
     */
    private ClientConfig getClientConfig() {
        return ClientConfig.newConfig()
                .withIdleTimeoutSeconds(this.httpTimeout)
                .withHttpFailureDecider((Response result) -> result.getStatus() != 200)
                .withFollowRedirects(false)
                .withContextForwardingEnabled(false);
    }
}
