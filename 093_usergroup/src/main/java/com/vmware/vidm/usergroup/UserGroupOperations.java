package com.vmware.vidm.usergroup;
import com.unboundid.scim2.common.types.GroupResource;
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
import com.vmware.vidm.usergroup.broker.BrokerDirectoryMedia;
import com.vmware.vidm.usergroup.broker.connector.ActiveDirectoryCredentialsMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryAuthenticationResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigResponseMedia;
import com.vmware.vidm.usergroup.migration.MigrationStateMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the usergroup service. Each operation is split into a public method and a protected
 * method. The public method returns a future of the deserialized body. The protected method only
 * builds the Request, so a subclass can change headers or retry for one request. Every path is
 * appended to uri.
 */
@Gateway(service = "usergroup", version = Version.V3_0)
public class UserGroupOperations {

    private static final Logger log = LoggerFactory.getLogger(UserGroupOperations.class);

    /**
     * Retry default for every constructor except the full one.
     */
    private static final boolean NO_RETRY = false;

    /**
     * All fields except retryEnabled are final. The with/for methods copy them into a new instance
     * and leave this one unchanged.
     */
    protected final URI uri;
    protected final String tenantId;
    protected final AuthProvider authProvider;
    protected final HttpClient client;
    protected final EECacheClient cacheClient;
    protected final MetricsPublisher metricsPublisher;

    protected boolean retryEnabled = false;

