/*
 * Obtains an OAuth client-credentials access token from an auth server, caches it, and attaches it
 * as a Bearer header to outgoing requests. getServiceAccessToken returns the cached token until
 * its expiry passes. After that it sends the refresh to a private single-thread executor, where
 * getTokenAndSetExpiration checks the expiry again before posting to the token endpoint.
 * invokeWithServiceToken adds the header and runs the caller's request on the caller-supplied
 * executor. A 400, 401 or 403 reply resets the expiry to zero, so the next call fetches a new
 * token.
 */
package com.vmware.vidm.common.interservice;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpClientProvider;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.interservice.exception.InvalidClientCredentialsException;
import com.vmware.vidm.common.interservice.exception.ServiceUnavailableException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to interact with service token.
 *
 */
@ParametersAreNonnullByDefault
public class ServiceTokenProviderGateway {

    /**
     * An absolute path, so resolving it against the base URL keeps the base URL's scheme and host
     * and replaces its path.
     */
    public static final String OAUTH_TOKEN_API_PATH = "/SAAS/API/1.0/oauth2/token";
    static final String SERVICE_TOKEN_TYPE = "Bearer";
    private static final String ACCESS_TOKEN = "access_token";
    private static final Logger log = LoggerFactory.getLogger(ServiceTokenProviderGateway.class);
    private static final String GRANT_TYPE = "grant_type";
    private static final String CLIENT_CREDENTIALS = "client_credentials";
    private static final String EXPIRES_IN = "expires_in";
    private static final String AUTH_BASIC = "Basic";
    private static final int DEFAULT_WAIT_TIMEOUT_IN_SECONDS = 20;
    /**
     * Safety margin subtracted from expires_in, so a token is refreshed ten minutes before the
     * server would expire it.
     */
    private static final long TEN_MINUTES_IN_SECONDS = TimeUnit.MINUTES.toSeconds(10);
    private static final ObjectMapper mapper = new ObjectMapper(new JsonFactory());
    private URI authServerBaseUrl;
    private ClientConfig clientConfig;
    @VisibleForTesting
    HttpClient httpClient;
    /**
     * Written only on the internal single thread; other threads read it after the expiry check or
     * after the refresh future completes.
     */
    private String authToken;
    /**
     * Expiry in epoch seconds. Zero means there is no usable token, which is both the initial
     * state and the state after a credential failure.
     */
    private volatile long tokenExpirationTime = 0L;
    private ContextPassingExecutor executor;
    /**
     * One thread, so concurrent refreshes queue up and run one after another instead of in
     * parallel.
     */
    private ContextPassingExecutor internalSingleThreadedExecutor;
    private ClientCredentialsProvider clientCredentialsProvider;


    /**
     * Constructs token provider to manage service token for the client credentials obtained from the provider
     *
     * @param authServerBaseUrl       URL to the AuthServer; a service to supply the service token.
     * @param executor                Any consumer of this interface is required to supply the executor which is needed
     *                                to ensure context propagation.
     * @param clientCredentialsProvider   Supplies the credentials for the client which service token is needed.
     * @param httpClientProvider          Supplies to create http client.
     * @param configuredClientConfig      Optional client config to be set to internal http client, timeout and pool config.
     */
    public ServiceTokenProviderGateway(final String authServerBaseUrl,
                                       final ContextPassingExecutor executor,
                                       final ClientCredentialsProvider clientCredentialsProvider,
                                       final HttpClientProvider httpClientProvider,
                                       final Optional<ClientConfig> configuredClientConfig) throws
            URISyntaxException {
        this.clientCredentialsProvider = clientCredentialsProvider;
        this.authServerBaseUrl = new URI(authServerBaseUrl);
        this.executor = executor;
        // Daemon thread, so this executor never keeps the JVM alive.
        this.internalSingleThreadedExecutor = new ContextPassingExecutor(Executors.newFixedThreadPool(1,
                new BasicThreadFactory.Builder().namingPattern("serviceTokenProviderGateway").daemon(true).build()));
        this.clientConfig = configuredClientConfig.orElse(ClientConfig.newConfig());
        // Forces SSL and a pool of one even on a supplied config, and mutates that supplied object
        // in place.
        this.clientConfig.setSsl(true).withMaxPoolSize(1);
        // The 20-second default applies only when the config has no idle timeout of its own.
        if (!this.clientConfig.getIdleTimeoutSeconds().isPresent()) {
            this.clientConfig.withIdleTimeoutSeconds(DEFAULT_WAIT_TIMEOUT_IN_SECONDS);
        }
        this.httpClient = httpClientProvider.provide(this.clientConfig);
    }

    /**
     * The comparison is strict, so the token is still served in the same second as its expiry. The
     * first hop's value is discarded, and the token is read again on the caller executor after the
     * refresh. Every failure becomes ServiceUnavailableException, except
     * InvalidClientCredentialsException.
     */
    public CompletableFuture<String> getServiceAccessToken() {
        if (getCurrentTimeInSeconds() > tokenExpirationTime) {
            log.info("No cached token or token has expired. Token expiry {}, requesting new service token",
                    tokenExpirationTime);
            return CompletableFuture.supplyAsync(() -> authToken, executor) //force in old auth token
                    .thenComposeAsync(none -> getTokenAndSetExpiration(clientCredentialsProvider.getClientId(),
                                                                    clientCredentialsProvider.getClientSecret()),
                                      internalSingleThreadedExecutor)
                    .thenApplyAsync(ignored -> authToken, executor)
                    .exceptionally(this::convertToServiceUnavailable);
        }
        // Reached only while the expiry lies in the future, which happens only after a successful
        // refresh has set authToken.
        return CompletableFuture.completedFuture(authToken);
    }

