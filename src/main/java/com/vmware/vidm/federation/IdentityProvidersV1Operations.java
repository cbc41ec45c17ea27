/*
 * Client for the federation identity-provider endpoints: create with POST, read one or all with
 * GET, replace with PUT and remove with DELETE. Each public operation picks the media type and the
 * response class, gets a configured Request from a protected *HttpRequest builder, executes it and
 * deserializes the response inside a future. Instances hold the URI, HTTP client, optional auth
 * provider, tenant id and a retry flag, and the with-style methods return modified copies. Retry
 * can only reach the GET requests, because every builder compares its fixed verb with GET before
 * it reads retryEnabled.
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

@Gateway(service = "federation", version = Version.V3_0)
public class IdentityProvidersV1Operations {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(IdentityProvidersV1Operations.class);

    /**
     * Retry value passed by every shorter constructor, so only the seven-argument constructor or
     * withRetryEnabled can turn retry on.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base URI; the /federation/identityproviders paths are appended to it.
     */
    protected final URI uri;

    /**
     * Sent as the x-tenant-id header by every builder, for example the create, get, list, put and
     * delete requests alike.
     */
    protected final String tenantId;

    protected final AuthProvider authProvider;

    protected final HttpClient client;

    protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;
    /**
     * The only instance field that is not final; the builders read it when the request is built.
     */
    protected boolean retryEnabled = false;

    /**
     * Shorter constructors supply null for the settings they lack and NO_RETRY, then delegate to
     * the seven-argument constructor.
     */
    public IdentityProvidersV1Operations(
            @Nonnull final URI uri, @Nonnull final HttpClient client) {

        this(uri, client, null, null, null, null, NO_RETRY);
    }

    public IdentityProvidersV1Operations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {

        this(uri, client, authProvider, null, null, null, NO_RETRY);
    }

    public IdentityProvidersV1Operations(
            @Nonnull final URI uri, @Nonnull final HttpClient client,
            @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient) {

        this(uri, client, authProvider, cacheClient, null, null, NO_RETRY);
    }

    public IdentityProvidersV1Operations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final String tenantId) {

        this(uri, client, null, null, tenantId, null, NO_RETRY);
    }

    public IdentityProvidersV1Operations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable final String tenantId) {

        this(uri, client, authProvider, null, tenantId, null, NO_RETRY);
    }

    public IdentityProvidersV1Operations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient,
            @Nullable final String tenantId, @Nullable final MetricsPublisher metricsPublisher) {

        this(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, NO_RETRY);
    }

    /**
     * Target of every constructor chain and every with-style method; it stores the given
     * references without checks or copies.
     */
    public IdentityProvidersV1Operations(
            @Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider,
            @Nullable EECacheClient cacheClient,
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


    @Nonnull
    public IdentityProvidersV1Operations forUri(@Nonnull final URI uri) {

        // Each with-style method returns a new instance that differs only in the named setting,
        // leaving this instance unchanged, so one configured instance can be reused as a template.
        return new IdentityProvidersV1Operations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersV1Operations using(@Nonnull final HttpClient client) {

        return new IdentityProvidersV1Operations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersV1Operations disableAuth() {

        // The copy builds its requests with a null auth provider; all other settings carry over.
        return new IdentityProvidersV1Operations(uri, client, null, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersV1Operations forTenant(@Nonnull final String tenantId) {

        return new IdentityProvidersV1Operations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersV1Operations withAuthProvider(@Nonnull final AuthProvider authProvider) {

        return new IdentityProvidersV1Operations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public IdentityProvidersV1Operations withMetricsPublisher(MetricsPublisher metricsPublisher) {

        return new IdentityProvidersV1Operations(uri, client, authProvider, cacheClient, tenantId, metricsPublisher, retryEnabled);
    }

    public IdentityProvidersV1Operations withRetryEnabled(
            final boolean retryEnabled) {
        return new IdentityProvidersV1Operations(uri, client, authProvider, cacheClient, tenantId,
                metricsPublisher, retryEnabled);
    }

    @Nonnull
    public IdentityProvidersV1Operations disableEECache() {

        return new IdentityProvidersV1Operations(uri, client, authProvider, null, tenantId, metricsPublisher, retryEnabled);
    }

    public Optional<String> getTenantId() {

        return Optional.ofNullable(this.tenantId);
    }


    /**
     * The create overloads are chosen at compile time by the media class passed in. Each sends the
     * matching vendor media type as both Content-Type and Accept and deserializes the reply into
     * that same class, so a SAML body comes back as SamlIdentityProviderMedia.
     */
    public CompletableFuture<SamlIdentityProviderMedia> createIdentityProvider(
            @Nonnull final SamlIdentityProviderMedia identityProviderMedia) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.samlidentityprovider+json";
        final Class<SamlIdentityProviderMedia> responseObjectClass = SamlIdentityProviderMedia.class;

        // The supplier is invoked immediately, so each call sends a new POST. A deserialization
        // exception inside thenApply fails the returned future rather than being thrown here.
        final Supplier<CompletableFuture<SamlIdentityProviderMedia>> httpCallSupplier =
                () -> createIdentityProviderHttpRequest(tenantId, "application/vnd.vmware.vidm.federation.samlidentityprovider+json", acceptTypeMedia, identityProviderMedia)
                        .execute()
                        .thenApply(response -> (SamlIdentityProviderMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    public CompletableFuture<OidcIdentityProviderMedia> createIdentityProvider(
            @Nonnull final OidcIdentityProviderMedia identityProviderMedia) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";
        final Class<OidcIdentityProviderMedia> responseObjectClass = OidcIdentityProviderMedia.class;

        final Supplier<CompletableFuture<OidcIdentityProviderMedia>> httpCallSupplier =
                () -> createIdentityProviderHttpRequest(tenantId, "application/vnd.vmware.vidm.federation.oidcidentityprovider+json", acceptTypeMedia, identityProviderMedia)
                        .execute()
                        .thenApply(response -> (OidcIdentityProviderMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    public CompletableFuture<ProvisionedOidcIdentityProviderMedia> createIdentityProvider(
            @Nonnull final ProvisionedOidcIdentityProviderMedia identityProviderMedia) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.provisioned.oidcidentityprovider+json";
        final Class<ProvisionedOidcIdentityProviderMedia> responseObjectClass = ProvisionedOidcIdentityProviderMedia.class;

        final Supplier<CompletableFuture<ProvisionedOidcIdentityProviderMedia>> httpCallSupplier =
                () -> createIdentityProviderHttpRequest(tenantId, "application/vnd.vmware.vidm.federation.provisioned.oidcidentityprovider+json", acceptTypeMedia, identityProviderMedia)
                        .execute()
                        .thenApply(response -> (ProvisionedOidcIdentityProviderMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Shared by all three create overloads; the body parameter is typed Object so each media class
     * can pass through, and withBody receives it as is.
     */
    protected Request createIdentityProviderHttpRequest(
            String tenantId, String contentType, String acceptType, @Nonnull final Object identityProviderMedia) {

        Request request = client
                .target(uri)
                .path("/federation/identityproviders")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(identityProviderMedia)
                .withContextForwardingEnabled(true);


        // The verb is fixed to POST, so the GET test is false and retryEnabled never adds retry to
        // a create request.
        String verb = "POST";
        if (verb.equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    public CompletableFuture<Response> deleteIdentityProvider(
            @Nonnull final UUID idpId) {

        // Delete sends no Accept header and deserializes the reply into Response itself rather
        // than into a media class.
        final Class<Response> responseObjectClass = Response.class;

        final Supplier<CompletableFuture<Response>> httpCallSupplier =
                () -> deleteIdentityProviderHttpRequest(tenantId, idpId)
                        .execute()
                        .thenApply(response -> (Response) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request deleteIdentityProviderHttpRequest(
            String tenantId, @Nonnull final UUID idpId) {

        // resolveTemplate fills {idpId} with the value CodegenOperationsSupport.asString returns
        // for the UUID, so each id addresses its own resource under /federation/identityproviders.
        Request request = client
                .target(uri)
                .path("/federation/identityproviders/{idpId}")
                .resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);


        // The verb is fixed to DELETE, so the GET test fails and a delete is never given retry,
        // whatever retryEnabled holds.
        String verb = "DELETE";
        if (verb.equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * The caller's class chooses both the Accept type and the deserialization target. The Accept
     * lookup runs before the supplier is built, so an unsupported class makes this call throw
     * IllegalArgumentException directly instead of returning a failed future.
     */
    public <T> CompletableFuture<T> getIdentityProvider(
            Class<T> returnTypeClass, @Nonnull final UUID idpId) {

        final String acceptTypeMedia = getIdentityProviderAcceptType(returnTypeClass);
        Class<T> responseObjectClass = returnTypeClass;

        final Supplier<CompletableFuture<T>> httpCallSupplier =
                () -> getIdentityProviderHttpRequest(tenantId, acceptTypeMedia, idpId)
                        .execute()
                        .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * The match is on the exact fully qualified class name, so a subclass does not match. For
     * example, OidcIdentityProviderMedia.class yields the oidcidentityprovider type,
     * IdentityProviderMedia.class yields the generic identityprovider type, and
     * ProvisionedOidcIdentityProviderMedia.class matches none of the three names and reaches the
     * exception.
     */
    protected static String getIdentityProviderAcceptType(Class<?> returnTypeClass) {
        if (returnTypeClass.getName()
                .equals("com.vmware.vidm.federation.OidcIdentityProviderMedia")) {
            return "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";
        } else if (returnTypeClass.getName()
                .equals("com.vmware.vidm.federation.SamlIdentityProviderMedia")) {
            return "application/vnd.vmware.vidm.federation.samlidentityprovider+json";
        } else {
            if (returnTypeClass.getName()
                    .equals("com.vmware.vidm.federation.IdentityProviderMedia")) {
                return "application/vnd.vmware.vidm.federation.identityprovider+json";
            } else {
                throw new IllegalArgumentException("Return type class name is not supported for this request");
            }
        }
    }

    /**
     * Same path and template step as the delete builder, with an Accept header added from the type
     * chosen by getIdentityProviderAcceptType.
     */
    protected Request getIdentityProviderHttpRequest(
            String tenantId, String acceptType, @Nonnull final UUID idpId) {

        Request request = client
                .target(uri)
                .path("/federation/identityproviders/{idpId}")
                .resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);


        // The fixed verb is GET, so a single-provider read gets retry exactly when retryEnabled is
        // true.
        String verb = "GET";
        if (verb.equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * includeProvisionedIdps is a Boolean object and may be null; it goes unchanged to the
     * query-parameter conversion in the builder.
     */
    public CompletableFuture<IdentityProviderListMedia> getIdentityProviders(
            final Boolean includeProvisionedIdps) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.identityprovider.list+json";
        final Class<IdentityProviderListMedia> responseObjectClass = IdentityProviderListMedia.class;

        final Supplier<CompletableFuture<IdentityProviderListMedia>> httpCallSupplier =
                () -> getIdentityProvidersHttpRequest(tenantId, acceptTypeMedia, includeProvisionedIdps)
                        .execute()
                        .thenApply(response -> (IdentityProviderListMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request getIdentityProvidersHttpRequest(
            String tenantId, String acceptType, final Boolean includeProvisionedIdps) {

        // The flag is turned into the includeProvisionedIdps query parameter through
        // CodegenOperationsSupport.asStrings, with an empty string as its second argument.
        Request request = client
                .target(uri)
                .path("/federation/identityproviders")
                .queryParam("includeProvisionedIdps", CodegenOperationsSupport.asStrings(includeProvisionedIdps, ""))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);


        // GET again, so listing is the other request that retryEnabled can affect.
        String verb = "GET";
        if (verb.equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Replacement has only SAML and OIDC overloads. Each sends its media type as Content-Type and
     * Accept and expects the same class back, as the create overloads do.
     */
    public CompletableFuture<SamlIdentityProviderMedia> putIdentityProvider(
            @Nonnull final UUID idpId, @Nonnull final SamlIdentityProviderMedia identityProviderMedia) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.samlidentityprovider+json";
        final Class<SamlIdentityProviderMedia> responseObjectClass = SamlIdentityProviderMedia.class;

        final Supplier<CompletableFuture<SamlIdentityProviderMedia>> httpCallSupplier =
                () -> putIdentityProviderHttpRequest(tenantId, "application/vnd.vmware.vidm.federation.samlidentityprovider+json", acceptTypeMedia, idpId, identityProviderMedia)
                        .execute()
                        .thenApply(response -> (SamlIdentityProviderMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    public CompletableFuture<OidcIdentityProviderMedia> putIdentityProvider(
            @Nonnull final UUID idpId, @Nonnull final OidcIdentityProviderMedia identityProviderMedia) {

        final String acceptTypeMedia = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json";
        final Class<OidcIdentityProviderMedia> responseObjectClass = OidcIdentityProviderMedia.class;

        final Supplier<CompletableFuture<OidcIdentityProviderMedia>> httpCallSupplier =
                () -> putIdentityProviderHttpRequest(tenantId, "application/vnd.vmware.vidm.federation.oidcidentityprovider+json", acceptTypeMedia, idpId, identityProviderMedia)
                        .execute()
                        .thenApply(response -> (OidcIdentityProviderMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Shared by both put overloads; it combines the id template of the get and delete builders
     * with the body and content type handling of the create builder.
     */
    protected Request putIdentityProviderHttpRequest(
            String tenantId, String contentType, String acceptType, @Nonnull final UUID idpId,
            @Nonnull final Object identityProviderMedia) {

        Request request = client
                .target(uri)
                .path("/federation/identityproviders/{idpId}")
                .resolveTemplate("idpId", CodegenOperationsSupport.asString(idpId))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.PUT)
                .withBody(identityProviderMedia)
                .withContextForwardingEnabled(true);


        // The verb is fixed to PUT, so the GET test is false and a replace request never gets
        // retry.
        String verb = "PUT";
        if (verb.equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }
}
