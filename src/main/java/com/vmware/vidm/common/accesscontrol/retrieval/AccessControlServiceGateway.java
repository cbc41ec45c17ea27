/*
 * Builds and sends HTTP GET requests for effective rules to the access control service and turns
 * the outcome into an EffectiveRulesMedia future. Both public entry points feed fetchRules. One
 * composes the URL from the configured base URL and a resource UUID, and the other takes a ready
 * URL and reads the tenant from the token. fetchRules adds tenant, authorization and forwarded
 * request context headers, maps transport and HTTP failures to the module's exception types, and
 * deserializes successful responses. One HttpClient is created at construction and reused for
 * every request.
 */
package com.vmware.vidm.common.accesscontrol.retrieval;

import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.InvalidAuthTokenException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.ServiceNotAvailableException;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.logging.RequestContextForward;

import io.vertx.core.json.Json;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AccessControlServiceGateway {
    private static final String EFFECTIVE_RULES_MEDIA_TYPE =
        "application/vnd.vmware.vidm.accesscontrol.effective.rules+json";
    private static final Logger log = LoggerFactory.getLogger(AccessControlServiceGateway.class);

    private static final String X_TENANT_ID_HEADER_NAME = "x-tenant-id";

    private HttpClient httpClient;

    private static final int DEFAULT_REQUEST_TIMEOUT_IN_SECONDS = 3;
    private static final int DEFAULT_MAX_CONNECTIONS = 5;

    static final String RESOURCE_RULE_PATH = "/acs/rules/resource/%s";

    /**
     * Empty unless the three-argument constructor is given a non-null URL; only resource-based
     * lookups need it.
     */
    private Optional<String> accessControlServiceUrlOptional = Optional.empty();

    /**
     * @param httpClientProvider An instance of HttpClientProvider.
     * @param clientConfigOptional An optional HTTP client configuration. Will use default configuration
     * if not set.
     */
    public AccessControlServiceGateway(
        HttpClientProvider httpClientProvider,
        Optional<ClientConfig> clientConfigOptional) {
        // The provider is called once, with the caller's config if one is present and otherwise
        // with the defaults below.
        httpClient = clientConfigOptional
            .map(clientConfig -> httpClientProvider.provide(clientConfig))
            .orElseGet(() -> httpClientProvider.provide(defaultConfig()));
    }

    /**
     * @param httpClientProvider An instance of HttpClientProvider.
     * @param clientConfigOptional An optional HTTP client configuration. Will use default configuration
     * if not set.
     * @param accessControlServiceUrl The URL of the access control service.
     */
    public AccessControlServiceGateway(
        HttpClientProvider httpClientProvider,
        Optional<ClientConfig> clientConfigOptional, String accessControlServiceUrl) {
        this(httpClientProvider, clientConfigOptional);

        this.accessControlServiceUrlOptional = Optional.ofNullable(accessControlServiceUrl);
    }

    private static ClientConfig defaultConfig() {
        // Defaults: SSL on, the 3-second value used as the idle timeout, and a pool of at most 5
        // connections.
        return ClientConfig.newConfig()
                .setSsl(true)
                .withIdleTimeoutSeconds(DEFAULT_REQUEST_TIMEOUT_IN_SECONDS)
                .withMaxPoolSize(DEFAULT_MAX_CONNECTIONS);
    }

    public CompletableFuture<EffectiveRulesMedia> getRulesForResource(
        String tenantId,
        AuthToken serviceToken,
        UUID resourceId
    ) throws InvalidAuthTokenException, ServiceNotAvailableException {
        // Throws at once, outside the returned future, when no base URL was configured; this check
        // is what lets buildEffectiveRulesEndpointForResource call get() on the optional.
        accessControlServiceUrlOptional.orElseThrow(() -> CannotFetchRulesException.notConfiguredAccessControlEndpoint());
        return fetchRules(
            tenantId,
            serviceToken,
            buildEffectiveRulesEndpointForResource(resourceId));
    }

    public CompletableFuture<EffectiveRulesMedia> getRulesForAuthToken(
        AuthToken authToken,
        URI accessControlServiceRulesMeUrl
    ) throws InvalidAuthTokenException, ServiceNotAvailableException {
        // No configured base URL is needed here: the caller supplies the full rules URL, and the
        // tenant id is read from the token.
        return fetchRules(authToken.getTenantId(), authToken, accessControlServiceRulesMeUrl);
    }

    private Request setupGetEffectiveRulesRequest(
        String tenantId,
        HttpClient httpClient,
        AuthToken authToken,
        URI accessControlServiceRulesUrl
    ) {
        // The token is sent with the HZN scheme, and the current request context is serialized to
        // JSON into its own header.
        return httpClient.aRequest(accessControlServiceRulesUrl)
                         .withAccept(EFFECTIVE_RULES_MEDIA_TYPE)
                         .withHeader("vnd-vmware-vidm-forwarded-request-context",
                                     Json.encode(new RequestContextForward()))
                         .withHeader(X_TENANT_ID_HEADER_NAME, tenantId)
                         .withHeader("Authorization", "HZN " + authToken.getToken());
    }

    private CompletableFuture<EffectiveRulesMedia> fetchRules(
        String tenantId,
        AuthToken authToken,
        URI accessControlServiceRulesUrl
    ) {
        log.debug("Getting the rules for the principal {}.", authToken.getPrincipal());
        Request request = setupGetEffectiveRulesRequest(tenantId, httpClient, authToken, accessControlServiceRulesUrl);

        // exceptionally sits before thenApply. A failed request is mapped by
        // determineExceptionToThrow and rethrown, so the future stays failed and parsing is
        // skipped. Errors raised during parsing are not passed through that mapping.
        return request.get()
            .exceptionally((ex) -> {
                throw determineExceptionToThrow(ex);
            })
            .thenApply(response -> {
                log.debug("Successfully got the rules for principal {}.", authToken.getPrincipal());
                return parseEffectiveRules(response);
            });
    }

    private RuntimeException determineExceptionToThrow(
        Throwable failure
    ) {
        Throwable throwable = ExceptionUtils.cleanseTop(failure);

        // An HTTP error response is tested first so that its status code decides the outcome: 400
        // or 401 means the token was rejected, and any other status, such as 500 or 503, is
        // reported as the service being unavailable.
        if (throwable instanceof HttpServerException) {
            Response response = ((HttpServerException) throwable).getResponse();
            int statusCode = response.getStatus();
            log.warn("Access control service responded with status code {} and status message {}.",
                     statusCode, response.getStatusMessage());

            if ((statusCode == jakarta.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode()) ||
                    (statusCode == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode())) {
                return InvalidAuthTokenException.failedToFetchRules();
            } else {
                return ServiceNotAvailableException.notAvailable();
            }
        } else if (throwable instanceof RuntimeException) {
            // Any other runtime failure and a TimeoutException both map to the same client-side
            // unavailability; anything else is wrapped in a plain RuntimeException.
            log.warn("Some exception happened while fetching the rules.", throwable);
            return ServiceNotAvailableException.httpClientException();
        } else if (throwable instanceof TimeoutException) {
            log.warn("Timed-out while fetching the rules.", throwable);
            return ServiceNotAvailableException.httpClientException();
        } else {
            return new RuntimeException(throwable);
        }
    }

    private EffectiveRulesMedia parseEffectiveRules(
        Response response
    ) throws ServiceNotAvailableException {
        try {
            // Any exception from deserialization, checked or not, becomes
            // ServiceNotAvailableException, which fails the future returned by fetchRules.
            return response.deseralize(EffectiveRulesMedia.class);
        } catch (Exception e) {
            log.error("Failed to deserialize the response to an EffectiveRulesMedia object.", e);
            throw ServiceNotAvailableException.failedToDeserialize(e);
        }
    }

    protected URI buildEffectiveRulesEndpointForResource(UUID resourceId) {
        // Example: a resource UUID u gives the path /acs/rules/resource/u, which is then appended
        // to the configured base URL.
        String path = String.format(RESOURCE_RULE_PATH, resourceId.toString());

        return composeUriByPath(accessControlServiceUrlOptional.get(), path);
    }

    protected URI composeUriByPath(final String url, final String path) {
        // UriBuilder appends the path to any path already in the base URL and inserts a slash
        // where needed, so a base whose path is /ctx yields /ctx/acs/rules/resource/u.
        URI uri = UriBuilder.fromUri(url).path(path).build();

        return uri;
    }
}