    /**
     * Failures from the token fetch or from processRequest both go through
     * handleAuthFailureAndThrow. A 400, 401 or 403 from the downstream call therefore also clears
     * the cached token.
     */
    public <T> CompletableFuture<T> invokeWithServiceToken(Request httpRequest,
                                                           Function<Request, CompletableFuture<T>> processRequest) {
        log.debug("Invoking the request to {} and the method is {}", httpRequest.getUri(), httpRequest.getHttpMethod());

        // The header is added to the caller's Request object in place before processRequest sees
        // it.
        return getServiceAccessToken().thenAccept(serviceToken -> {
            log.debug("Adding the authorization token.");
            httpRequest.withHeader("Authorization", asAuthorization(serviceToken));
        }).thenComposeAsync(none -> {
            log.debug("Processing the request to {}", httpRequest.getUri());
            return processRequest.apply(httpRequest);
        }, executor)
        .exceptionally(this::handleAuthFailureAndThrow);
    }

    /**
     * Must always be called on internalSingleThreadedExecutor; manages the cached token.
     *
     */
    private CompletableFuture<Void> getTokenAndSetExpiration(final String clientId,
                                                             final String clientSecret) {
        // Repeats the expiry check because queued refreshes run one after another. A task that
        // waited behind a successful refresh sees the new expiry and skips the network call.
        if (getCurrentTimeInSeconds() > tokenExpirationTime) {
            log.debug("Service Token has expired for client id {}. Will fetch another token from AuthService.",
                    clientId);
            return httpClient.target(authServerBaseUrl.resolve(OAUTH_TOKEN_API_PATH)).request()
                    .withContentType("application/x-www-form-urlencoded")
                    .withHeader("Authorization",
                            getBasicHeader(clientId, clientSecret))
                    .withRawBody(GRANT_TYPE + "=" + CLIENT_CREDENTIALS)
                    .enableRetry()
                    .post()
                    .exceptionally(this::handleAuthFailureAndThrow)
                    .thenApplyAsync(this::getResponseAsToken, internalSingleThreadedExecutor)
                    .thenAccept(tokenObject -> {
                        authToken = tokenObject.get(ACCESS_TOKEN).toString();
                        // For example, with expires_in 3600 at time T the expiry becomes T+3000.
                        // Any expires_in of 600 or less gives an expiry at or before now, so the
                        // next call fetches again.
                        tokenExpirationTime = getCurrentTimeInSeconds() +
                                Long.valueOf(tokenObject.get(EXPIRES_IN).toString()) - TEN_MINUTES_IN_SECONDS;
                        log.info("Obtained service token, caching it until  {}", tokenExpirationTime);
                    });
        } else {
            // Token was refreshed while this task waited in the queue, so there is nothing to do.
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
    }

    /**
     * Parses the JSON body into a map. A parse failure is reported as ServiceUnavailableException
     * rather than as an I/O error.
     */
    private Map<String, Object> getResponseAsToken(Response response) {
        log.debug("Parsing the response body that contains the service token.");
        try {
            return mapper.readValue(response.getBody(), HashMap.class);
        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        }
    }

    private String asAuthorization(String serviceToken) {
        return SERVICE_TOKEN_TYPE + " " + serviceToken;
    }

    /**
     * Never returns normally. The generic return type only lets it serve as an exceptionally
     * handler for any future type. The failure is first passed through ExceptionUtils.cleanseTop.
     * A 401, 403 or 400 clears the expiry and becomes InvalidClientCredentialsException. Other
     * HTTP errors and runtime exceptions are rethrown as they are, and checked ones are wrapped in
     * RuntimeException.
     */
    private <T> T handleAuthFailureAndThrow(Throwable failure) {
        log.warn("Failure invoking http call", failure);
        Throwable throwable = ExceptionUtils.cleanseTop(failure);
        if (throwable instanceof HttpServerException) {
            int statusCode = ((HttpServerException) throwable).getResponse().getStatus();
            if (statusCode == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode()
                    || statusCode == jakarta.ws.rs.core.Response.Status.FORBIDDEN.getStatusCode()
                    || statusCode == jakarta.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode()) {
                tokenExpirationTime = 0L;
                log.warn("Invalid credentials for service token. Http Response code: " + statusCode);
                throw new InvalidClientCredentialsException(throwable);
            }
            log.warn("Http Error invoking Http call with service token. Http Response code: " + statusCode);
            throw (HttpServerException) throwable;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException)throwable;
        }
        throw new RuntimeException(throwable);
    }

    /**
     * Lets credential errors pass through unchanged so callers can tell bad credentials apart from
     * an unreachable auth server.
     */
    private <T> T convertToServiceUnavailable(Throwable failure) {
        Throwable throwable = ExceptionUtils.cleanseTop(failure);
        if (throwable instanceof InvalidClientCredentialsException) {
            throw (InvalidClientCredentialsException) throwable;
        }
        log.error("Error getting service token with client credentials.", failure);
        throw new ServiceUnavailableException(throwable);
    }

    /**
     * Epoch milliseconds divided down to whole seconds, which is the unit of tokenExpirationTime.
     */
    private long getCurrentTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Encodes "id:secret" as UTF-8 and then Base64. For example, id "a" and secret "b" give "Basic
     * YTpi".
     */
    private String getBasicHeader(final String clientId, final String clientSecret) {
        return AUTH_BASIC + " " + new String(Base64.getEncoder()
                .encode((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
