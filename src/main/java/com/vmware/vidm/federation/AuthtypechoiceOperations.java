/*
 * Builds and sends calls to the federation service's auth type choice endpoint: a GET that shows
 * the choice for a login context, and a form POST that submits the chosen type. Settings (base
 * URI, HTTP client, auth provider, cache client, tenant, metrics publisher, retry flag) are held
 * in fields that only the constructors assign. Each with, for, using and disable method returns a
 * new instance with one setting replaced and leaves the instance it is called on unchanged. Each
 * public operation calls its protected request builder, executes the request and maps the
 * asynchronous reply through deserialize into Response.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "federation", version = Version.V3_0)
public class AuthtypechoiceOperations {

    private static final Logger log = LoggerFactory.getLogger(AuthtypechoiceOperations.class);

    /**
     * Every constructor except the seven-argument one passes this value, so retries stay off
     * unless that constructor or withRetryEnabled(true) turns them on.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base address for every request; each builder appends its endpoint path to it through
     * client.target(uri).path(...).
     */
    protected final URI uri;

    /**
     * Sent as the x-tenant-id header on both requests; it is null when a constructor without a
     * tenantId was used, and getTenantId then returns an empty Optional.
     */
    protected final String tenantId;
    /**
     * Attached to each request through withAuthProvider; disableAuth returns a copy in which it is
     * null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Assigned only by the full constructor; withRetryEnabled returns a new instance instead of
     * changing this field.
     */
    protected boolean retryEnabled = NO_RETRY;


    /**
     * Each shorter constructor delegates to the seven-argument one, filling omitted arguments with
     * null and NO_RETRY; for example (uri, client, authProvider) gives no tenant, cache client or
     * metrics publisher, and retries are off.
     */
    public AuthtypechoiceOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public AuthtypechoiceOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public AuthtypechoiceOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * This overload and the one taking an AuthProvider differ only in the type of the third
     * parameter, so a bare null literal in that position is ambiguous and needs a cast to choose
     * one.
     */
    public AuthtypechoiceOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public AuthtypechoiceOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public AuthtypechoiceOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable EECacheClient cacheClient,
                                    @Nullable final String tenantId,
                                    @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Every other constructor and copy method ends here; it stores its arguments as given, with no
     * null checks, so a null client fails only once a builder calls client.target.
     */
    public AuthtypechoiceOperations(@Nonnull final URI uri,
                                    @Nonnull final HttpClient client,
                                    @Nullable final AuthProvider authProvider,
                                    @Nullable EECacheClient cacheClient,
                                    @Nullable final String tenantId,
                                    @Nullable final MetricsPublisher metricsPublisher,
                                    @Nullable final boolean retryEnabled) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.cacheClient = cacheClient;
        this.tenantId = tenantId;
        this.metricsPublisher = metricsPublisher;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Copies all current settings into a new instance and replaces only the URI; the copy methods
     * below follow the same pattern, so a shared base instance can be specialised without
     * affecting its other holders.
     */
    @Nonnull
    public AuthtypechoiceOperations forUri(@Nonnull final URI uri) {
        return new AuthtypechoiceOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthtypechoiceOperations using(@Nonnull final HttpClient client) {
        return new AuthtypechoiceOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthtypechoiceOperations disableAuth() {
        return new AuthtypechoiceOperations(uri, client, null, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthtypechoiceOperations forTenant(@Nonnull final String tenantId) {
        return new AuthtypechoiceOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthtypechoiceOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AuthtypechoiceOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    public AuthtypechoiceOperations withMetricsPublisher( MetricsPublisher metricsPublisher) {
        return new AuthtypechoiceOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    public  AuthtypechoiceOperations withRetryEnabled(final boolean retryEnabled) {
        return new AuthtypechoiceOperations(uri, client, authProvider, cacheClient, tenantId,
                                            metricsPublisher, retryEnabled);
    }

    @Nonnull
    public AuthtypechoiceOperations disableEECache() {
        return new AuthtypechoiceOperations(uri, client, authProvider, null, tenantId,
                metricsPublisher, retryEnabled);
    }

    /**
     * Wraps the nullable tenant so callers don't need a null check.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }


    /**
     * Builds the GET for the current tenant and the given context, executes it and converts the
     * reply with deserialize(Response.class); the future completes exceptionally if execute or the
     * conversion throws.
     */
    public CompletableFuture<Response> displayAuthTypeChoice(final String contextId
                                                             ) {
        Class<Response> responseObjectClass = Response.class;
        // The Supplier is invoked straight away, so a fresh Request is built on each call.
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.displayAuthTypeChoiceHttpRequest(tenantId, contextId).execute()
                .thenApply(response -> (Response) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * contextId goes through CodegenOperationsSupport.asStrings before becoming the contextId
     * query parameter, and context forwarding is turned on for the request.
     */
    protected Request displayAuthTypeChoiceHttpRequest(String tenantId, final String contextId
                                                       )    {
        Request request;
        request = client.target(uri)
        .path("/federation/auth/login/input/authtype")
        .queryParam("contextId", CodegenOperationsSupport.asStrings(contextId,""))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true)
        ;
        // enableRetry returns the request to use, so the result is reassigned; for this GET, retry
        // depends only on retryEnabled.
        if("GET".equals(HttpMethod.GET.name()) && retryEnabled) request = request.enableRetry();
        return request;
    }

    
    /**
     * Submits the chosen auth type: the UUID and contextId are sent as form fields of a POST
     * encoded as application/x-www-form-urlencoded, and the reply is deserialized as Response, as
     * in the display call.
     */
    public CompletableFuture<Response> processAuthTypeChoice(@Nonnull final UUID authChoice
                                                ,final String contextId
                                                ) {
        Class<Response> responseObjectClass = Response.class;
        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.processAuthTypeChoiceHttpRequest(tenantId, "application/x-www-form-urlencoded", authChoice, contextId).execute()
                .thenApply(response -> (Response) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Uses the same path as the display request, but with POST and a body of form fields. The
     * content type is passed in by processAuthTypeChoice. Arguments are taken in the order
     * tenantId, contentType, authChoice, contextId.
     */
    protected Request processAuthTypeChoiceHttpRequest(String tenantId, String contentType,
                                                @Nonnull final UUID authChoice
                                                ,final String contextId
                                                )    {
        Request request;
        request = client.target(uri)
        .path("/federation/auth/login/input/authtype")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withContentType(contentType)
        .withFormAttribute("authChoice", CodegenOperationsSupport.asStrings(authChoice,""))
        .withFormAttribute("contextId", CodegenOperationsSupport.asStrings(contextId,""))
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.POST)
        .withContextForwardingEnabled(true)
        ;
        if("POST".equals(HttpMethod.GET.name()) && retryEnabled) request = request.enableRetry();
        return request;
    }
    

}
