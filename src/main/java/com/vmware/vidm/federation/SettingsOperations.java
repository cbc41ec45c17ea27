/*
 * Wraps the federation service's default-settings endpoints as asynchronous HTTP calls: iPad
 * detection, audit disabling, the login disclaimer text and REST token publishing. An instance
 * holds the connection settings: base URI, HTTP client, auth provider, tenant id, cache client,
 * metrics publisher and retry flag. The with/for/disable methods return new copies instead of
 * changing the instance. Each public get or set method builds a request through a matching
 * protected builder, executes it at once and maps the text/plain response to a Boolean or String.
 * Reads use GET and writes use PUT on the same path.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Gateway(service = "federation", version = Version.V3_0)
public class SettingsOperations {
    private static final Logger log = LoggerFactory.getLogger(SettingsOperations.class);

    /**
     * Retry setting that every shorter constructor passes to the full constructor.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base address of the service; each builder targets it and then appends a fixed settings path.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every request; null when no tenant was supplied.
     */
    protected final String tenantId;
    /**
     * Handed to every request as it is built; disableAuth produces a copy with this set to null.
     */
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;
    /**
     * Checked only while a request is being built, so changing it affects requests built
     * afterwards.
     */
    protected boolean retryEnabled = false;

    /**
     * Each shorter constructor delegates to the seven-argument one, filling in null for omitted
     * collaborators and NO_RETRY for retry.
     */
    public SettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public SettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public SettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    /**
     * Overloads on AuthProvider and on String for the third argument, so a call with a bare null
     * third argument will not compile unless it is cast to one of the two types.
     */
    public SettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public SettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
                              @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public SettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                              @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
                              @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * The single constructor that assigns the fields; every other constructor and copy method ends
     * up here.
     */
    public SettingsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client,
                              @Nullable final AuthProvider authProvider, @Nullable EECacheClient cacheClient,
                              @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher,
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
     * Returns a copy aimed at another base URI, carrying over all other settings; the receiver is
     * left unchanged, so one configured base instance can be shared and specialised.
     */
    @Nonnull
    public SettingsOperations forUri(@Nonnull final URI uri) {
        return new SettingsOperations(uri, this.client, this.authProvider,
                this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public SettingsOperations using(@Nonnull final HttpClient client) {
        return new SettingsOperations(this.uri, client, this.authProvider,
                this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Copy whose requests are built with a null auth provider; everything else is kept.
     */
    @Nonnull
    public SettingsOperations disableAuth() {
        return new SettingsOperations(this.uri, this.client, null,
                this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Copy whose requests carry the given tenant in the x-tenant-id header.
     */
    @Nonnull
    public SettingsOperations forTenant(@Nonnull final String tenantId) {
        return new SettingsOperations(this.uri, this.client, this.authProvider,
                this.cacheClient, tenantId, this.metricsPublisher, this.retryEnabled);
    }

    @Nonnull
    public SettingsOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new SettingsOperations(this.uri, this.client, authProvider,
                this.cacheClient, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    public SettingsOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new SettingsOperations(this.uri, this.client, this.authProvider,
                this.cacheClient, this.tenantId, metricsPublisher, this.retryEnabled);
    }

    public SettingsOperations withRetryEnabled(final boolean retryEnabled) {
        return new SettingsOperations(this.uri, this.client, this.authProvider,
                this.cacheClient, this.tenantId, this.metricsPublisher, retryEnabled);
    }

    /**
     * Copy with the cache client cleared; other settings carry over.
     */
    @Nonnull
    public SettingsOperations disableEECache() {
        return new SettingsOperations(this.uri, this.client, this.authProvider,
                null, this.tenantId, this.metricsPublisher, this.retryEnabled);
    }

    /**
     * Empty when the instance was built or copied without a tenant id.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    /**
     * The supplier is called straight away, so the HTTP call starts when this method is invoked
     * rather than when the future is read. The future completes with the response body
     * deserialized as a Boolean, and a failed execution reaches the caller as exceptional
     * completion because thenApply is then skipped.
     */
    public CompletableFuture<Boolean> getDefaultIPadDetectionFlag() {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return getDefaultIPadDetectionFlagHttpRequest(tenantId, acceptTypeMedia).execute().thenApply(response -> {
                return response.<Boolean>deserialize(responseObjectClass);
            });
        };
        return httpCallSupplier.get();
    }

    /**
     * Protected so a subclass can alter the request before it is sent. It takes the tenant and
     * accept type as parameters, not from fields, and the public method passes the instance tenant
     * and text/plain.
     */
    protected Request getDefaultIPadDetectionFlagHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri).path("/federation/settings/default/ipaddetection").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        // Retry is added to the request only when retryEnabled is set on this instance.
        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Same flow as the iPad detection read, against the isauditdisabled path, completing with the
     * deserialized Boolean.
     */
    public CompletableFuture<Boolean> getIsAuditDisabled() {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return getIsAuditDisabledHttpRequest(tenantId, acceptTypeMedia).execute().thenApply(response -> {
                return response.<Boolean>deserialize(responseObjectClass);
            });
        };
        return httpCallSupplier.get();
    }

    /**
     * Builds the GET for the audit flag with the same headers, auth provider and context
     * forwarding as the other reads.
     */
    protected Request getIsAuditDisabledHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri).path("/federation/settings/default/isauditdisabled").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Reads the login disclaimer; the text/plain body is deserialized as a String, not a Boolean.
     */
    public CompletableFuture<String> getLoginDisclaimerText() {
        final String acceptTypeMedia = "text/plain";
        final Class<String> responseObjectClass = String.class;
        Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
            return getLoginDisclaimerTextHttpRequest(tenantId, acceptTypeMedia).execute().thenApply(response -> {
                return response.<String>deserialize(responseObjectClass);
            });
        };
        return httpCallSupplier.get();
    }

    /**
     * GET request for the disclaimer text; retry is applied under the same condition as the other
     * reads.
     */
    protected Request getLoginDisclaimerTextHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri).path("/federation/settings/default/logindisclaimer").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Reads the REST token publishing flag and completes with the deserialized Boolean.
     */
    public CompletableFuture<Boolean> getRestTokenPublishingEnabled() {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return getRestTokenPublishingEnabledHttpRequest(tenantId, acceptTypeMedia).execute().thenApply(response -> {
                return response.<Boolean>deserialize(responseObjectClass);
            });
        };
        return httpCallSupplier.get();
    }

    /**
     * Builds the GET for the rest-token-publishing path.
     */
    protected Request getRestTokenPublishingEnabledHttpRequest(String tenantId, String acceptType) {
        Request request = client.target(uri).path("/federation/settings/default/rest-token-publishing").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET).withContextForwardingEnabled(true);
        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Sends the Boolean as a text/plain PUT body and completes with the Boolean the service
     * returns. The call starts immediately, as with the reads.
     */
    public CompletableFuture<Boolean> setDefaultIPadDetectionFlag(@Nonnull final Boolean body) {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return setDefaultIPadDetectionFlagHttpRequest(tenantId, "text/plain", acceptTypeMedia, body).execute()
                    .thenApply(response -> response.<Boolean>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * Same path as the matching read, but with PUT, a content type and a body set in addition to
     * the read headers.
     */
    protected Request setDefaultIPadDetectionFlagHttpRequest(String tenantId, String contentType, String acceptType,
            @Nonnull final Object body) {
        Request request = client.target(uri).path("/federation/settings/default/ipaddetection").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withContentType(contentType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.PUT)
                .withBody(body).withContextForwardingEnabled(true);
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Writes the audit-disabled flag as a text/plain body and completes with the returned Boolean.
     */
    public CompletableFuture<Boolean> setIsAuditDisabled(@Nonnull final Boolean body) {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return setIsAuditDisabledHttpRequest(tenantId, "text/plain", acceptTypeMedia, body).execute()
                    .thenApply(response -> response.<Boolean>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * PUT request for the isauditdisabled path carrying the given body.
     */
    protected Request setIsAuditDisabledHttpRequest(String tenantId, String contentType, String acceptType,
            @Nonnull final Object body) {
        Request request = client.target(uri).path("/federation/settings/default/isauditdisabled").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withContentType(contentType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.PUT)
                .withBody(body).withContextForwardingEnabled(true);
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Writes the disclaimer text; both the request body and the deserialized result are Strings.
     */
    public CompletableFuture<String> setLoginDisclaimerText(@Nonnull final String body) {
        final String acceptTypeMedia = "text/plain";
        final Class<String> responseObjectClass = String.class;
        Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
            return setLoginDisclaimerTextHttpRequest(tenantId, "text/plain", acceptTypeMedia, body).execute()
                    .thenApply(response -> response.<String>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * PUT request for the logindisclaimer path; the body is typed Object, so the builder accepts
     * any value the client can serialize.
     */
    protected Request setLoginDisclaimerTextHttpRequest(String tenantId, String contentType, String acceptType,
            @Nonnull final Object body) {
        Request request = client.target(uri).path("/federation/settings/default/logindisclaimer").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withContentType(contentType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.PUT)
                .withBody(body).withContextForwardingEnabled(true);
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Writes the REST token publishing flag and completes with the Boolean in the response.
     */
    public CompletableFuture<Boolean> setRestTokenPublishingEnabled(@Nonnull final Boolean body) {
        final String acceptTypeMedia = "text/plain";
        final Class<Boolean> responseObjectClass = Boolean.class;
        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> {
            return setRestTokenPublishingEnabledHttpRequest(tenantId, "text/plain", acceptTypeMedia, body).execute()
                    .thenApply(response -> response.<Boolean>deserialize(responseObjectClass));
        };
        return httpCallSupplier.get();
    }

    /**
     * PUT request for the rest-token-publishing path with the given body.
     */
    protected Request setRestTokenPublishingEnabledHttpRequest(String tenantId, String contentType, String acceptType,
            @Nonnull final Object body) {
        Request request = client.target(uri).path("/federation/settings/default/rest-token-publishing").request()
                .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
                .withContentType(contentType).withAuthProvider(authProvider).withHttpMethod(HttpMethod.PUT)
                .withBody(body).withContextForwardingEnabled(true);
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }
}
