package com.vmware.vidm.amms;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.eecache.EECacheClient;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a {@code authmethods} HTTP gateway.
 */
@Gateway(
    service = "SAAS",
    version = Version.V3_0
)
@SuppressWarnings({
    "javadoc",
    "PMD.AvoidUsingShortType",
    "LineLength",
    "Indentation"
})
public class AuthenticationMethodsOperations {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationMethodsOperations.class);

    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;

        protected final EECacheClient cacheClient;

        protected final MetricsPublisher metricsPublisher;

    // Constructors that omit an argument pass null to the full constructor, which means no auth
    // provider, no cache client, no tenant ID or no metrics publisher.
    public AuthenticationMethodsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri, client, null, null, null, null);
    }

    public AuthenticationMethodsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null, null, null);
    }

        public AuthenticationMethodsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, 
                    @Nullable final EECacheClient cacheClient) {
        this(uri, client, authProvider, cacheClient, null, null);
    }

    // Calling this or the AuthProvider overload with a bare null third argument does not compile
    // because both overloads match; cast the null to pick one.
    public AuthenticationMethodsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {
        this(uri, client, null, null, tenantId, null);
    }

    public AuthenticationMethodsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, @Nullable final String tenantId) {
        this(uri, client, authProvider, null, tenantId, null);
    }

        // No argument is checked here, so a null uri or client fails only later, when a request is
        // built.
        public AuthenticationMethodsOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider, 
                    @Nullable final EECacheClient cacheClient, @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
                this.cacheClient = cacheClient;
        this.tenantId = tenantId;
                this.metricsPublisher = metricsPublisher;
    }

    /**
     * Replaces the URIs but uses the same HTTP client as the current object.
     *
     * @param uri The new URI.
     *
     * @return A new {@code AuthenticationMethodsOperations} object with the replaced URI.
     */
    @Nonnull
    public AuthenticationMethodsOperations forUri(@Nonnull final URI uri) {
        // The copy methods pass the same client, provider, cache and publisher references to a new
        // instance and never change this one, so one instance can be shared and varied per call.
        return new AuthenticationMethodsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Replaces the HTTP client but uses the same URI as the current object.
     *
     * @param client The new client.
     *
     * @return A new {@code AuthenticationMethodsOperations} object with the replaced client.
     */
    @Nonnull
    public AuthenticationMethodsOperations using(@Nonnull final HttpClient client) {
        return new AuthenticationMethodsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Disable AuthProvider in the new requests of the returned gateway.
     *
     * @return A new {@code AuthenticationMethodsOperations} object with authentication disabled.
     */
    @Nonnull
    public AuthenticationMethodsOperations disableAuth() {
        // The copy keeps everything but the auth provider, which becomes null on every request it
        // builds.
        return new AuthenticationMethodsOperations(uri, client, null, cacheClient, tenantId, metricsPublisher);
    }

    /**
     * Constructs a new copy of the Gateway using different tenant ID.
     *
     * @param tenantId The (new) tenant ID.
     *
     * @return A new {@code AuthenticationMethodsOperations} object with tenant ID set.
     */
    @Nonnull
    public AuthenticationMethodsOperations forTenant(@Nonnull final String tenantId) {
        return new AuthenticationMethodsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

    @Nonnull
    public AuthenticationMethodsOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        return new AuthenticationMethodsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
    }

        // Not marked @Nonnull; passing null gives a copy without a metrics publisher.
        public AuthenticationMethodsOperations withMetricsPublisher(final MetricsPublisher metricsPublisher) {
                return new AuthenticationMethodsOperations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher);
        }

        @Nonnull
        public AuthenticationMethodsOperations disableEECache() {
            return new AuthenticationMethodsOperations(uri, client, authProvider, null, tenantId, metricsPublisher);
        }

    // The tenant ID is absent when the object was built through a constructor that does not take
    // one.
    public Optional<String> getTenantId() {
        return Optional.ofNullable(this.tenantId);
    }

    /**
     * Returns list of authentication methods based on provided filters
     *
     * @param returnTypeClass class of the return type
     * @param authTypeId Filter Authentication Method list based on authentication type.
     * @param version Filter Authentication Method list based on version.
     *
     * @return the deserialized response
     */
    public <T> CompletableFuture<T> getVersionedAuthMethods(
        final Class<T> returnTypeClass,
        final String authTypeId,
        final String version
    ) {
        // The Accept type is resolved before the supplier exists, so an unsupported class throws
        // IllegalArgumentException from this call itself instead of failing the returned future.
        final String acceptTypeMedia = getVersionedAuthMethodsAcceptType(
            returnTypeClass
        );

        final Class<T> responseObjectClass = returnTypeClass;

        final Supplier<CompletableFuture<T>> httpCallSupplier = () -> this
            .getVersionedAuthMethodsHttpRequest(
                this.tenantId,
                acceptTypeMedia,
                authTypeId,
                version
            )
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

        
            // This operation has no cache lookup, so every call goes to the network even when a
            // cache client is set.
            return httpCallSupplier.get();
        
    }

    /**
     * Gets the HTTP Accept header based on return type
     * @param returnTypeClass class of the return type
     *
     * @return string containing the value of the HTTP Accept header
     */
    protected static String getVersionedAuthMethodsAcceptType(
        final Class<?> returnTypeClass
    ) {
        // The match is on the exact class name, so a subclass of a supported media class is
        // rejected.
        if (
            returnTypeClass.getName()
                .equals(
                    "com.vmware.vidm.amms.AuthenticationMethodListVersionedResponseMedia"
                )
        ) {
            return "application/vnd.vmware.vidm.amms.auth.method.version+json";
        } else if (
            returnTypeClass.getName()
                .equals(
                    "com.vmware.vidm.amms.AuthenticationMethodsSummaryListMedia"
                )
        ) {
            return "application/vnd.vmware.vidm.amms.auth.methods.summary.list+json";
        } else {
            throw new IllegalArgumentException(
                "Return type class name is not supported for this request"
            );
        }
    }

    /**
     * Creates an HTTP request that is ready to execute, without performing any network I/O.
     *
     * @param tenantId (Header parameter) Tenant Id.
     * @param acceptType  how the request accepts format
     * @param authTypeId (Query parameter) Filter Authentication Method list based on authentication type.
     * @param version (Query parameter) Filter Authentication Method list based on version.
     *
     * @return the request
     */
    @SuppressWarnings({ "PMD.ExcessiveParameterList", "PMD.AvoidDuplicateLiterals" })
    protected Request getVersionedAuthMethodsHttpRequest(
        final String tenantId,
        final String acceptType,
        final String authTypeId,
        final String version
    ) {
        // The fixed path is appended to uri, so forUri changes the base location while the
        // endpoint suffix stays the same.
        return client.target(uri)
        .path("/amms/authmethods")
                .queryParam("authTypeId", CodegenOperationsSupport.asStrings(authTypeId, ""))
        .queryParam("version", CodegenOperationsSupport.asStrings(version, ""))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    }
}