    public UserGroupOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        this(uri,
             client,
             null,
             null,
             null,
             null,
             NO_RETRY);
    }

    public UserGroupOperations(@Nonnull final URI uri,
                               @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider) {
        this(uri,
             client,
             authProvider,
             null,
             null,
             null,
             NO_RETRY);
    }

    public UserGroupOperations(@Nonnull final URI uri,
                               @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider,
                               @Nullable EECacheClient cacheClient) {
        this(uri,
             client,
             authProvider,
             cacheClient,
             null,
             null,
             NO_RETRY);
    }

    /**
     * A bare null third argument matches both this constructor and the AuthProvider one, so such a
     * call does not compile. Cast the null to String or AuthProvider to choose one.
     */
    public UserGroupOperations(@Nonnull final URI uri,
                               @Nonnull final HttpClient client,
                               @Nullable final String tenantId) {
        this(uri,
             client,
             null,
             null,
             tenantId,
             null,
             NO_RETRY);
    }

    public UserGroupOperations(@Nonnull final URI uri,
                               @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider,
                               @Nullable final String tenantId) {
        this(uri,
             client,
             authProvider,
             null,
             tenantId,
             null,
             NO_RETRY);
    }

    public UserGroupOperations(@Nonnull final URI uri,
                               @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider,
                               @Nullable EECacheClient cacheClient,
                               @Nullable final String tenantId,
                               @Nullable final MetricsPublisher metricsPublisher) {
        this(uri,
             client,
             authProvider,
             cacheClient,
             tenantId,
             metricsPublisher,
             NO_RETRY);
    }

    /**
     * Canonical constructor that every other constructor and every with/for method ends in.
     * retryEnabled is stored exactly as given. The shorter constructors always pass NO_RETRY, so
     * retry is on only when it is set here or through withRetryEnabled.
     */
    public UserGroupOperations(@Nonnull final URI uri,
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
     * Returns an API client for a given uri.
     *
     * @param uri URI of the API
     * @return the provided API client
     */
    @Nonnull
    public UserGroupOperations forUri(@Nonnull final URI uri) {
        // Returns a new client and leaves this instance's uri as it was. Every other setting
        // carries over, including the cache client and the retry flag.
        return new UserGroupOperations(uri,
                                       this.client,
                                       this.authProvider,
                                       this.cacheClient,
                                       this.tenantId,
                                       this.metricsPublisher,
                                       this.retryEnabled);
    }

    /**
     * Returns an API client for a given HttpClient.
     *
     * @param client httpclient to be used as transport
     * @return the provided API client
     */
    @Nonnull
    public UserGroupOperations using(@Nonnull final HttpClient client) {
        return new UserGroupOperations(this.uri,
                                       client,
                                       this.authProvider,
                                       this.cacheClient,
                                       this.tenantId,
                                       this.metricsPublisher,
                                       this.retryEnabled);
    }

    /**
     * Disable Authentication.
     *
     * @return the API client with auth disabled
     */
    @Nonnull
    public UserGroupOperations disableAuth() {
        // Only the auth provider changes. Requests from the returned client call withAuthProvider
        // with null.
        return new UserGroupOperations(this.uri,
                                       this.client,
                                       null,
                                       this.cacheClient,
                                       this.tenantId,
                                       this.metricsPublisher,
                                       this.retryEnabled);
    }

    /**
     * Returns an API client for a given tenant ID.
     *
     * @param tenantId the tenant ID
     * @return the provided API client
     */
    @Nonnull
    public UserGroupOperations forTenant(@Nonnull final String tenantId) {
        return new UserGroupOperations(this.uri,
                                       this.client,
                                       this.authProvider,
                                       this.cacheClient,
                                       tenantId,
                                       this.metricsPublisher,
                                       this.retryEnabled);
    }

    /**
     * Set the auth provider.
     *
     * @param authProvider Auth provider
     * @return the API client with auth enabled with the provided auth provider
     */
    @Nonnull
    public UserGroupOperations withAuthProvider(@Nonnull final AuthProvider authProvider) {
        // Replaces the auth provider on a new instance; tenant, cache, metrics and retry settings
        // carry over.
        return new UserGroupOperations(this.uri,
                                       this.client,
                                       authProvider,
                                       this.cacheClient,
                                       this.tenantId,
                                       this.metricsPublisher,
                                       this.retryEnabled);
    }

    public UserGroupOperations withMetricsPublisher(MetricsPublisher metricsPublisher) {
        return new UserGroupOperations(this.uri,
                                       this.client,
                                       this.authProvider,
                                       this.cacheClient,
                                       this.tenantId,
                                       metricsPublisher,
                                       this.retryEnabled);
    }

    /**
     * Only GET operations read this flag; in this class that is connectToActiveDirectory alone.
     */
    public UserGroupOperations withRetryEnabled(final boolean retryEnabled) {
        return new UserGroupOperations(this.uri,
                                       this.client,
                                       this.authProvider,
                                       this.cacheClient,
                                       this.tenantId,
                                       this.metricsPublisher,
                                       retryEnabled);
    }

    @Nonnull
    public UserGroupOperations disableEECache() {
        // The cache client becomes null; retry and all other settings carry over.
        return new UserGroupOperations(this.uri,
                                       this.client,
                                       this.authProvider,
                                       null,
                                       this.tenantId,
                                       this.metricsPublisher,
                                       retryEnabled);
    }

    /**
     * Empty when the client was built without a tenant ID.
     */
    public Optional<String> getTenantId() {
        return Optional.ofNullable(tenantId);
    }

    public CompletableFuture<LdapDirectoryAuthenticationResponseMedia> authenticateAgainstAdWithCredentials(@Nonnull final UUID uuid,
        final ActiveDirectoryCredentialsMedia credentialsMedia) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldap.directory.authentication.response+json";
        Class<LdapDirectoryAuthenticationResponseMedia> responseObjectClass = LdapDirectoryAuthenticationResponseMedia.class;
        // The tenant header value comes from this client's field. The build method takes it as a
        // parameter so a subclass can send a different x-tenant-id for a single request.
        final Supplier<CompletableFuture<LdapDirectoryAuthenticationResponseMedia>> httpCallSupplier = () -> authenticateAgainstAdWithCredentialsHttpRequest(
                this.tenantId,
                "application/vnd.vmware.vidm.usergroup.active.directory.credentials+json",
                acceptTypeMedia, uuid, credentialsMedia).execute().thenApply(response -> response.deserialize(responseObjectClass));
        // The supplier is called at once, so the request is built and sent when this method runs,
        // not when the returned future is consumed.
        return httpCallSupplier.get();
    }

    /**
     * Builds the Request but does not execute it; the caller must call execute(). Content and
     * accept types are parameters, so the same endpoint can be built with other media types.
     */
    protected Request authenticateAgainstAdWithCredentialsHttpRequest(String tenantId, String contentType,
        String acceptType, @Nonnull final UUID uuid, final Object credentialsMedia) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/configurations/{uuid}/authenticate")
            .resolveTemplate("uuid", CodegenOperationsSupport.asString(uuid))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(credentialsMedia)
            .withContextForwardingEnabled(true);
        // Retry is only applied to GET requests
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * The result type is Response rather than a media class, and no Accept header is set on the
     * request.
     */
    public CompletableFuture<Response> cancelReportGeneration(@Nonnull final String targetSystemName) {
        Class<Response> responseObjectClass = Response.class;
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> cancelReportGenerationHttpRequest(
                this.tenantId, targetSystemName).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request cancelReportGenerationHttpRequest(String tenantId, @Nonnull final String targetSystemName) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/migration/reports/{targetSystemName}")
            .resolveTemplate("targetSystemName", CodegenOperationsSupport.asString(targetSystemName))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
        // "GET" never equals "DELETE", so this request is never marked for retry, whatever
        // retryEnabled holds. The same holds for every POST and DELETE operation here.
        if (HttpMethod.GET.name().equals("DELETE") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * The tenant in the path is separate from the x-tenant-id header, which always comes from this
     * client's tenantId. The two may differ.
     */
    public CompletableFuture<Response> clearTenantMigrationConfiguration(@Nonnull final String tenant) {
        Class<Response> responseObjectClass = Response.class;
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> clearTenantMigrationConfigurationHttpRequest(
                this.tenantId, tenant).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request clearTenantMigrationConfigurationHttpRequest(String tenantId, @Nonnull final String tenant) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/migration/configuration/tenant/{tenant}")
            .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("DELETE") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * The Accept type is text/plain and the body is deserialized as a Boolean.
     */
    public CompletableFuture<Boolean> connectToActiveDirectory(@Nonnull final UUID uuid) {
        String acceptTypeMedia = "text/plain";
        Class<Boolean> responseObjectClass = Boolean.class;
        final Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> connectToActiveDirectoryHttpRequest(
                this.tenantId, acceptTypeMedia, uuid).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request connectToActiveDirectoryHttpRequest(String tenantId, String acceptType, @Nonnull final UUID uuid) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/configurations/{uuid}/connect")
            .resolveTemplate("uuid", CodegenOperationsSupport.asString(uuid))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
        // The string literal is this operation's HTTP method, so the test is "GET".equals("GET")
        // and retry depends on retryEnabled alone. This is the only operation in the class whose
        // request can be marked for retry.
        if (HttpMethod.GET.name().equals("GET") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    public CompletableFuture<DirectoryMedia> createDirectory(@Nonnull final DirectoryMedia directoryMedia) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory+json";
        Class<DirectoryMedia> responseObjectClass = DirectoryMedia.class;
        // The same vendor media type is used for the request body and the accepted response.
        final Supplier<CompletableFuture<DirectoryMedia>> httpCallSupplier = () -> createDirectoryHttpRequest(
                this.tenantId, "application/vnd.vmware.vidm.usergroup.directory+json", acceptTypeMedia,
                directoryMedia).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request createDirectoryHttpRequest(String tenantId, String contentType, String acceptType,
        @Nonnull final Object directoryMedia) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/directories")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(directoryMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    public CompletableFuture<GroupResource> createGroup(@Nonnull final GroupResource groupResource) {
        String acceptTypeMedia = "application/scim+json";
        Class<GroupResource> responseObjectClass = GroupResource.class;
        final Supplier<CompletableFuture<GroupResource>> httpCallSupplier = () -> createGroupHttpRequest(
                this.tenantId, "application/scim+json", acceptTypeMedia, groupResource).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request createGroupHttpRequest(String tenantId, String contentType, String acceptType,
        @Nonnull final Object groupResource) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/scim/v2/Groups")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(groupResource)
            .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * Sends the same SCIM body and media types as createGroup, but to the migration data endpoint
     * instead of /scim/v2/Groups.
     */
    public CompletableFuture<GroupResource> createGroupWithUuid(@Nonnull final GroupResource groupResource) {
        String acceptTypeMedia = "application/scim+json";
        Class<GroupResource> responseObjectClass = GroupResource.class;
        final Supplier<CompletableFuture<GroupResource>> httpCallSupplier = () -> createGroupWithUuidHttpRequest(
                this.tenantId, "application/scim+json", acceptTypeMedia, groupResource).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request createGroupWithUuidHttpRequest(String tenantId, String contentType, String acceptType,
        @Nonnull final Object groupResource) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/migration/data/groups")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(groupResource)
            .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    public CompletableFuture<LdapDirectoryConfigResponseMedia> createLdapDirectoryConfig(
        @Nonnull final LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.response+json";
        Class<LdapDirectoryConfigResponseMedia> responseObjectClass = LdapDirectoryConfigResponseMedia.class;
        final Supplier<CompletableFuture<LdapDirectoryConfigResponseMedia>> httpCallSupplier = () -> createLdapDirectoryConfigHttpRequest(
                this.tenantId, "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json",
                acceptTypeMedia, ldapDirectoryConfigMedia).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request createLdapDirectoryConfigHttpRequest(String tenantId, String contentType, String acceptType,
        @Nonnull final Object ldapDirectoryConfigMedia) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/configurations")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(ldapDirectoryConfigMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * POST with no body: the target system name in the path is the only input.
     */
    public CompletableFuture<MigrationStateMedia> createMigrationState(@Nonnull final String targetSystemName) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.state+json";
        Class<MigrationStateMedia> responseObjectClass = MigrationStateMedia.class;
        final Supplier<CompletableFuture<MigrationStateMedia>> httpCallSupplier = () -> createMigrationStateHttpRequest(
                this.tenantId, acceptTypeMedia, targetSystemName).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request createMigrationStateHttpRequest(String tenantId, String acceptType,
        @Nonnull final String targetSystemName) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/migration/state/{targetSystemName}")
            .resolveTemplate("targetSystemName", CodegenOperationsSupport.asString(targetSystemName))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    public CompletableFuture<BrokerDirectoryMedia> createNewDirectory(
        @Nonnull final BrokerDirectoryMedia brokerDirectoryMedia) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory+json";
        Class<BrokerDirectoryMedia> responseObjectClass = BrokerDirectoryMedia.class;
        final Supplier<CompletableFuture<BrokerDirectoryMedia>> httpCallSupplier = () -> createNewDirectoryHttpRequest(
                this.tenantId, "application/vnd.vmware.vidm.usergroup.broker.directory+json",
                acceptTypeMedia, brokerDirectoryMedia).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request createNewDirectoryHttpRequest(String tenantId, String contentType, String acceptType,
        @Nonnull final Object brokerDirectoryMedia) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/broker/directories")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(brokerDirectoryMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * Sends and accepts the same JIT user media type. The endpoint name says create or update, and
     * the method is POST either way.
     */
    public CompletableFuture<JitUserInfoMedia> createOrUpdateJitUser(
         final JitUserInfoMedia jitUserInfoMedia) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.jit.user.media+json";
        Class<JitUserInfoMedia> responseObjectClass = JitUserInfoMedia.class;
        final Supplier<CompletableFuture<JitUserInfoMedia>> httpCallSupplier = () -> createOrUpdateJitUserHttpRequest(
                this.tenantId, "application/vnd.vmware.vidm.usergroup.jit.user.media+json",
                acceptTypeMedia, jitUserInfoMedia).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request createOrUpdateJitUserHttpRequest(String tenantId, String contentType, String acceptType,
        final Object jitUserInfoMedia) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/jit/users")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(jitUserInfoMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

}
