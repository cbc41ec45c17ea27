/*
 * Wraps the endpoints of the user and group service in pairs of methods. A public method returns a
 * CompletableFuture of the typed result, and a protected *HttpRequest builder turns a path
 * template, query parameters, headers, an optional body and an HTTP method into a Request. The
 * public method wraps the builder call, execute() and deserialize in a Supplier and calls it at
 * once, except in getDirectories, which first asks the EECacheClient and calls the Supplier only
 * on a miss. Every request shares the instance's base URI, HttpClient, AuthProvider and tenant id,
 * which goes in the x-tenant-id header. The copy methods such as forUri and forTenant return a new
 * instance rather than changing this one.
 */
package com.vmware.vidm.usergroup;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.accesscontrol.TaskIdMedia;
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
import com.vmware.vidm.eecache.KeyBuilder;
import com.vmware.vidm.usergroup.broker.BrokerDirectoryList;
import com.vmware.vidm.usergroup.broker.BrokerDirectoryMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningRequestMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningResponseMedia;
import com.vmware.vidm.usergroup.broker.BrokerSyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.broker.LdapDirectorySyncScheduleMedia;
import com.vmware.vidm.usergroup.broker.connector.ActiveDirectoryCredentialsMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryAuthenticationResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigPatchMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryDomainsResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectorySyncProfileMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionList;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncRunStatusMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupSyncInfoMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupsMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUserQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.migration.CreateMigrationReportMedia;
import com.vmware.vidm.usergroup.migration.MigrationPrepareAuthNSwitchResponseMedia;
import com.vmware.vidm.usergroup.migration.MigrationStateMedia;
import com.vmware.vidm.usergroup.migration.config.MigrationReportConfigMapMedia;
import com.vmware.vidm.usergroup.migration.reporting.MigrationReportingStateListMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalListMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningStateListMedia;
import com.vmware.vidm.usergroup.scim2.GroupListResponse;
import com.vmware.vidm.usergroup.scim2.UserListResponse;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncRequestMedia;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncResponseMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public method builds a fresh Request on every call. The builders read only the
 * constructor-set fields and retryEnabled, and none of the methods shown changes any of them after
 * construction, so one configured instance can issue any number of requests.
 */
@Gateway(service = "usergroup", version = Version.V3_0)
public class UserGroupOperations {

    /**
     * Written to only when the cache lookup in getDirectories fails. That failure is logged at
     * warn level with the key, and the call then continues as if the cache had missed.
     */
    private static final Logger log = LoggerFactory.getLogger(UserGroupOperations.class);

    /**
     * Every constructor overload except the full seven-argument one passes this for retryEnabled,
     * so clients built through those overloads start with retry off. withRetryEnabled returns a
     * copy with the flag set.
     */
    private static final boolean NO_RETRY = false;

    /**
     * Base address of the service. Every builder starts from client.target(uri) and appends its
     * own path under /usergroup, so changing it through forUri moves every endpoint at once.
     */
    protected final URI uri;
    /**
     * Tenant that the public methods pass to their builders for the x-tenant-id header. It is null
     * when the client is built through an overload without a tenant, and getTenantId then returns
     * an empty Optional.
     */
    protected final String tenantId;
    /**
     * Attached to each Request through withAuthProvider. It is null when the client is built
     * without one or after disableAuth, and the builders pass it on either way.
     */
    protected final AuthProvider authProvider;
    /**
     * Transport that creates every Request through target(uri). using() returns a copy with
     * another HttpClient and keeps the rest of the configuration.
     */
    protected final HttpClient client;
    /**
     * Read only by getDirectories and its builder. When it is non-null, that call tries the cache
     * before the service, and the builder's cache-enabled header carries true instead of false.
     */
    protected final EECacheClient cacheClient;
    /**
     * Used only as the first argument to the cache-metrics helper in getDirectories. The shorter
     * constructors leave it null, and the full constructors or withMetricsPublisher supply one.
     */
    protected final MetricsPublisher metricsPublisher;

    /**
     * When this is true, GET builders call enableRetry(). POST, PUT, PATCH and DELETE builders
     * never do, whatever this holds. It is not final, but in the code shown it is assigned only in
     * the constructor.
     */
    protected boolean retryEnabled = false;

    /**
     * Smallest form: no auth provider, cache client, tenant or metrics publisher, and retry off.
     * Requests still carry the x-tenant-id header, with a null tenant.
     */
    public UserGroupOperations(@Nonnull final URI uri, @Nonnull final HttpClient client) {
        // Passes the nulls in the order the full constructor expects: authProvider, cacheClient,
        // tenantId, metricsPublisher, then the retry flag.
        this(uri,
             client,
             null,
             null,
             null,
             null,
             NO_RETRY);
    }

    /**
     * Another three-argument overload takes a String tenant. A call whose third argument is a bare
     * null matches both overloads and is rejected by the compiler as ambiguous, so cast the null
     * to AuthProvider or String to pick one.
     */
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

    /**
     * Adds a cache client, so getDirectories can answer from the cache. Tenant and metrics stay
     * null.
     */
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
     * Tenant-only form. Passing a bare null here hits the same ambiguity with the AuthProvider
     * overload described above.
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

    /**
     * Auth provider and tenant without cache or metrics. The argument order differs from the
     * six-argument form, which puts the cache client between them.
     */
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

    /**
     * The cacheClient parameter comes before tenantId here, as in the full constructor. Swapping
     * them does not compile, because the types differ.
     */
    public UserGroupOperations(@Nonnull final URI uri,
                               @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider,
                               @Nullable EECacheClient cacheClient,
                               @Nullable final String tenantId,
                               @Nullable final MetricsPublisher metricsPublisher) {
        // Delegates with retry off. Only the seven-argument constructor can set retry at
        // construction time.
        this(uri,
             client,
             authProvider,
             cacheClient,
             tenantId,
             metricsPublisher,
             NO_RETRY);
    }

    /**
     * The only constructor that assigns fields. Every other constructor and every copy method goes
     * through it, so a new field has to be added here and also passed along in each of forUri,
     * using, disableAuth, forTenant, withAuthProvider, withMetricsPublisher, withRetryEnabled and
     * disableEECache, or those copies would drop it.
     */
    public UserGroupOperations(@Nonnull final URI uri,
                               @Nonnull final HttpClient client,
                               @Nullable final AuthProvider authProvider,
                               @Nullable EECacheClient cacheClient,
                               @Nullable final String tenantId,
                               @Nullable final MetricsPublisher metricsPublisher,
                               @Nullable final boolean retryEnabled) {
        // Stores references as given. Nothing is checked for null here, despite the @Nonnull
        // markers on uri and client.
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
        // Copies every other setting onto a new instance that targets the given base URI,
        // including the retry flag and cache client. The receiver keeps its old URI, so the caller
        // must use the returned object.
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
        // Same copy pattern with another transport. URI, auth, cache, tenant, metrics and retry
        // settings all carry over unchanged.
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
        // Passes null as the auth provider, so every builder on the copy calls
        // withAuthProvider(null). The original instance keeps its provider.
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
        // The tenant given here is what each public method of the copy places in the x-tenant-id
        // header. It does not change path or query values, such as the tenant argument of
        // deleteTenant.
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
        // Replaces only the auth provider. disableAuth is the counterpart that sets it to null.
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
     * Returns a copy whose GET builders call enableRetry() when the argument is true. Builders for
     * other methods ignore the flag.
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
        // The copy has no cache client. getDirectories on it always calls the service, and its
        // cache-enabled header is sent as false.
        return new UserGroupOperations(this.uri,
                                       this.client,
                                       this.authProvider,
                                       null,
                                       this.tenantId,
                                       this.metricsPublisher,
                                       retryEnabled);
    }

    public Optional<String> getTenantId() {
        // Optional.ofNullable turns a missing tenant into Optional.empty() instead of null.
        return Optional.ofNullable(tenantId);
    }

    public CompletableFuture<LdapDirectoryAuthenticationResponseMedia> authenticateAgainstAdWithCredentials(@Nonnull final UUID uuid,
        final ActiveDirectoryCredentialsMedia credentialsMedia) {
        // The response media type differs from the credentials content type given in the Supplier
        // below. The service answers in a separate authentication-response format.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldap.directory.authentication.response+json";
        Class<LdapDirectoryAuthenticationResponseMedia> responseObjectClass = LdapDirectoryAuthenticationResponseMedia.class;
        // The Supplier only wraps the build, send and convert chain. It is invoked on the very
        // next line, so the request goes out when this method runs, not when the caller later
        // reads the future.
        final Supplier<CompletableFuture<LdapDirectoryAuthenticationResponseMedia>> httpCallSupplier = () -> authenticateAgainstAdWithCredentialsHttpRequest(
                this.tenantId,
                "application/vnd.vmware.vidm.usergroup.active.directory.credentials+json",
                acceptTypeMedia, uuid, credentialsMedia).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Builds the POST. CodegenOperationsSupport.asString fills the {uuid} template, the caller
     * supplies the content and accept types, and context forwarding is on, as in every builder of
     * this class.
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
     * DELETE for one target system's report. No Accept header is sent, and the body is handed to
     * deserialize as a plain Response rather than a media class.
     */
    public CompletableFuture<Response> cancelReportGeneration(@Nonnull final String targetSystemName) {
        Class<Response> responseObjectClass = Response.class;
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> cancelReportGenerationHttpRequest(
                this.tenantId, targetSystemName).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Same path that getReportingStatesHttpRequest reads with GET; the HTTP method alone selects
     * cancel or read. targetSystemName fills the template through asString.
     */
    protected Request cancelReportGenerationHttpRequest(String tenantId, @Nonnull final String targetSystemName) {
        Request request = this.client.target(this.uri)
            .path("/usergroup/migration/reports/{targetSystemName}")
            .resolveTemplate("targetSystemName", CodegenOperationsSupport.asString(targetSystemName))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.DELETE)
            .withContextForwardingEnabled(true);
        // "DELETE" never equals the name of GET, so retry stays off.
        if (HttpMethod.GET.name().equals("DELETE") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * Deletes the migration configuration of the tenant in the path, which
     * setTenantMigrationConfiguration writes with PUT on the same path. That tenant comes from the
     * argument and can differ from the instance tenant sent in x-tenant-id.
     */
    public CompletableFuture<Response> clearTenantMigrationConfiguration(@Nonnull final String tenant) {
        Class<Response> responseObjectClass = Response.class;
        final Supplier<CompletableFuture<Response>> httpCallSupplier = () -> clearTenantMigrationConfigurationHttpRequest(
                this.tenantId, tenant).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request clearTenantMigrationConfigurationHttpRequest(String tenantId, @Nonnull final String tenant) {
        // No Accept header and no body, only the tenant template and the standard headers.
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
     * Asks the connect path of the configuration identified by uuid for a text/plain answer, which
     * is handed to deserialize as Boolean.
     */
    public CompletableFuture<Boolean> connectToActiveDirectory(@Nonnull final UUID uuid) {
        String acceptTypeMedia = "text/plain";
        Class<Boolean> responseObjectClass = Boolean.class;
        final Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> connectToActiveDirectoryHttpRequest(
                this.tenantId, acceptTypeMedia, uuid).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    protected Request connectToActiveDirectoryHttpRequest(String tenantId, String acceptType, @Nonnull final UUID uuid) {
        // Plain GET with only a path template. It is the first builder in the file for which the
        // retry check below can pass.
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/configurations/{uuid}/connect")
            .resolveTemplate("uuid", CodegenOperationsSupport.asString(uuid))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
        // The literal is "GET", so the condition reduces to retryEnabled and this request is
        // retried when the flag is set.
        if (HttpMethod.GET.name().equals("GET") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * Creates a directory from DirectoryMedia. The content and accept types are the same directory
     * media type, so the reply is read into the same class as the input.
     */
    public CompletableFuture<DirectoryMedia> createDirectory(@Nonnull final DirectoryMedia directoryMedia) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory+json";
        Class<DirectoryMedia> responseObjectClass = DirectoryMedia.class;
        final Supplier<CompletableFuture<DirectoryMedia>> httpCallSupplier = () -> createDirectoryHttpRequest(
                this.tenantId, "application/vnd.vmware.vidm.usergroup.directory+json", acceptTypeMedia,
                directoryMedia).execute().thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * No template or query. The directory comes entirely from the body, and the POST goes to
     * /usergroup/directories, the collection that getDirectories reads.
     */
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
        // POST, so no retry.
        if (HttpMethod.GET.name().equals("POST") && this.retryEnabled ) request = request.enableRetry();
        return request;
    }

    /**
     * SCIM group creation. Both directions use application/scim+json, and the reply is read as
     * GroupResource.
     */
    public CompletableFuture<GroupResource> createGroup(@Nonnull final GroupResource groupResource) {
        String acceptTypeMedia = "application/scim+json";
        Class<GroupResource> responseObjectClass = GroupResource.class;
        final Supplier<CompletableFuture<GroupResource>> httpCallSupplier = () -> createGroupHttpRequest(
                this.tenantId, "application/scim+json", acceptTypeMedia, groupResource).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Posts to the SCIM Groups collection. searchGroupsHttpRequest sends a GET to the same path
     * with filter and paging parameters, and deleteGroup, getGroup, patchGroup and putGroup add
     * /{id}.
     */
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
     * Same argument, media types and result type as createGroup. Only the path differs.
     */
    public CompletableFuture<GroupResource> createGroupWithUuid(@Nonnull final GroupResource groupResource) {
        String acceptTypeMedia = "application/scim+json";
        Class<GroupResource> responseObjectClass = GroupResource.class;
        final Supplier<CompletableFuture<GroupResource>> httpCallSupplier = () -> createGroupWithUuidHttpRequest(
                this.tenantId, "application/scim+json", acceptTypeMedia, groupResource).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Posts under /usergroup/migration/data/groups instead of the SCIM collection.
     * createUserWithUuidHttpRequest uses the matching users path.
     */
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

    /**
     * Sends LdapDirectoryConfigMedia under the LDAP configuration media type but asks for a
     * separate response media type, read as LdapDirectoryConfigResponseMedia rather than the input
     * class.
     */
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
        // Posts to /usergroup/ldap/configurations, the collection that getAllLdapDirectoryConfigs
        // reads with GET.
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
     * POST without a body. The target system name in the path is the only input, and the reply is
     * a MigrationStateMedia.
     */
    public CompletableFuture<MigrationStateMedia> createMigrationState(@Nonnull final String targetSystemName) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.state+json";
        Class<MigrationStateMedia> responseObjectClass = MigrationStateMedia.class;
        final Supplier<CompletableFuture<MigrationStateMedia>> httpCallSupplier = () -> createMigrationStateHttpRequest(
                this.tenantId, acceptTypeMedia, targetSystemName).execute()
                .thenApply(response -> response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * The path is shared with getMigrationState (GET) and transitionMigrationState (PUT), so the
     * method alone decides between create, read and transition.
     */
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

    /**
     * Creates a broker directory. Body and reply use one media type and one class.
     */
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
        // Posts to /usergroup/broker/directories. getAllDirectories reads this collection, and
        // getDirectoryById, patchDirectoryById and deleteDirectoryById address single entries
        // below it.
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

    /**
     * One POST for both creating and updating. This client makes no existence check before
     * sending.
     */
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

    /**
     * Create a provisioning configuration.
     *
     * @param provisioningConfigMedia (required)
     * @request.body.contentType application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json
     * @return CompletableFuture of ProvisioningConfigInternalMedia
     */
    public CompletableFuture<ProvisioningConfigInternalMedia> createProvisioningConfig(@Nonnull final ProvisioningConfigInternalMedia provisioningConfigMedia) {
        // Body and reply use the same internal provisioning config media type, so the returned
        // object has the input's class.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json";
        Class<ProvisioningConfigInternalMedia> responseObjectClass = ProvisioningConfigInternalMedia.class;

        // returnObject starts as null but is overwritten by the future from the chain on the next
        // statement, so the Supplier never returns that null.
        Supplier<CompletableFuture<ProvisioningConfigInternalMedia>> httpCallSupplier = () -> {
            CompletableFuture<ProvisioningConfigInternalMedia> returnObject = null;
            returnObject = createProvisioningConfigHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json", acceptTypeMedia, provisioningConfigMedia)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    /**
     * Posts to /usergroup/provisioning/config. getProvisioningConfigs reads the same path, and the
     * per-id get, update and delete operations append /{id}.
     */
    protected Request createProvisioningConfigHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object provisioningConfigMedia) {
        Request request = client
                .target(uri)
                .path("/usergroup/provisioning/config")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(provisioningConfigMedia)
                .withContextForwardingEnabled(true);

        // POST, so this block is skipped even when retryEnabled is true.
        if (HttpMethod.GET.name().equals("POST") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Create a directory of type <code>RESTRICTED</code>
     *
     * @param restrictedDirectoryMedia (required)
     * @request.body.contentType application/vnd.vmware.vidm.usergroup.directory.restricted+json
     * @return CompletableFuture of RestrictedDirectoryMedia
     */
    public CompletableFuture<RestrictedDirectoryMedia> createRestrictedDirectory(@Nonnull final RestrictedDirectoryMedia restrictedDirectoryMedia) {
        // Posts a RestrictedDirectoryMedia and reads back the same class under the restricted
        // directory media type.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory.restricted+json";
        Class<RestrictedDirectoryMedia> responseObjectClass = RestrictedDirectoryMedia.class;

        Supplier<CompletableFuture<RestrictedDirectoryMedia>> httpCallSupplier = () -> {
            CompletableFuture<RestrictedDirectoryMedia> returnObject = null;
            returnObject = createRestrictedDirectoryHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.directory.restricted+json", acceptTypeMedia, restrictedDirectoryMedia)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request createRestrictedDirectoryHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object restrictedDirectoryMedia) {
        // The path is /usergroup/internal/directories, not the /usergroup/directories collection
        // that createDirectory uses.
        Request request = client
                .target(uri)
                .path("/usergroup/internal/directories")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(restrictedDirectoryMedia)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("POST") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Create a SyncClientConfiguration.
     *
     * @param syncClientConfigurationMedia (required)
     * @request.body.contentType application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json
     * @return CompletableFuture of SyncClientConfigurationMedia
     */
    public CompletableFuture<SyncClientConfigurationMedia> createSyncClientConfiguration(@Nonnull final SyncClientConfigurationMedia syncClientConfigurationMedia) {
        // Creates a sync client configuration. The get, update and delete operations below address
        // it by clientId.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json";
        Class<SyncClientConfigurationMedia> responseObjectClass = SyncClientConfigurationMedia.class;

        Supplier<CompletableFuture<SyncClientConfigurationMedia>> httpCallSupplier = () -> {
            CompletableFuture<SyncClientConfigurationMedia> returnObject = null;
            returnObject = createSyncClientConfigurationHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json", acceptTypeMedia, syncClientConfigurationMedia)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request createSyncClientConfigurationHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object syncClientConfigurationMedia) {
        // Posts to /usergroup/syncclientconfigurations. The per-client operations append
        // /{clientId}, and getSyncClientConfigurations reads this path with GET.
        Request request = client
                .target(uri)
                .path("/usergroup/syncclientconfigurations")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(syncClientConfigurationMedia)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("POST") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * @param userResource (required)
     * @request.body.contentType application/scim+json
     * @return CompletableFuture of UserResource
     */
    public CompletableFuture<UserResource> createUser(@Nonnull final UserResource userResource) {
        // SCIM user creation with application/scim+json in both directions, read back as
        // UserResource.
        String acceptTypeMedia = "application/scim+json";
        Class<UserResource> responseObjectClass = UserResource.class;

        Supplier<CompletableFuture<UserResource>> httpCallSupplier = () -> {
            CompletableFuture<UserResource> returnObject = null;
            returnObject = createUserHttpRequest(tenantId, "application/scim+json", acceptTypeMedia, userResource)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request createUserHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object userResource) {
        // /usergroup/scim/v2/Users is also the GET target of getUserSearch and the base of the
        // per-id user operations.
        Request request = client
                .target(uri)
                .path("/usergroup/scim/v2/Users")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(userResource)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("POST") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * @param userResource (required)
     * @request.body.contentType application/scim+json
     * @return CompletableFuture of UserResource
     */
    public CompletableFuture<UserResource> createUserWithUuid(@Nonnull final UserResource userResource) {
        // Same argument, media types and result as createUser. Only the path differs.
        String acceptTypeMedia = "application/scim+json";
        Class<UserResource> responseObjectClass = UserResource.class;

        Supplier<CompletableFuture<UserResource>> httpCallSupplier = () -> {
            CompletableFuture<UserResource> returnObject = null;
            returnObject = createUserWithUuidHttpRequest(tenantId, "application/scim+json", acceptTypeMedia, userResource)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request createUserWithUuidHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object userResource) {
        // Posts under /usergroup/migration/data/users, the user twin of the groups path in
        // createGroupWithUuidHttpRequest.
        Request request = client
                .target(uri)
                .path("/usergroup/migration/data/users")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(userResource)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("POST") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * @param id (required)
     * @return CompletableFuture of Response
     */
    public CompletableFuture<Response> deleteDirectory(@Nonnull final UUID id) {
        // No Accept header is sent, and the body is handed to deserialize as Response, so the
        // caller gets the raw response object rather than a media class.
        Class<Response> responseObjectClass = Response.class;

        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            CompletableFuture<Response> returnObject = null;
            returnObject = deleteDirectoryHttpRequest(tenantId, id)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request deleteDirectoryHttpRequest(String tenantId, @Nonnull final UUID id) {
        // DELETE on /usergroup/directories/{id}. deleteDirectoryByIdHttpRequest targets the broker
        // path instead and expects a task id back.
        Request request = client
                .target(uri)
                .path("/usergroup/directories/{id}")
                .resolveTemplate("id", CodegenOperationsSupport.asString(id))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("DELETE") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Delete a directory by id.
     *
     * @param id directory id (required)
     * @return CompletableFuture of TaskIdMedia
     */
    public CompletableFuture<TaskIdMedia> deleteDirectoryById(@Nonnull final UUID id) {
        // Unlike deleteDirectory, the reply is read as TaskIdMedia under the async task id media
        // type.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.asynctaskid+json";
        Class<TaskIdMedia> responseObjectClass = TaskIdMedia.class;

        Supplier<CompletableFuture<TaskIdMedia>> httpCallSupplier = () -> {
            CompletableFuture<TaskIdMedia> returnObject = null;
            returnObject = deleteDirectoryByIdHttpRequest(tenantId, acceptTypeMedia, id)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request deleteDirectoryByIdHttpRequest(String tenantId, String acceptType, @Nonnull final UUID id) {
        // Sets an Accept header, unlike deleteDirectoryHttpRequest, because a typed task id is
        // expected. The path is the broker directory entry.
        Request request = client
                .target(uri)
                .path("/usergroup/broker/directories/{id}")
                .resolveTemplate("id", CodegenOperationsSupport.asString(id))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("DELETE") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * @param directoryConfigId (required)
     * @return CompletableFuture of Response
     */
    public CompletableFuture<Response> deleteDirectoryConfig(@Nonnull final UUID directoryConfigId) {
        // Deletes an LDAP configuration. getDirectoryConfig reads the same path,
        // updateDirectoryConfig replaces it and patchDirectoryConfig patches it.
        Class<Response> responseObjectClass = Response.class;

        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            CompletableFuture<Response> returnObject = null;
            returnObject = deleteDirectoryConfigHttpRequest(tenantId, directoryConfigId)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request deleteDirectoryConfigHttpRequest(String tenantId, @Nonnull final UUID directoryConfigId) {
        // directoryConfigId is rendered into the template through asString. No Accept header and
        // no body.
        Request request = client
                .target(uri)
                .path("/usergroup/ldap/configurations/{directoryConfigId}")
                .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("DELETE") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * @param id (required)
     * @return CompletableFuture of Response
     */
    public CompletableFuture<Response> deleteGroup(@Nonnull final UUID id) {
        // Deletes a SCIM group by id. No Accept header, and the result is a plain Response.
        Class<Response> responseObjectClass = Response.class;

        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            CompletableFuture<Response> returnObject = null;
            returnObject = deleteGroupHttpRequest(tenantId, id)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request deleteGroupHttpRequest(String tenantId, @Nonnull final UUID id) {
        // Same path as getGroup, patchGroup and putGroup; only the HTTP method differs.
        Request request = client
                .target(uri)
                .path("/usergroup/scim/v2/Groups/{id}")
                .resolveTemplate("id", CodegenOperationsSupport.asString(id))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("DELETE") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Delete provisioning configurations.
     *
     * @param id provisioning config id (required)
     * @return CompletableFuture of Response
     */
    public CompletableFuture<Response> deleteProvisioningConfig(@Nonnull final UUID id) {
        // Deletes a provisioning config by id and returns the plain Response.
        Class<Response> responseObjectClass = Response.class;

        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            CompletableFuture<Response> returnObject = null;
            returnObject = deleteProvisioningConfigHttpRequest(tenantId, id)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request deleteProvisioningConfigHttpRequest(String tenantId, @Nonnull final UUID id) {
        // DELETE on the same per-id path that getProvisioningConfig reads and
        // updateProvisioningConfig replaces.
        Request request = client
                .target(uri)
                .path("/usergroup/provisioning/config/{id}")
                .resolveTemplate("id", CodegenOperationsSupport.asString(id))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("DELETE") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Deletes an existing SyncClientConfiguration.
     *
     * @param clientId (required)
     * @return CompletableFuture of Response
     */
    public CompletableFuture<Response> deleteSyncClientConfiguration(@Nonnull final String clientId) {
        // Deletes the sync client configuration whose clientId is given as a String, not a UUID.
        Class<Response> responseObjectClass = Response.class;

        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            CompletableFuture<Response> returnObject = null;
            returnObject = deleteSyncClientConfigurationHttpRequest(tenantId, clientId)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request deleteSyncClientConfigurationHttpRequest(String tenantId, @Nonnull final String clientId) {
        // asString fills the {clientId} template. No body or Accept header.
        Request request = client
                .target(uri)
                .path("/usergroup/syncclientconfigurations/{clientId}")
                .resolveTemplate("clientId", CodegenOperationsSupport.asString(clientId))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("DELETE") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Delete Tenant lifecycle.
     *
     * @param tenant Tenant id (required)
     * @return CompletableFuture of TaskIdMedia
     */
    public CompletableFuture<TaskIdMedia> deleteTenant(@Nonnull final String tenant) {
        // Tenant deletion. The reply is a TaskIdMedia, read under the async task id media type.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.asynctaskid+json";
        Class<TaskIdMedia> responseObjectClass = TaskIdMedia.class;

        Supplier<CompletableFuture<TaskIdMedia>> httpCallSupplier = () -> {
            CompletableFuture<TaskIdMedia> returnObject = null;
            returnObject = deleteTenantHttpRequest(tenantId, acceptTypeMedia, tenant)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request deleteTenantHttpRequest(String tenantId, String acceptType, @Nonnull final String tenant) {
        // The tenant to delete is in the path, while x-tenant-id still carries the instance
        // tenant, so the two values can differ.
        Request request = client
                .target(uri)
                .path("/usergroup/tenantlifecycle/{tenant}")
                .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("DELETE") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * @param id (required)
     * @return CompletableFuture of Response
     */
    public CompletableFuture<Response> deleteUser(@Nonnull final UUID id) {
        // Deletes a SCIM user by id and returns the plain Response.
        Class<Response> responseObjectClass = Response.class;

        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> {
            CompletableFuture<Response> returnObject = null;
            returnObject = deleteUserHttpRequest(tenantId, id)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request deleteUserHttpRequest(String tenantId, @Nonnull final UUID id) {
        // Same path as getUser, patchUser and putUser; only the method differs.
        Request request = client
                .target(uri)
                .path("/usergroup/scim/v2/Users/{id}")
                .resolveTemplate("id", CodegenOperationsSupport.asString(id))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.DELETE)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("DELETE") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Export the migration error report of a target system, filtered by entity type.
     *
     * @param targetSystemName Name of the target system. (required)
     * @param entityType Entity type of the error records. (required)
     * @return CompletableFuture of String
     */
    public CompletableFuture<String> exportMigrationReport(@Nonnull final String targetSystemName, @Nonnull final String entityType) {
        // Requests application/octet-stream and hands the body to deserialize as a String.
        String acceptTypeMedia = "application/octet-stream";
        Class<String> responseObjectClass = String.class;

        Supplier<CompletableFuture<String>> httpCallSupplier = () -> {
            CompletableFuture<String> returnObject = null;
            returnObject = exportMigrationReportHttpRequest(tenantId, acceptTypeMedia, targetSystemName, entityType)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request exportMigrationReportHttpRequest(String tenantId, String acceptType, @Nonnull final String targetSystemName, @Nonnull final String entityType) {
        // targetSystemName fills the path, and entityType becomes the entityType query parameter
        // through asStrings.
        Request request = client
                .target(uri)
                .path("/usergroup/migration/reports/{targetSystemName}/export")
                .resolveTemplate("targetSystemName", CodegenOperationsSupport.asString(targetSystemName))
                .queryParam("entityType", CodegenOperationsSupport.asStrings(entityType, ""))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.GET)
                .withContextForwardingEnabled(true);

        // GET, so retry follows retryEnabled.
        if (HttpMethod.GET.name().equals("GET") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * @param tenantIdsMedia (required)
     * @request.body.contentType application/vnd.vmware.vidm.usergroup.tenantids+json
     * @return CompletableFuture of TenantDomainsListMedia
     */
    public CompletableFuture<TenantDomainsListMedia> findTenantDomains(final TenantIdsMedia tenantIdsMedia) {
        // tenantIdsMedia has no @Nonnull. It is posted as the body and the reply is read as
        // TenantDomainsListMedia.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.tenantdomains.list+json";
        Class<TenantDomainsListMedia> responseObjectClass = TenantDomainsListMedia.class;

        Supplier<CompletableFuture<TenantDomainsListMedia>> httpCallSupplier = () -> {
            CompletableFuture<TenantDomainsListMedia> returnObject = null;
            returnObject = findTenantDomainsHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.tenantids+json", acceptTypeMedia, tenantIdsMedia)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request findTenantDomainsHttpRequest(String tenantId, String contentType, String acceptType, final Object tenantIdsMedia) {
        // Posts to the internal fetchdomains path. Because it is a POST it is never retried, even
        // though it only requests data.
        Request request = client
                .target(uri)
                .path("/usergroup/internal/fetchdomains")
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(tenantIdsMedia)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("POST") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Return the SyncClient configuration for the Broker Directory with the given id
     *
     * @param id (required)
     * @param action (required)
     * @request.body.contentType application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json
     * @return CompletableFuture of BrokerSyncClientConfigurationMedia
     */
    public CompletableFuture<BrokerSyncClientConfigurationMedia> generateCredentialsForSyncClient(@Nonnull final UUID id, @Nonnull final String action, final BrokerSyncClientConfigurationMedia brokerSyncClientConfigurationMedia) {
        // Sends the action both as a query parameter and alongside a body, and reads back
        // BrokerSyncClientConfigurationMedia. The body argument is not marked @Nonnull.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";
        Class<BrokerSyncClientConfigurationMedia> responseObjectClass = BrokerSyncClientConfigurationMedia.class;

        Supplier<CompletableFuture<BrokerSyncClientConfigurationMedia>> httpCallSupplier = () -> {
            CompletableFuture<BrokerSyncClientConfigurationMedia> returnObject = null;
            returnObject = generateCredentialsForSyncClientHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json", acceptTypeMedia, id, action, brokerSyncClientConfigurationMedia)
                    .execute()
                    .thenApply(response -> response.deserialize(responseObjectClass));
            return returnObject;
        };
        return httpCallSupplier.get();
    }

    protected Request generateCredentialsForSyncClientHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final UUID id, @Nonnull final String action, final Object brokerSyncClientConfigurationMedia) {
        // POST to /broker/directories/{id}/sync-client, the same path that
        // getDirectorySyncClientByIdHttpRequest reads with GET.
        Request request = client
                .target(uri)
                .path("/usergroup/broker/directories/{id}/sync-client")
                .resolveTemplate("id", CodegenOperationsSupport.asString(id))
                .queryParam("action", CodegenOperationsSupport.asStrings(action, ""))
                .request()
                .withHeader("x-tenant-id", tenantId)
                .withAccept(acceptType)
                .withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(brokerSyncClientConfigurationMedia)
                .withContextForwardingEnabled(true);

        if (HttpMethod.GET.name().equals("POST") && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
    * Creates a migration report
    *
    * @param migrationReportMedia Migration report data to create the report
    * @return Response
    */
    public CompletableFuture<Response> generateMigrationReport(final CreateMigrationReportMedia migrationReportMedia) {
        // Only a content type is set, not an Accept header, and the reply is handed to deserialize
        // as Response.
        Class<Response> responseObjectClass = Response.class;

        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> generateMigrationReportHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.migration.create.report+json", migrationReportMedia).execute()
        .thenApply(response -> response.<Response>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request generateMigrationReportHttpRequest(String tenantId, String contentType, final Object migrationReportMedia) {
        // Posts to /usergroup/migration/reports, the parent of the per-target report paths used by
        // cancel, read and export.
        Request request = client.target(uri)
            .path("/usergroup/migration/reports")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(migrationReportMedia)
            .withContextForwardingEnabled(true);

        // Same retry check with the operands swapped. It is still false for POST.
        if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets all broker directories
     * 
     * @param excludeInternalDomain  (optional)
     * @return BrokerDirectoryList
     */
    public CompletableFuture<BrokerDirectoryList> getAllDirectories(final Boolean excludeInternalDomain) {
        // excludeInternalDomain is an optional Boolean and is passed straight to the query-string
        // helper.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory.list+json";

        Class<BrokerDirectoryList> responseObjectClass = BrokerDirectoryList.class;

        Supplier<CompletableFuture<BrokerDirectoryList>> httpCallSupplier = () -> getAllDirectoriesHttpRequest(tenantId, acceptTypeMedia, excludeInternalDomain).execute()
        .thenApply(response -> response.<BrokerDirectoryList>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAllDirectoriesHttpRequest(String tenantId, String acceptType, final Boolean excludeInternalDomain) {
        // GET on the broker directory collection with one optional query parameter.
        Request request = client.target(uri)
            .path("/usergroup/broker/directories")
            .queryParam("excludeInternalDomain", CodegenOperationsSupport.asStrings(excludeInternalDomain, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        // True for GET, so retryEnabled alone decides.
        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
    * Gets Group Sync info for Directory Configuration
    *
    * @param directoryConfigId Id of Directory configuration for which to get Group Sync Info (required)
    * @return LdapGroupSyncInfoMedia
    */
    public CompletableFuture<LdapGroupSyncInfoMedia> getAllGroupSyncInfo(@Nonnull final UUID directoryConfigId) {
        // Reads the group sync info for one LDAP configuration. updateGroupSyncInfo writes the
        // same path with PUT.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory.sync.profile.groups+json";

        Class<LdapGroupSyncInfoMedia> responseObjectClass = LdapGroupSyncInfoMedia.class;

        Supplier<CompletableFuture<LdapGroupSyncInfoMedia>> httpCallSupplier = () -> getAllGroupSyncInfoHttpRequest(tenantId, acceptTypeMedia, directoryConfigId).execute()
        .thenApply(response -> response.<LdapGroupSyncInfoMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAllGroupSyncInfoHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryConfigId) {
        // Only the directoryConfigId template and the standard headers. No query or body.
        Request request = client.target(uri)
            .path("/usergroup/ldap/sync/{directoryConfigId}/profile/groupinfo")
            .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets all LDAP directory configurations; the accept type is chosen from returnTypeClass
     */
    public <T> CompletableFuture<T> getAllLdapDirectoryConfigs(Class<T> returnTypeClass, final Boolean excludeInternalDomain) {
        // The accept type is resolved before the Supplier exists. An unsupported class therefore
        // throws IllegalArgumentException directly from this call, before any request is sent,
        // instead of failing the returned future.
        String acceptTypeMedia = getAllLdapDirectoryConfigsAcceptType(returnTypeClass);

        Class<T> responseObjectClass = returnTypeClass;

        // The caller's class is also the class that deserialize produces, so the two kept in step
        // by getAllLdapDirectoryConfigsAcceptType decide what comes back.
        Supplier<CompletableFuture<T>> httpCallSupplier = () -> getAllLdapDirectoryConfigsHttpRequest(tenantId, acceptTypeMedia, excludeInternalDomain).execute()
        .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Matches by fully qualified name string, not by class identity. Passing
     * LdapDirectoryConfigList.class selects the plain list media type,
     * LdapDirectoryConfigExtendedList.class the extended one, and any other class, including a
     * subclass of either, reaches the throw because getName returns the subclass name.
     */
    protected static String getAllLdapDirectoryConfigsAcceptType(Class<?> returnTypeClass) {
        if (returnTypeClass.getName().equals("com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedList")) {
            return "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list.extended+json";
        }
        if (returnTypeClass.getName().equals("com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigList")) {
            return "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list+json";
        }
        // The message does not include the rejected class name, so callers that log it should add
        // the class themselves.
        throw new IllegalArgumentException("Return type class name is not supported for this request");
    }

    protected Request getAllLdapDirectoryConfigsHttpRequest(String tenantId, String acceptType, final Boolean excludeInternalDomain) {
        // Same collection path that createLdapDirectoryConfigHttpRequest posts to, read here with
        // GET and an optional excludeInternalDomain filter.
        Request request = client.target(uri)
            .path("/usergroup/ldap/configurations")
            .queryParam("excludeInternalDomain", CodegenOperationsSupport.asStrings(excludeInternalDomain, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Checks the service health
     * 
     * @return Boolean
     */
    public CompletableFuture<Boolean> getAllOk() {
        // Health check answered as text/plain and handed to deserialize as Boolean.
        String acceptTypeMedia = "text/plain";

        Class<Boolean> responseObjectClass = Boolean.class;

        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> getAllOkHttpRequest(tenantId, acceptTypeMedia).execute()
        .thenApply(response -> response.<Boolean>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAllOkHttpRequest(String tenantId, String acceptType) {
        // Even the health path carries x-tenant-id and the auth provider, like every other
        // builder.
        Request request = client.target(uri)
            .path("/usergroup/health")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets all sync executions for an LDAP directory
     *
     * @param directoryConfigId id of directory to get executions for (required)
     * @param start Index of execution in total executions set to start from. (required)
     * @param size Size of executions set. (required)
     * @return SyncExecutionList
     */
    public CompletableFuture<SyncExecutionList> getAllSyncExecutions(@Nonnull final UUID directoryConfigId, @Nonnull final Integer start, @Nonnull final Integer size) {
        // start and size are required and go into the query string unchanged. This class does no
        // range checking, so negative or zero values reach the service as given.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldapsyncexecution.list+json";

        Class<SyncExecutionList> responseObjectClass = SyncExecutionList.class;

        Supplier<CompletableFuture<SyncExecutionList>> httpCallSupplier = () -> getAllSyncExecutionsHttpRequest(tenantId, acceptTypeMedia, directoryConfigId, start, size).execute()
        .thenApply(response -> response.<SyncExecutionList>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAllSyncExecutionsHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Integer start, @Nonnull final Integer size) {
        // Two query parameters for paging plus the directoryConfigId template.
        Request request = client.target(uri)
            .path("/usergroup/ldap/sync/{directoryConfigId}/executions")
            .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .queryParam("start", CodegenOperationsSupport.asStrings(start, ""))
            .queryParam("size", CodegenOperationsSupport.asStrings(size, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets User sync statistics
     * 
     * @param directoryConfigId id of directory to get stats for (required)
     * @return LdapUsersInfo Media
     */
    public CompletableFuture<LdapUsersInfoMedia> getAllUserSyncInfo(@Nonnull final UUID directoryConfigId) {
        // Reads user sync statistics for one LDAP configuration as LdapUsersInfoMedia.
        // updateUserSyncInfo writes the same path.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldap.users.info+json";

        Class<LdapUsersInfoMedia> responseObjectClass = LdapUsersInfoMedia.class;

        Supplier<CompletableFuture<LdapUsersInfoMedia>> httpCallSupplier = () -> getAllUserSyncInfoHttpRequest(tenantId, acceptTypeMedia, directoryConfigId).execute()
        .thenApply(response -> response.<LdapUsersInfoMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAllUserSyncInfoHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryConfigId) {
        // GET on /profile/userinfo, the user counterpart of the groupinfo path used by
        // getAllGroupSyncInfo.
        Request request = client.target(uri)
            .path("/usergroup/ldap/sync/{directoryConfigId}/profile/userinfo")
            .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets the default migration configuration
     *
     * @return Migration configuration Media.
     */
    public CompletableFuture<MigrationReportConfigMapMedia> getDefaultMigrationConfiguration() {
        // Reads the default migration configuration, which has no tenant or target in its path.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.config+json";

        Class<MigrationReportConfigMapMedia> responseObjectClass = MigrationReportConfigMapMedia.class;

        Supplier<CompletableFuture<MigrationReportConfigMapMedia>> httpCallSupplier = () -> getDefaultMigrationConfigurationHttpRequest(tenantId, acceptTypeMedia).execute()
        .thenApply(response -> response.<MigrationReportConfigMapMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getDefaultMigrationConfigurationHttpRequest(String tenantId, String acceptType) {
        // Fixed path with no template or query. Retry applies when enabled.
        Request request = client.target(uri)
            .path("/usergroup/migration/configuration/default")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets all directories based on request headers, from the cache when one is configured
     *
     * @param includeDirectoryDeletions  (optional)
     * @param excludeInternalDomain  (optional)
     * @return DirectoryList
     */
    public CompletableFuture<DirectoryListMedia> getDirectories(final Boolean includeDirectoryDeletions, final Boolean excludeInternalDomain) {
        // Cache-aware read. The key is built first from tenant, accept type and both flags, and
        // the same key is sent to the service in a header whether or not this instance has a cache
        // client.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory.list+json";

        // Computed even without a cache client, because the builder always sends it as the cache
        // key header.
        String cacheKey = getDirectoriesCacheKey(tenantId, acceptTypeMedia, includeDirectoryDeletions, excludeInternalDomain);

        Class<DirectoryListMedia> responseObjectClass = DirectoryListMedia.class;

        // On the cached path this Supplier is handed to orElseGet and runs only on a miss. On the
        // uncached path it is called directly below.
        Supplier<CompletableFuture<DirectoryListMedia>> httpCallSupplier = () -> getDirectoriesHttpRequest(tenantId, cacheKey, acceptTypeMedia, includeDirectoryDeletions, excludeInternalDomain).execute()
        .thenApply(response -> response.<DirectoryListMedia>deserialize(responseObjectClass));

        // A lookup goes: fetch Optional from the cache, cast a present value, turn any failure
        // into empty, report the result to the metrics helper, then either complete with the
        // cached value or fall through to the HTTP call. thenCompose flattens the two cases into
        // one future.
        if (cacheClient != null) {
            // Derived from the same key template as the cache key and used only to label the cache
            // metrics, not for the lookup itself.
            String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "DIRECTORY--UGS--{x-tenant-id}");
            // getQuietly returns an Optional, and a present value is cast to DirectoryListMedia in
            // the next stage.
            return cacheClient.getQuietly(cacheKey)
            .thenApply(optional -> optional.map(DirectoryListMedia.class::cast))
            .exceptionally(e -> {
                // exceptionally sits after the cast, so it catches both a failed cache read and a
                // ClassCastException from an entry of another type. Both are logged with the key
                // and treated as a miss.
                log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                return Optional.empty();
            })
            .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optional)
                .<CompletionStage<DirectoryListMedia>>map(CompletableFuture::completedFuture)
                .orElseGet(httpCallSupplier));
        }

        // Without a cache client the service is called directly. Nothing in this method writes the
        // fetched list back to the cache.
        return httpCallSupplier.get();
    }

    /**
     * Public and static, so other code can compute the key that getDirectories uses. Both Boolean
     * flags are added as named variables, so null, true and false each give a distinct key. The
     * method is fixed as GET, and the template is shared with the key space used for metrics.
     */
    public static String getDirectoriesCacheKey(String tenantId, String acceptType, final Boolean includeDirectoryDeletions, final Boolean excludeInternalDomain) {
        return new KeyBuilder("DIRECTORY--UGS--{x-tenant-id}")
            .withVariable("includeDirectoryDeletions", includeDirectoryDeletions)
            .withVariable("excludeInternalDomain", excludeInternalDomain)
            .withHttpMethod("GET")
            .withAcceptType(acceptType)
            .withTenantId(tenantId)
            .build();
    }

    protected Request getDirectoriesHttpRequest(String tenantId, String cacheKey, String acceptType, final Boolean includeDirectoryDeletions, final Boolean excludeInternalDomain) {
        // cacheKey is used only as the cache key header. The enabled header is derived from this
        // instance's cache client, not from the argument.
        Request request = client.target(uri)
            .path("/usergroup/directories")
            .queryParam("includeDirectoryDeletions", CodegenOperationsSupport.asStrings(includeDirectoryDeletions, ""))
            .queryParam("excludeInternalDomain", CodegenOperationsSupport.asStrings(excludeInternalDomain, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withHeader("x-vidm-eecache-key", cacheKey)
            .withHeader("x-vidm-eecache-enabled", String.valueOf(cacheClient != null))
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets a directory
     * 
     * @param id Directory Id (required)
     * @param excludeInternalDomain  (optional)
     * @return Directory
     */
    public CompletableFuture<DirectoryMedia> getDirectory(@Nonnull final UUID id, final Boolean excludeInternalDomain) {
        // Reads one directory as DirectoryMedia. excludeInternalDomain is optional.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory+json";

        Class<DirectoryMedia> responseObjectClass = DirectoryMedia.class;

        Supplier<CompletableFuture<DirectoryMedia>> httpCallSupplier = () -> getDirectoryHttpRequest(tenantId, acceptTypeMedia, id, excludeInternalDomain).execute()
        .thenApply(response -> response.<DirectoryMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getDirectoryHttpRequest(String tenantId, String acceptType, @Nonnull final UUID id, final Boolean excludeInternalDomain) {
        // GET on /usergroup/directories/{id}, the path that updateDirectory replaces with PUT and
        // deleteDirectory removes.
        Request request = client.target(uri)
            .path("/usergroup/directories/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .queryParam("excludeInternalDomain", CodegenOperationsSupport.asStrings(excludeInternalDomain, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets a broker directory
     * 
     * @param id Directory Id (required)
     * @param excludeInternalDomain  (optional)
     * @return BrokerDirectoryMedia
     */
    public CompletableFuture<BrokerDirectoryMedia> getDirectoryById(@Nonnull final UUID id, final Boolean excludeInternalDomain) {
        // Reads a broker directory by id as BrokerDirectoryMedia, with the same optional filter as
        // getDirectory.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory+json";

        Class<BrokerDirectoryMedia> responseObjectClass = BrokerDirectoryMedia.class;

        Supplier<CompletableFuture<BrokerDirectoryMedia>> httpCallSupplier = () -> getDirectoryByIdHttpRequest(tenantId, acceptTypeMedia, id, excludeInternalDomain).execute()
        .thenApply(response -> response.<BrokerDirectoryMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getDirectoryByIdHttpRequest(String tenantId, String acceptType, @Nonnull final UUID id, final Boolean excludeInternalDomain) {
        // Same path as patchDirectoryByIdHttpRequest and deleteDirectoryByIdHttpRequest, read here
        // with GET.
        Request request = client.target(uri)
            .path("/usergroup/broker/directories/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .queryParam("excludeInternalDomain", CodegenOperationsSupport.asStrings(excludeInternalDomain, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Get LDAP Directory Configuration by Id
     *
     * @param directoryConfigId - Directory Configuration Unique Identifier (required)
     * @param excludeInternalDomain  (optional)
     * @return the configuration as an instance of returnTypeClass
     */
    public <T> CompletableFuture<T> getDirectoryConfig(Class<T> returnTypeClass, @Nonnull final UUID directoryConfigId, final Boolean excludeInternalDomain) {
        // As in getAllLdapDirectoryConfigs, an unsupported class throws before any request is
        // built.
        String acceptTypeMedia = getDirectoryConfigAcceptType(returnTypeClass);

        Class<T> responseObjectClass = returnTypeClass;

        Supplier<CompletableFuture<T>> httpCallSupplier = () -> getDirectoryConfigHttpRequest(tenantId, acceptTypeMedia, directoryConfigId, excludeInternalDomain).execute()
        .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * LdapDirectoryConfigMedia.class maps to the plain configuration media type and
     * LdapDirectoryConfigExtendedMedia.class to the extended one. Any other class, even a
     * subclass, throws IllegalArgumentException.
     */
    protected static String getDirectoryConfigAcceptType(Class<?> returnTypeClass) {
        if (returnTypeClass.getName().equals("com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedMedia")) {
            return "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.extended+json";
        }
        if (returnTypeClass.getName().equals("com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia")) {
            return "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json";
        }
        throw new IllegalArgumentException("Return type class name is not supported for this request");
    }

    protected Request getDirectoryConfigHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryConfigId, final Boolean excludeInternalDomain) {
        // GET on the same per-configuration path used by patch, update and delete.
        Request request = client.target(uri)
            .path("/usergroup/ldap/configurations/{directoryConfigId}")
            .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .queryParam("excludeInternalDomain", CodegenOperationsSupport.asStrings(excludeInternalDomain, ""))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);

        if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }

        return request;
    }

    /**
     * Gets a directory sync client configuration
     * 
     * @param id Directory Sync Client Id (required)
     * @return BrokerSyncClientConfiguration
     */
    public CompletableFuture<BrokerSyncClientConfigurationMedia> getDirectorySyncClientById(@Nonnull final UUID id) {
        // Reads the sync client configuration of a broker directory.
        // generateCredentialsForSyncClient posts to the same path.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";

        Class<BrokerSyncClientConfigurationMedia> responseObjectClass = BrokerSyncClientConfigurationMedia.class;

        Supplier<CompletableFuture<BrokerSyncClientConfigurationMedia>> httpCallSupplier = () -> getDirectorySyncClientByIdHttpRequest(tenantId, acceptTypeMedia, id).execute()
        .thenApply(response -> response.<BrokerSyncClientConfigurationMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getDirectorySyncClientByIdHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final UUID id) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/broker/directories/{id}/sync-client")
        .resolveTemplate("id", CodegenOperationsSupport.asString(id))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // Sits in the GET builder for the sync-client path, so retry depends only on retryEnabled.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get group for id.
   *
   * @param id id of the group.
   * @param attributes Comma-separated list of attributes to return in response
   * @param excludedAttributes Comma-delimited list or single attribute of
   *    attributes to be excluded
   * @return Group attributes for id.
   */
  public CompletableFuture<GroupResource> getGroup(
          @Nonnull final UUID id,
          final String attributes,
          final String excludedAttributes) {
    // attributes and excludedAttributes are optional and each becomes its own query parameter.
    final String acceptTypeMedia = "application/scim+json";
    final Class<GroupResource> responseObjectClass = GroupResource.class;

    Supplier<CompletableFuture<GroupResource>> httpCallSupplier = () ->
        getGroupHttpRequest(tenantId, acceptTypeMedia, id, attributes, excludedAttributes)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getGroupHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final UUID id,
          final String attributes,
          final String excludedAttributes) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/scim/v2/Groups/{id}")
        .resolveTemplate("id", CodegenOperationsSupport.asString(id))
        .queryParam("attributes", CodegenOperationsSupport.asStrings(attributes, ""))
        .queryParam("excludedAttributes", CodegenOperationsSupport.asStrings(excludedAttributes, ""))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, so retry follows the flag.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get user for id.
   *
   * @param id id of the user.
   * @param attributes Comma-separated list of attributes to return in response
   * @param excludedAttributes Comma-delimited list or single attribute of
   *    attributes to be excluded
   * @return User attributes for id.
   */
  public CompletableFuture<UserResource> getUser(
          @Nonnull final UUID id,
          final String attributes,
          final String excludedAttributes) {
    // Mirror of getGroup for users, with the same optional attributes and excludedAttributes
    // parameters.
    final String acceptTypeMedia = "application/scim+json";
    final Class<UserResource> responseObjectClass = UserResource.class;

    Supplier<CompletableFuture<UserResource>> httpCallSupplier = () ->
        getUserHttpRequest(tenantId, acceptTypeMedia, id, attributes, excludedAttributes)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }

  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getUserHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final UUID id,
          final String attributes,
          final String excludedAttributes) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/scim/v2/Users/{id}")
        .resolveTemplate("id", CodegenOperationsSupport.asString(id))
        .queryParam("attributes", CodegenOperationsSupport.asStrings(attributes, ""))
        .queryParam("excludedAttributes", CodegenOperationsSupport.asStrings(excludedAttributes, ""))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // This builder tests retryEnabled alone, without the method comparison. Because the request is
    // a GET, the result matches the other GET builders.
    if (retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Fetches LDAP groups based on search query.
   *
   * @param directoryConfigId UUID of directory configuration
   * @param comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupQueryMedia Details of the search query
   * @param groupName groups to search for
   * @param thresholdLimit maximum number of groups to be fetched
   * @return groups found in the directory
   */
  public CompletableFuture<LdapGroupsMedia> getGroups(
          @Nonnull final UUID directoryConfigId,
          @Nonnull final LdapGroupQueryMedia comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupQueryMedia,
          final String groupName,
          final Integer thresholdLimit) {
    final String acceptTypeMedia = "*/*";
    final Class<LdapGroupsMedia> responseObjectClass = LdapGroupsMedia.class;

    Supplier<CompletableFuture<LdapGroupsMedia>> httpCallSupplier = () ->
        getGroupsHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.ldapgroupquery+json", acceptTypeMedia, directoryConfigId, comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupQueryMedia, groupName, thresholdLimit)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getGroupsHttpRequest(
          final String tenantId,
          final String contentType,
          final String acceptType,
          @Nonnull final UUID directoryConfigId,
          @Nonnull final Object comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupQueryMedia,
          final String groupName,
          final Integer thresholdLimit) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/ldap/configurations/{directoryConfigId}/grouplookup")
        .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
        .queryParam("groupName", CodegenOperationsSupport.asStrings(groupName, ""))
        .queryParam("thresholdLimit", CodegenOperationsSupport.asStrings(thresholdLimit, ""))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withContentType(contentType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.POST)
        .withBody(comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupQueryMedia)
        .withContextForwardingEnabled(true);

    // POST, so group lookups are never retried.
    if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Fetches the last sync execution for a given configuration
   *
   * @param directoryConfigId UUID of directory configuration
   * @param expanded Shows more information when true.
   * @return last sync execution for a given configuration
   */
  public CompletableFuture<SyncExecutionMedia> getLastSync(
          @Nonnull final UUID directoryConfigId,
          final Boolean expanded) {
    // expanded is an optional Boolean passed as a query parameter. The reply is read as
    // SyncExecutionMedia.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldapsyncexecution+json";
    final Class<SyncExecutionMedia> responseObjectClass = SyncExecutionMedia.class;

    Supplier<CompletableFuture<SyncExecutionMedia>> httpCallSupplier = () ->
        getLastSyncHttpRequest(tenantId, acceptTypeMedia, directoryConfigId, expanded)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getLastSyncHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final UUID directoryConfigId,
          final Boolean expanded) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/ldap/sync/{directoryConfigId}/last")
        .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
        .queryParam("expanded", CodegenOperationsSupport.asStrings(expanded, ""))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, so retry applies when enabled.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get info on invoking user.
   *
   * @return Invoking user attributes
   */
  public CompletableFuture<UserResource> getMe() {
    // Takes no id. The path /usergroup/scim/v2/Me has no template, and the reply is read as
    // UserResource.
    final String acceptTypeMedia = "application/scim+json";
    final Class<UserResource> responseObjectClass = UserResource.class;

    Supplier<CompletableFuture<UserResource>> httpCallSupplier = () ->
        getMeHttpRequest(tenantId, acceptTypeMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getMeHttpRequest(
          final String tenantId,
          final String acceptType) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/scim/v2/Me")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, retry when enabled.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get status of prepare to authn switch.
   *
   * @param targetSystemName name of the target system
   * @return Current status of prepare to authn switch
   */
  public CompletableFuture<MigrationPrepareAuthNSwitchResponseMedia> getMigrationPrepareAuthnSwitchStatus(
          @Nonnull final String targetSystemName) {
    // Reads the status of the preparation step for the target system and returns
    // MigrationPrepareAuthNSwitchResponseMedia.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.prepare.authn.switch.response+json";
    final Class<MigrationPrepareAuthNSwitchResponseMedia> responseObjectClass = MigrationPrepareAuthNSwitchResponseMedia.class;

    Supplier<CompletableFuture<MigrationPrepareAuthNSwitchResponseMedia>> httpCallSupplier = () ->
        getMigrationPrepareAuthnSwitchStatusHttpRequest(tenantId, acceptTypeMedia, targetSystemName)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getMigrationPrepareAuthnSwitchStatusHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final String targetSystemName) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/migration/preauthn/{targetSystemName}/status")
        .resolveTemplate("targetSystemName", CodegenOperationsSupport.asString(targetSystemName))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET on /migration/preauthn/{targetSystemName}/status. Retry follows the flag.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Gets migration state for a target system.
   *
   * @param targetSystemName name of the target system
   * @return state of migration for the target system
   */
  public CompletableFuture<MigrationStateMedia> getMigrationState(
          @Nonnull final String targetSystemName) {
    // Reads the migration state. It uses the same media type and path as createMigrationState and
    // transitionMigrationState.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.state+json";
    final Class<MigrationStateMedia> responseObjectClass = MigrationStateMedia.class;

    Supplier<CompletableFuture<MigrationStateMedia>> httpCallSupplier = () ->
        getMigrationStateHttpRequest(tenantId, acceptTypeMedia, targetSystemName)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getMigrationStateHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final String targetSystemName) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/migration/state/{targetSystemName}")
        .resolveTemplate("targetSystemName", CodegenOperationsSupport.asString(targetSystemName))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, so retry follows the flag.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get the provisioning config.
   *
   * @param id of the provisioning config.
   * @return Provisioning config with the id.
   */
  public CompletableFuture<ProvisioningConfigInternalMedia> getProvisioningConfig(
          @Nonnull final UUID id) {
    // Reads one provisioning config by id, using the same media type as create and update.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json";
    final Class<ProvisioningConfigInternalMedia> responseObjectClass = ProvisioningConfigInternalMedia.class;

    Supplier<CompletableFuture<ProvisioningConfigInternalMedia>> httpCallSupplier = () ->
        getProvisioningConfigHttpRequest(tenantId, acceptTypeMedia, id)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getProvisioningConfigHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final UUID id) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/provisioning/config/{id}")
        .resolveTemplate("id", CodegenOperationsSupport.asString(id))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, so retry follows the flag.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get all provisioning configs.
   *
   * @return Provisioning configs.
   */
  public CompletableFuture<ProvisioningConfigInternalListMedia> getProvisioningConfigs() {
    // Lists provisioning configs with the list media type. The reply is read as
    // ProvisioningConfigInternalListMedia.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config.list+json";
    final Class<ProvisioningConfigInternalListMedia> responseObjectClass = ProvisioningConfigInternalListMedia.class;

    Supplier<CompletableFuture<ProvisioningConfigInternalListMedia>> httpCallSupplier = () ->
        getProvisioningConfigsHttpRequest(tenantId, acceptTypeMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getProvisioningConfigsHttpRequest(
          final String tenantId,
          final String acceptType) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/provisioning/config")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, so retry follows the flag.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get provisioning states.
   *
   * @param id of the provisioning config.
   * @param resourceType type of resource user/group.
   * @param resourceId of the resource user/group.
   * @param userResourceId of the user resource.
   * @param groupResourceId of the group resource.
   * @param startIndex starting index of entries to return.
   * @return Provisioning state list.
   */
  public CompletableFuture<ProvisioningStateListMedia> getProvisioningStates(
          @Nonnull final UUID id,
          @Nonnull final String resourceType,
          final UUID resourceId,
          final UUID userResourceId,
          final UUID groupResourceId,
          final Integer startIndex) {
    // id and resourceType are required. The four other arguments are optional, and each becomes
    // its own query parameter through asStrings.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.provisioning.state.list+json";
    final Class<ProvisioningStateListMedia> responseObjectClass = ProvisioningStateListMedia.class;

    Supplier<CompletableFuture<ProvisioningStateListMedia>> httpCallSupplier = () ->
        getProvisioningStatesHttpRequest(tenantId, acceptTypeMedia, id, resourceType, resourceId, userResourceId, groupResourceId, startIndex)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getProvisioningStatesHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final UUID id,
          @Nonnull final String resourceType,
          final UUID resourceId,
          final UUID userResourceId,
          final UUID groupResourceId,
          final Integer startIndex) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/provisioning/states/{id}")
        .resolveTemplate("id", CodegenOperationsSupport.asString(id))
        .queryParam("resourceType", CodegenOperationsSupport.asStrings(resourceType, ""))
        .queryParam("resourceId", CodegenOperationsSupport.asStrings(resourceId, ""))
        .queryParam("userResourceId", CodegenOperationsSupport.asStrings(userResourceId, ""))
        .queryParam("groupResourceId", CodegenOperationsSupport.asStrings(groupResourceId, ""))
        .queryParam("startIndex", CodegenOperationsSupport.asStrings(startIndex, ""))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, so retry follows the flag.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get migration reporting states.
   *
   * @param targetSystemName Name of the target system
   * @param userAttributeFilter Value of the user attribute to filter by
   * @param status Status to filter by
   * @return Migration reporting states for the target system
   */
  public CompletableFuture<MigrationReportingStateListMedia> getReportingStates(
          @Nonnull final String targetSystemName,
          final String userAttributeFilter,
          final String status) {
    // targetSystemName is required. userAttributeFilter and status are optional query filters.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.reporting.state.list+json";
    final Class<MigrationReportingStateListMedia> responseObjectClass = MigrationReportingStateListMedia.class;

    Supplier<CompletableFuture<MigrationReportingStateListMedia>> httpCallSupplier = () ->
        getReportingStatesHttpRequest(tenantId, acceptTypeMedia, targetSystemName, userAttributeFilter, status)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getReportingStatesHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final String targetSystemName,
          final String userAttributeFilter,
          final String status) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/migration/reports/{targetSystemName}")
        .resolveTemplate("targetSystemName", CodegenOperationsSupport.asString(targetSystemName))
        .queryParam("userAttributeFilter", CodegenOperationsSupport.asStrings(userAttributeFilter, ""))
        .queryParam("status", CodegenOperationsSupport.asStrings(status, ""))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, retry when enabled. cancelReportGeneration uses DELETE on this path.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Check if service is ready.
   *
   * @return boolean value indicating readiness.
   */
  public CompletableFuture<Boolean> getServiceReady() {
    // Readiness check, a text/plain Boolean like getAllOk, but on /usergroup/health/ready.
    final String acceptTypeMedia = "text/plain";
    final Class<Boolean> responseObjectClass = Boolean.class;

    Supplier<CompletableFuture<Boolean>> httpCallSupplier = () ->
        getServiceReadyHttpRequest(tenantId, acceptTypeMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getServiceReadyHttpRequest(
          final String tenantId,
          final String acceptType) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/health/ready")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Get the service root.
   *
   * @return Root
   */
  public CompletableFuture<RootMedia> getServiceRoot() {
    // Reads the service root at /usergroup itself as RootMedia.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.root+json";
    final Class<RootMedia> responseObjectClass = RootMedia.class;

    Supplier<CompletableFuture<RootMedia>> httpCallSupplier = () ->
        getServiceRootHttpRequest(tenantId, acceptTypeMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getServiceRootHttpRequest(
          final String tenantId,
          final String acceptType) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Gets sync client configuration
   *
   * @param clientId OAuth client id
   * @return sync client configuration
   */
  public CompletableFuture<SyncClientConfigurationMedia> getSyncClientConfiguration(
          @Nonnull final String clientId) {
    // Reads one sync client configuration by its String clientId.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json";
    final Class<SyncClientConfigurationMedia> responseObjectClass = SyncClientConfigurationMedia.class;

    Supplier<CompletableFuture<SyncClientConfigurationMedia>> httpCallSupplier = () ->
        getSyncClientConfigurationHttpRequest(tenantId, acceptTypeMedia, clientId)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getSyncClientConfigurationHttpRequest(
          final String tenantId,
          final String acceptType,
          @Nonnull final String clientId) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/syncclientconfigurations/{clientId}")
        .resolveTemplate("clientId", CodegenOperationsSupport.asString(clientId))
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    // GET, retry when enabled.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



  /**
   * Gets sync client configurations
   *
   * @return sync client configuration list
   */
  public CompletableFuture<SyncClientConfigurationListMedia> getSyncClientConfigurations() {
    // Lists all sync client configurations with their own list media type.
    final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.syncclientconfigurations.list+json";
    final Class<SyncClientConfigurationListMedia> responseObjectClass = SyncClientConfigurationListMedia.class;

    Supplier<CompletableFuture<SyncClientConfigurationListMedia>> httpCallSupplier = () ->
        getSyncClientConfigurationsHttpRequest(tenantId, acceptTypeMedia)
            .execute()
            .thenApply(response -> response.deserialize(responseObjectClass));

    return httpCallSupplier.get();
  }



  // CHECKSTYLE.OFF: ParameterNumber
  protected Request getSyncClientConfigurationsHttpRequest(
          final String tenantId,
          final String acceptType) {
    // CHECKSTYLE.ON: ParameterNumber

    Request request = client
        .target(uri)
        .path("/usergroup/syncclientconfigurations")
        .request()
        .withHeader("x-tenant-id", tenantId)
        .withAccept(acceptType)
        .withAuthProvider(authProvider)
        .withHttpMethod(HttpMethod.GET)
        .withContextForwardingEnabled(true);

    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }

  /**
   * Builds a paged GET of a group's members, with start and size in the query. Unlike the other
   * builders, it sets no Accept header.
   */
  protected Request getUserMembersWithDirectnessForProvisionedGroupHttpRequest(
      String tenantId, @Nonnull final UUID id, @Nonnull final Integer start,
      @Nonnull final Integer size) {
    Request request =
        client.target(uri)
            .path("/usergroup/sync/groups/{id}/memberswithdirectness")
            .resolveTemplate(
                "id",
                CodegenOperationsSupport.asString(id))
            .queryParam(
                "start",
                CodegenOperationsSupport.asStrings(
                    start, ""))
            .queryParam(
                "size",
                CodegenOperationsSupport.asStrings(
                    size, ""))
            .request().withHeader("x-tenant-id", tenantId)
            .withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    // GET, so retry follows the flag.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * SCIM user search through query parameters. All seven arguments are optional, and each is
   * passed to its own parameter.
   */
  public CompletableFuture<UserListResponse> getUserSearch(
      final String filter, final String sortBy, final String sortOrder,
      final Integer startIndex, final Integer count, final String attributes,
      final String excludedAttributes) {
    String acceptTypeMedia = "application/scim+json";
    Class<UserListResponse> responseObjectClass = UserListResponse.class;
    Supplier<CompletableFuture<UserListResponse>> httpCallSupplier = () -> this.getUserSearchHttpRequest(
        this.tenantId, acceptTypeMedia, filter, sortBy, sortOrder, startIndex,
        count, attributes, excludedAttributes).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request getUserSearchHttpRequest(String tenantId, String acceptType,
      final String filter, final String sortBy, final String sortOrder,
      final Integer startIndex, final Integer count, final String attributes,
      final String excludedAttributes) {
    // Same path as createUserHttpRequest, but GET with query parameters. postUserSearch does the
    // same search with a body.
    Request request =
        client.target(uri).path("/usergroup/scim/v2/Users")
            .queryParam(
                "filter",
                CodegenOperationsSupport.asStrings(
                    filter, ""))
            .queryParam(
                "sortBy",
                CodegenOperationsSupport.asStrings(
                    sortBy, ""))
            .queryParam(
                "sortOrder",
                CodegenOperationsSupport.asStrings(
                    sortOrder, ""))
            .queryParam(
                "startIndex",
                CodegenOperationsSupport.asStrings(
                    startIndex, ""))
            .queryParam(
                "count",
                CodegenOperationsSupport.asStrings(
                    count, ""))
            .queryParam(
                "attributes",
                CodegenOperationsSupport.asStrings(
                    attributes, ""))
            .queryParam(
                "excludedAttributes",
                CodegenOperationsSupport.asStrings(
                    excludedAttributes, ""))
            .request().withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withAuthProvider(authProvider).withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
    // GET, so searches through this path can be retried, unlike the POST search.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * Posts the LDAP user query for one configuration, with userName and thresholdLimit as optional
   * query parameters. The reply is read as LdapUsersInfoMedia.
   */
  public CompletableFuture<LdapUsersInfoMedia> getUsers(
      @Nonnull final UUID directoryConfigId,
      @Nonnull final LdapUserQueryMedia ldapUserQuery, final String userName,
      final Integer thresholdLimit) {
    String acceptTypeMedia =
        "application/vnd.vmware.vidm.usergroup.ldap.users.info+json";
    Class<LdapUsersInfoMedia> responseObjectClass = LdapUsersInfoMedia.class;
    Supplier<CompletableFuture<LdapUsersInfoMedia>> httpCallSupplier = () -> this.getUsersHttpRequest(
        this.tenantId,
        "application/vnd.vmware.vidm.usergroup.ldapuserquery+json",
        acceptTypeMedia, directoryConfigId, ldapUserQuery, userName,
        thresholdLimit).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request getUsersHttpRequest(String tenantId, String contentType,
      String acceptType, @Nonnull final UUID directoryConfigId,
      @Nonnull final Object ldapUserQuery, final String userName,
      final Integer thresholdLimit) {
    // Uses the user lookup path, the user counterpart of grouplookup in getGroupsHttpRequest.
    Request request =
        client
            .target(uri)
            .path(
                "/usergroup/ldap/configurations/{directoryConfigId}/userlookup")
            .resolveTemplate(
                "directoryConfigId",
                CodegenOperationsSupport.asString(directoryConfigId))
            .queryParam(
                "userName",
                CodegenOperationsSupport.asStrings(
                    userName, ""))
            .queryParam(
                "thresholdLimit",
                CodegenOperationsSupport.asStrings(
                    thresholdLimit, ""))
            .request().withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST).withBody(ldapUserQuery)
            .withContextForwardingEnabled(true);
    // POST, so no retry.
    if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * Initializes a tenant and returns the plain Response.
   */
  public CompletableFuture<Response> initTenant(@Nonnull final String tenant) {
    Class<Response> responseObjectClass = Response.class;
    Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.initTenantHttpRequest(
        this.tenantId, tenant).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request initTenantHttpRequest(String tenantId,
      @Nonnull final String tenant) {
    // POST without a body. The tenant goes in the query string, unlike deleteTenant, which puts it
    // in the path.
    Request request =
        client.target(uri).path("/usergroup/tenantlifecycle")
            .queryParam(
                "tenant",
                CodegenOperationsSupport.asStrings(
                    tenant, ""))
            .request().withHeader("x-tenant-id", tenantId)
            .withAuthProvider(authProvider).withHttpMethod(HttpMethod.POST)
            .withContextForwardingEnabled(true);
    if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * Sends a directory migration with PUT. No Accept header, and the reply is a plain Response.
   */
  public CompletableFuture<Response> migrateDirectory(
      @Nonnull final DirectoryMigrationMedia directoryMigration) {
    Class<Response> responseObjectClass = Response.class;
    Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.migrateDirectoryHttpRequest(
        this.tenantId,
        "application/vnd.vmware.vidm.usergroup.migration.v1.directory+json",
        directoryMigration).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request migrateDirectoryHttpRequest(String tenantId,
      String contentType, @Nonnull final Object directoryMigration) {
    // PUT to the versioned migration directories path, with only a content type set.
    Request request =
        client.target(uri).path("/usergroup/migration/v1/directories").request()
            .withHeader("x-tenant-id", tenantId).withContentType(contentType)
            .withAuthProvider(authProvider).withHttpMethod(HttpMethod.PUT)
            .withBody(directoryMigration).withContextForwardingEnabled(true);
    if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * Patches a broker directory with a full BrokerDirectoryMedia, using the broker directory media
   * type for both content and reply.
   */
  public CompletableFuture<BrokerDirectoryMedia> patchDirectoryById(
      @Nonnull final UUID id,
      @Nonnull final BrokerDirectoryMedia brokerDirectory) {
    String acceptTypeMedia =
        "application/vnd.vmware.vidm.usergroup.broker.directory+json";
    Class<BrokerDirectoryMedia> responseObjectClass =
        BrokerDirectoryMedia.class;
    Supplier<CompletableFuture<BrokerDirectoryMedia>> httpCallSupplier = () -> this.patchDirectoryByIdHttpRequest(
        this.tenantId,
        "application/vnd.vmware.vidm.usergroup.broker.directory+json",
        acceptTypeMedia, id, brokerDirectory).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request patchDirectoryByIdHttpRequest(String tenantId,
      String contentType, String acceptType, @Nonnull final UUID id,
      @Nonnull final Object brokerDirectory) {
    // PATCH on the broker directory entry that getDirectoryById reads.
    Request request =
        client.target(uri).path("/usergroup/broker/directories/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request().withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.PATCH).withBody(brokerDirectory)
            .withContextForwardingEnabled(true);
    if ("PATCH".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * The patch body goes out under its own patch media type, but the reply is read as
   * LdapDirectoryConfigMedia, not as the patch class.
   */
  public CompletableFuture<LdapDirectoryConfigMedia> patchDirectoryConfig(
      @Nonnull final UUID directoryConfigId,
      @Nonnull final LdapDirectoryConfigPatchMedia directoryConfigPatch) {
    String acceptTypeMedia =
        "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json";
    Class<LdapDirectoryConfigMedia> responseObjectClass =
        LdapDirectoryConfigMedia.class;
    Supplier<CompletableFuture<LdapDirectoryConfigMedia>> httpCallSupplier = () -> this.patchDirectoryConfigHttpRequest(
        this.tenantId,
        "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfigpatch+json",
        acceptTypeMedia, directoryConfigId, directoryConfigPatch).execute()
        .thenApply(response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request patchDirectoryConfigHttpRequest(String tenantId,
      String contentType, String acceptType,
      @Nonnull final UUID directoryConfigId,
      @Nonnull final Object directoryConfigPatch) {
    // PATCH on the configuration path that updateDirectoryConfigHttpRequest replaces with PUT.
    Request request =
        client.target(uri)
            .path("/usergroup/ldap/configurations/{directoryConfigId}")
            .resolveTemplate(
                "directoryConfigId",
                CodegenOperationsSupport.asString(directoryConfigId))
            .request().withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.PATCH).withBody(directoryConfigPatch)
            .withContextForwardingEnabled(true);
    if ("PATCH".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * Applies a SCIM PatchRequest to a group and reads back the updated GroupResource.
   */
  public CompletableFuture<GroupResource> patchGroup(@Nonnull final UUID id,
      @Nonnull final PatchRequest patchRequest) {
    String acceptTypeMedia = "application/scim+json";
    Class<GroupResource> responseObjectClass = GroupResource.class;
    Supplier<CompletableFuture<GroupResource>> httpCallSupplier = () -> this.patchGroupHttpRequest(
        this.tenantId, "application/scim+json", acceptTypeMedia, id,
        patchRequest).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request patchGroupHttpRequest(String tenantId, String contentType,
      String acceptType, @Nonnull final UUID id,
      @Nonnull final Object patchRequest) {
    // PATCH on /usergroup/scim/v2/Groups/{id}, with application/scim+json in both directions.
    Request request =
        client.target(uri).path("/usergroup/scim/v2/Groups/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request().withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.PATCH).withBody(patchRequest)
            .withContextForwardingEnabled(true);
    if ("PATCH".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * User counterpart of patchGroup, returning UserResource.
   */
  public CompletableFuture<UserResource> patchUser(@Nonnull final UUID id,
      @Nonnull final PatchRequest patchRequest) {
    String acceptTypeMedia = "application/scim+json";
    Class<UserResource> responseObjectClass = UserResource.class;
    Supplier<CompletableFuture<UserResource>> httpCallSupplier = () -> this.patchUserHttpRequest(
        this.tenantId, "application/scim+json", acceptTypeMedia, id,
        patchRequest).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request patchUserHttpRequest(String tenantId, String contentType,
      String acceptType, @Nonnull final UUID id,
      @Nonnull final Object patchRequest) {
    // PATCH on the SCIM user entry.
    Request request =
        client.target(uri).path("/usergroup/scim/v2/Users/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request().withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.PATCH).withBody(patchRequest)
            .withContextForwardingEnabled(true);
    if ("PATCH".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * Group search with a SearchRequest body. Because it is a POST, it is not retried, unlike
   * searchGroups.
   */
  public CompletableFuture<GroupListResponse> postGroupsSearch(
      @Nonnull final SearchRequest searchRequest) {
    String acceptTypeMedia = "application/scim+json";
    Class<GroupListResponse> responseObjectClass = GroupListResponse.class;
    Supplier<CompletableFuture<GroupListResponse>> httpCallSupplier = () -> this.postGroupsSearchHttpRequest(
        this.tenantId, "application/scim+json", acceptTypeMedia, searchRequest)
        .execute().thenApply(
            response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request postGroupsSearchHttpRequest(String tenantId,
      String contentType, String acceptType,
      @Nonnull final Object searchRequest) {
    // Posts to the SCIM .search path under Groups.
    Request request =
        client.target(uri).path("/usergroup/scim/v2/Groups/.search").request()
            .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST).withBody(searchRequest)
            .withContextForwardingEnabled(true);
    if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * User counterpart of postGroupsSearch, read as UserListResponse.
   */
  public CompletableFuture<UserListResponse> postUserSearch(
      @Nonnull final SearchRequest searchRequest) {
    String acceptTypeMedia = "application/scim+json";
    Class<UserListResponse> responseObjectClass = UserListResponse.class;
    Supplier<CompletableFuture<UserListResponse>> httpCallSupplier = () -> this.postUserSearchHttpRequest(
        this.tenantId, "application/scim+json", acceptTypeMedia, searchRequest)
        .execute().thenApply(
            response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request postUserSearchHttpRequest(String tenantId,
      String contentType, String acceptType,
      @Nonnull final Object searchRequest) {
    // Posts to the SCIM .search path under Users.
    Request request =
        client.target(uri).path("/usergroup/scim/v2/Users/.search").request()
            .withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST).withBody(searchRequest)
            .withContextForwardingEnabled(true);
    if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * Replaces a group by id with PUT, sending and reading GroupResource.
   */
  public CompletableFuture<GroupResource> putGroup(@Nonnull final UUID id,
      @Nonnull final GroupResource groupResource) {
    String acceptTypeMedia = "application/scim+json";
    Class<GroupResource> responseObjectClass = GroupResource.class;
    Supplier<CompletableFuture<GroupResource>> httpCallSupplier = () -> this.putGroupHttpRequest(
        this.tenantId, "application/scim+json", acceptTypeMedia, id,
        groupResource).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request putGroupHttpRequest(String tenantId, String contentType,
      String acceptType, @Nonnull final UUID id,
      @Nonnull final Object groupResource) {
    // PUT on the SCIM group entry. The retry check below is false for PUT.
    Request request =
        client.target(uri).path("/usergroup/scim/v2/Groups/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request().withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.PUT).withBody(groupResource)
            .withContextForwardingEnabled(true);
    if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * Replaces a user by id with PUT, sending and reading UserResource.
   */
  public CompletableFuture<UserResource> putUser(@Nonnull final UUID id,
      @Nonnull final UserResource userResource) {
    String acceptTypeMedia = "application/scim+json";
    Class<UserResource> responseObjectClass = UserResource.class;
    Supplier<CompletableFuture<UserResource>> httpCallSupplier = () -> this.putUserHttpRequest(
        this.tenantId, "application/scim+json", acceptTypeMedia, id,
        userResource).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request putUserHttpRequest(String tenantId, String contentType,
      String acceptType, @Nonnull final UUID id,
      @Nonnull final Object userResource) {
    // PUT on the SCIM user entry.
    Request request =
        client.target(uri).path("/usergroup/scim/v2/Users/{id}")
            .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request().withHeader("x-tenant-id", tenantId).withAccept(acceptType)
            .withContentType(contentType).withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.PUT).withBody(userResource)
            .withContextForwardingEnabled(true);
    if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * The body is a list of Long values sent as application/json. tenant and config travel as query
   * parameters, and the reply is a plain Response.
   */
  public CompletableFuture<Response> resetNonRetryableProvisioningErrors(
      @Nonnull final String tenant, @Nonnull final UUID config,
      final List<Long> requestBody) {
    Class<Response> responseObjectClass = Response.class;
    Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.resetNonRetryableProvisioningErrorsHttpRequest(
        this.tenantId, "application/json", tenant, config, requestBody)
        .execute().thenApply(
          response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

	/**
	 * The tenant query value comes from the argument, separate from the x-tenant-id header. No
	 * Accept header is set.
	 */
	protected Request resetNonRetryableProvisioningErrorsHttpRequest( 
        String tenantId, 
        final String contentType, 
		@Nonnull final String tenant, 
		@Nonnull final UUID config, final Object body) {
        	Request request = client
                .target(uri)
                	.path("/usergroup/provisioning/errors/reset")
                .queryParam("tenant", CodegenOperationsSupport.asStrings(tenant, ""))
                .queryParam("config", CodegenOperationsSupport.asStrings(config, ""))
            .request()
                .withHeader("x-tenant-id", tenantId)
                .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(body)
            .withContextForwardingEnabled(true);
		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}	

	/**
	 * Retry the migrating status update of a provisioning switch.
	 * 
	 * @param body
	 *     (required)
	 * @return
	 *     Response enveloping object with entity of type
	 *     RetryMigratingStatusResponseMedia
	 */
	public CompletableFuture<RetryMigratingStatusResponseMedia> retrySwitchProvisioningStatusUpdate(@Nonnull final RetryMigratingStatusRequestMedia body) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.retry.migrating.status.response+json";
		// Sends a RetryMigratingStatusRequestMedia and reads RetryMigratingStatusResponseMedia.
		// The explicit cast on the result does not change the type that deserialize returns.
		final Class<RetryMigratingStatusResponseMedia> responseObjectClass = RetryMigratingStatusResponseMedia.class;
		Supplier<CompletableFuture<RetryMigratingStatusResponseMedia>> httpCallSupplier = 
			() -> retrySwitchProvisioningStatusUpdateHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.retry.migrating.status.request+json",  acceptTypeMedia, body).execute()
					.thenApply(response -> (RetryMigratingStatusResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * POST to the provisioning retry path under LDAP configurations, with request and response
	 * media types set separately.
	 */
	protected Request retrySwitchProvisioningStatusUpdateHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object body) {
        	Request request = client
                .target(uri)
                		.path("/usergroup/ldap/configurations/provisioning/retry-migrating-status")
                .request()
                	.withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
                	.withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);
        if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

	/**
	 * Group search through SCIM
	 * 
	 * @param filter
	 *     (optional)
	 * @param sortBy
	 *     (optional)
	 * @param sortOrder
	 *     (optional)
	 * @param startIndex
	 *     (optional)
	 * @param count
	 *     (optional)
	 * @param attributes
	 *     (optional)
	 * @param excludedAttributes
	 *     (optional)
	 * @return
	 *     Response enveloping object with entity of type
	 *     GroupListResponse
	 */
	public CompletableFuture<GroupListResponse> searchGroups(final String filter, final String sortBy, final String sortOrder, final Integer startIndex, final Integer count, final String attributes, final String excludedAttributes) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/scim+json";
		// SCIM group search through query parameters, all optional, mirroring getUserSearch for
		// groups.
		final Class<GroupListResponse> responseObjectClass = GroupListResponse.class;
		Supplier<CompletableFuture<GroupListResponse>> httpCallSupplier = 
			() -> searchGroupsHttpRequest(tenantId, acceptTypeMedia, filter, sortBy, sortOrder, startIndex, count, attributes, excludedAttributes).execute()
					.thenApply(response -> (GroupListResponse) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * GET on the Groups collection, the path that createGroupHttpRequest posts to.
	 */
	protected Request searchGroupsHttpRequest(String tenantId, String acceptType, final String filter, final String sortBy, final String sortOrder, final Integer startIndex, final Integer count, final String attributes, final String excludedAttributes) {
        	Request request = client
                .target(uri)
                .path("/usergroup/scim/v2/Groups")
                .queryParam("filter", CodegenOperationsSupport.asStrings(filter, ""))
                .queryParam("sortBy", CodegenOperationsSupport.asStrings(sortBy, ""))
                .queryParam("sortOrder", CodegenOperationsSupport.asStrings(sortOrder, ""))
                .queryParam("startIndex", CodegenOperationsSupport.asStrings(startIndex, ""))
                .queryParam("count", CodegenOperationsSupport.asStrings(count, ""))
                .queryParam("attributes", CodegenOperationsSupport.asStrings(attributes, ""))
                .queryParam("excludedAttributes", CodegenOperationsSupport.asStrings(excludedAttributes, ""))
            .request()
                .withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
		// GET, so this search can be retried, unlike postGroupsSearch.
		if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}	

	/**
	 * Save tenant migration configurations
	 * 
	 * @param tenant
	 *     (required)
	 * @param migrationReportConfigMapMedia
	 *     (optional)
	 * @return
	 *     Response enveloping object with entity of type
	 *     MigrationReportConfigMapMedia
	 */
	public CompletableFuture<MigrationReportConfigMapMedia> setTenantMigrationConfiguration(@Nonnull final String tenant, final MigrationReportConfigMapMedia migrationReportConfigMapMedia) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.config+json";
		// Writes a tenant's migration configuration. The body argument is optional and uses the
		// same media type as the reply.
		final Class<MigrationReportConfigMapMedia> responseObjectClass = MigrationReportConfigMapMedia.class;
		Supplier<CompletableFuture<MigrationReportConfigMapMedia>> httpCallSupplier = 
			() -> setTenantMigrationConfigurationHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.migration.config+json",  acceptTypeMedia, tenant, migrationReportConfigMapMedia).execute()
					.thenApply(response -> (MigrationReportConfigMapMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * PUT on the tenant configuration path that clearTenantMigrationConfigurationHttpRequest
	 * deletes.
	 */
	protected Request setTenantMigrationConfigurationHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final String tenant, final Object body) {
        	Request request = client
                .target(uri)
                	.path("/usergroup/migration/configuration/tenant/{tenant}")
                    .resolveTemplate("tenant", CodegenOperationsSupport.asString(tenant))
                .request()
                	.withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
                	.withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.PUT)
                .withBody(body)
                .withContextForwardingEnabled(true);
        // PUT, so no retry.
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

	/**
	 * Switch provisioning method of a directory
	 * 
	 * @param body
	 *     (required)
	 * @return
	 *     Response enveloping object with entity of type
	 *     BrokerDirectorySwitchProvisioningResponseMedia
	 */
	public CompletableFuture<BrokerDirectorySwitchProvisioningResponseMedia> switchProvisioningMethod(@Nonnull final BrokerDirectorySwitchProvisioningRequestMedia body) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.response+json";
		// Switches how a directory is provisioned. Request and response have separate media types,
		// and the body is required.
		final Class<BrokerDirectorySwitchProvisioningResponseMedia> responseObjectClass = BrokerDirectorySwitchProvisioningResponseMedia.class;
		Supplier<CompletableFuture<BrokerDirectorySwitchProvisioningResponseMedia>> httpCallSupplier = 
			() -> switchProvisioningMethodHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.request+json",  acceptTypeMedia, body).execute()
					.thenApply(response -> (BrokerDirectorySwitchProvisioningResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * POST to the switch-provisioning path under broker directories.
	 */
	protected Request switchProvisioningMethodHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object body) {
        	Request request = client
                .target(uri)
                		.path("/usergroup/broker/directories/switch-provisioning")
                .request()
                	.withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
                	.withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);
        if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

	/**
	 * Execute Pending Directory Changes
	 * 
	 * @param bulkSyncRequest
	 *     (optional)
	 * @return
	 *     Response enveloping object with entity of type
	 *     BulkSyncResponseMedia
	 */
	public CompletableFuture<BulkSyncResponseMedia> sync(final BulkSyncRequestMedia bulkSyncRequest) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.bulk.sync.response+json";
		// Runs pending directory changes with an optional BulkSyncRequestMedia body. The bulk sync
		// media types differ in prefix from the other media types in this class.
		final Class<BulkSyncResponseMedia> responseObjectClass = BulkSyncResponseMedia.class;
		Supplier<CompletableFuture<BulkSyncResponseMedia>> httpCallSupplier = 
			() -> syncHttpRequest(tenantId, "application/vnd.vmware.horizon.manager.bulk.sync.request+json",  acceptTypeMedia, bulkSyncRequest).execute()
					.thenApply(response -> (BulkSyncResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * POST to /usergroup/sync/bulk. syncDirectoryHttpRequest adds /directories/{id}.
	 */
	protected Request syncHttpRequest(String tenantId, String contentType, String acceptType, final Object body) {
        	Request request = client
                .target(uri)
                	.path("/usergroup/sync/bulk")
                .request()
                	.withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
                	.withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);
        if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

	/**
	 * Synchronize users and groups of the given directory
	 * 
	 * @param id
	 *     (required)
	 * @param bulkSyncRequest
	 *     (optional)
	 * @return
	 *     Response enveloping object with entity of type
	 *     BulkSyncResponseMedia
	 */
	public CompletableFuture<BulkSyncResponseMedia> syncDirectory(@Nonnull final UUID id, final BulkSyncRequestMedia bulkSyncRequest) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.horizon.manager.bulk.sync.response+json";
		// Per-directory form of sync. The media types and reply class are identical, and the only
		// difference is the id in the path.
		final Class<BulkSyncResponseMedia> responseObjectClass = BulkSyncResponseMedia.class;
		Supplier<CompletableFuture<BulkSyncResponseMedia>> httpCallSupplier = 
			() -> syncDirectoryHttpRequest(tenantId, "application/vnd.vmware.horizon.manager.bulk.sync.request+json",  acceptTypeMedia, id, bulkSyncRequest).execute()
					.thenApply(response -> (BulkSyncResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * POST with the id in the path and an optional body.
	 */
	protected Request syncDirectoryHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final UUID id, final Object body) {
        	Request request = client
                .target(uri)
                	.path("/usergroup/sync/bulk/directories/{id}")
                    .resolveTemplate("id", CodegenOperationsSupport.asString(id))
                .request()
                	.withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
                	.withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);
        if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

	/**
	 * Run manual synchronization for given directory
	 * 
	 * @param directoryConfigId
	 *     (required)
	 * @param ignoreSafeGuards
	 *     (optional)
	 * @param overrideSyncMethod
	 *     (optional)
	 * @return
	 *     Response enveloping object with entity of type
	 *     SyncRunStatusMedia
	 */
	public CompletableFuture<SyncRunStatusMedia> syncLiveRun(@Nonnull final UUID directoryConfigId, final Boolean ignoreSafeGuards, final String overrideSyncMethod) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.syncrunstatus.response+json";
		// Starts a manual sync run. The POST has no body, and both options travel as optional
		// query parameters.
		final Class<SyncRunStatusMedia> responseObjectClass = SyncRunStatusMedia.class;
		Supplier<CompletableFuture<SyncRunStatusMedia>> httpCallSupplier = 
			() -> syncLiveRunHttpRequest(tenantId, acceptTypeMedia, directoryConfigId, ignoreSafeGuards, overrideSyncMethod).execute()
					.thenApply(response -> (SyncRunStatusMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * The execute path lies under the same /ldap/sync/{directoryConfigId} root as the executions,
	 * last and profile paths.
	 */
	protected Request syncLiveRunHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryConfigId, final Boolean ignoreSafeGuards, final String overrideSyncMethod) {
        	Request request = client
                .target(uri)
                	.path("/usergroup/ldap/sync/{directoryConfigId}/execute")
                    .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
                .queryParam("ignoreSafeGuards", CodegenOperationsSupport.asStrings(ignoreSafeGuards, ""))
                .queryParam("overrideSyncMethod", CodegenOperationsSupport.asStrings(overrideSyncMethod, ""))
            .request()
                .withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withContextForwardingEnabled(true);
		// POST, so a manual run is never retried automatically.
		if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}	

	/**
	 * Test connectivity to the active directory and get its domains.
	 * 
	 * @param body
	 *     (required)
	 * @return
	 *     Response enveloping object with entity of type
	 *     LdapDirectoryDomainsResponseMedia
	 */
	public CompletableFuture<LdapDirectoryDomainsResponseMedia> testConnectivityToActiveDirectory(@Nonnull final LdapDirectoryConfigMedia body) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldap.directory.domains.response+json";
		// Tests a configuration that is sent in the body, using the LDAP configuration media type,
		// and reads back its domains.
		final Class<LdapDirectoryDomainsResponseMedia> responseObjectClass = LdapDirectoryDomainsResponseMedia.class;
		Supplier<CompletableFuture<LdapDirectoryDomainsResponseMedia>> httpCallSupplier = 
			() -> testConnectivityToActiveDirectoryHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json",  acceptTypeMedia, body).execute()
					.thenApply(response -> (LdapDirectoryDomainsResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * POST to the testconnection path. testConnectivityToActiveDirectoryByFilter uses GET on the
	 * same path with a directoryId query parameter.
	 */
	protected Request testConnectivityToActiveDirectoryHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object body) {
        	Request request = client
                .target(uri)
                		.path("/usergroup/ldap/configurations/testconnection")
                .request()
                	.withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
                	.withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.POST)
                .withBody(body)
                .withContextForwardingEnabled(true);
        if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

	/**
	 * Test connectivity to the active directory by directory Id.
	 * 
	 * @param directoryId
	 *     (required)
	 * @return
	 *     Response enveloping object with entity of type Boolean
	 */
	public CompletableFuture<Boolean> testConnectivityToActiveDirectoryByFilter(@Nonnull final UUID directoryId) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "text/plain";
		// Tests an existing directory by id and returns a text/plain Boolean.
		final Class<Boolean> responseObjectClass = Boolean.class;
		Supplier<CompletableFuture<Boolean>> httpCallSupplier = 
			() -> testConnectivityToActiveDirectoryByFilterHttpRequest(tenantId, acceptTypeMedia, directoryId).execute()
					.thenApply(response -> (Boolean) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * GET on testconnection with directoryId in the query, so unlike the POST form it can be
	 * retried.
	 */
	protected Request testConnectivityToActiveDirectoryByFilterHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryId) {
        	Request request = client
                .target(uri)
                	.path("/usergroup/ldap/configurations/testconnection")
                .queryParam("directoryId", CodegenOperationsSupport.asStrings(directoryId, ""))
            .request()
                .withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.GET)
            .withContextForwardingEnabled(true);
		if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
			request = request.enableRetry();
		}
		return request;
	}	

	/**
	 * Save migration state
	 * 
	 * @param targetSystemName
	 *     (required)
	 * @param migrationStateMedia
	 *     (optional)
	 * @return
	 *     Response enveloping object with entity of type MigrationStateMedia
	 */
	public CompletableFuture<MigrationStateMedia> transitionMigrationState(@Nonnull final String targetSystemName, final MigrationStateMedia migrationStateMedia) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.state+json";
		// Writes a new migration state. The body is optional and shares its media type with the
		// reply.
		final Class<MigrationStateMedia> responseObjectClass = MigrationStateMedia.class;
		Supplier<CompletableFuture<MigrationStateMedia>> httpCallSupplier = 
			() -> transitionMigrationStateHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.migration.state+json",  acceptTypeMedia, targetSystemName, migrationStateMedia).execute()
					.thenApply(response -> (MigrationStateMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * PUT on the same path used by create (POST) and get (GET).
	 */
	protected Request transitionMigrationStateHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final String targetSystemName, final Object body) {
        	Request request = client
                .target(uri)
                	.path("/usergroup/migration/state/{targetSystemName}")
                    .resolveTemplate("targetSystemName", CodegenOperationsSupport.asString(targetSystemName))
                .request()
                	.withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
                	.withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.PUT)
                .withBody(body)
                .withContextForwardingEnabled(true);
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

	/**
	 * Update a Directory at the specified resource
	 * 
	 * @param id
	 *     (required)
	 * @param directoryMedia
	 *     (required)
	 * @return
	 *     Response enveloping object with entity of type DirectoryMedia
	 */
	public CompletableFuture<DirectoryMedia> updateDirectory(@Nonnull final UUID id, @Nonnull final DirectoryMedia directoryMedia) {
    	// media-type hint for response Accept-headers
		final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory+json";
		// Replaces a directory by id with PUT, sending and reading DirectoryMedia.
		final Class<DirectoryMedia> responseObjectClass = DirectoryMedia.class;
		Supplier<CompletableFuture<DirectoryMedia>> httpCallSupplier = 
			() -> updateDirectoryHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.directory+json",  acceptTypeMedia, id, directoryMedia).execute()
					.thenApply(response -> (DirectoryMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * PUT on /usergroup/directories/{id}.
	 */
	protected Request updateDirectoryHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final UUID id, @Nonnull final Object body) {
        	Request request = client
                .target(uri)
                	.path("/usergroup/directories/{id}")
                    .resolveTemplate("id", CodegenOperationsSupport.asString(id))
                .request()
                	.withHeader("x-tenant-id", tenantId)
                    .withAccept(acceptType)
                	.withContentType(contentType)
                .withAuthProvider(authProvider)
                .withHttpMethod(HttpMethod.PUT)
                .withBody(body)
                .withContextForwardingEnabled(true);
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

    /**
     * update or edit a directory
     * @param directoryConfigId
     *            Id of the directory to update
     */
    public CompletableFuture<LdapDirectoryConfigMedia> updateDirectoryConfig(@Nonnull final UUID directoryConfigId, @Nonnull final LdapDirectoryConfigMedia comVmwareVidmUsergroupBrokerConnectorLdapDirectoryConfigMedia) {
        // Replaces an LDAP configuration, with content type and reply type both set to the
        // configuration media type.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json";
        final Class<LdapDirectoryConfigMedia> responseObjectClass = LdapDirectoryConfigMedia.class;
        final Supplier<CompletableFuture<LdapDirectoryConfigMedia>> httpCallSupplier = () ->
            updateDirectoryConfigHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json", acceptTypeMedia, directoryConfigId, comVmwareVidmUsergroupBrokerConnectorLdapDirectoryConfigMedia)
                .execute()
                .thenApply(response -> (LdapDirectoryConfigMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * update or edit a directory
     * @param directoryConfigId
     *            Id of the directory to update
     * @return a {@link Request} initialized
     */
    protected Request updateDirectoryConfigHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Object comVmwareVidmUsergroupBrokerConnectorLdapDirectoryConfigMedia) {
        // PUT on the configuration entry that patchDirectoryConfigHttpRequest patches.
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/configurations/{directoryConfigId}")
                .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupBrokerConnectorLdapDirectoryConfigMedia)
            .withContextForwardingEnabled(true);
        // The enum constants PUT and GET have different names, so this condition is false and the
        // PUT is built without retry.
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * update the group sync info of a directory
     * @param directoryConfigId
     *            Id of the directory for which sync info is to be updated
     * @return group sync info
     */
    public CompletableFuture<LdapGroupSyncInfoMedia> updateGroupSyncInfo(@Nonnull final UUID directoryConfigId, @Nonnull final LdapGroupSyncInfoMedia comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupSyncInfoMedia) {
        final String acceptTypeMedia = "*/*";
        final Class<LdapGroupSyncInfoMedia> responseObjectClass = LdapGroupSyncInfoMedia.class;
        final Supplier<CompletableFuture<LdapGroupSyncInfoMedia>> httpCallSupplier = () ->
            updateGroupSyncInfoHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.directory.sync.profile.groups+json", acceptTypeMedia, directoryConfigId, comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupSyncInfoMedia)
                .execute()
                .thenApply(response -> (LdapGroupSyncInfoMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * update the group sync info of a directory
     * @param directoryConfigId
     *            Id of the directory for which sync info is to be updated
     * @return a {@link Request} initialized
     */
    protected Request updateGroupSyncInfoHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Object comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupSyncInfoMedia) {
        // PUT on the groupinfo path that getAllGroupSyncInfoHttpRequest reads.
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/sync/{directoryConfigId}/profile/groupinfo")
                .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupBrokerConnectorGroupLdapGroupSyncInfoMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Updates existing user attribute mappings
     * @param directoryConfigId
     *            Id of the directory
     * @param comVmwareVidmUsergroupLdapUserAttributeMappingListMedia
     *            List of user attribute mappings ({@link LdapUserAttributeMappingListMedia})
     */
    public CompletableFuture<LdapUserAttributeMappingListMedia> updateLdapUserAttributeMappings(@Nonnull final UUID directoryConfigId, @Nonnull final LdapUserAttributeMappingListMedia comVmwareVidmUsergroupLdapUserAttributeMappingListMedia) {
        // The same attribute mapping list media type is used for content and accept.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json";
        final Class<LdapUserAttributeMappingListMedia> responseObjectClass = LdapUserAttributeMappingListMedia.class;
        final Supplier<CompletableFuture<LdapUserAttributeMappingListMedia>> httpCallSupplier = () ->
            updateLdapUserAttributeMappingsHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json", acceptTypeMedia, directoryConfigId, comVmwareVidmUsergroupLdapUserAttributeMappingListMedia)
                .execute()
                .thenApply(response -> (LdapUserAttributeMappingListMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Updates existing user attribute mappings
     * @param directoryConfigId
     *            Id of the directory
     * @param comVmwareVidmUsergroupLdapUserAttributeMappingListMedia
     *            List of user attribute mappings ({@link LdapUserAttributeMappingListMedia})
     * @return a {@link Request} initialized
     */
    protected Request updateLdapUserAttributeMappingsHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Object comVmwareVidmUsergroupLdapUserAttributeMappingListMedia) {
        // The path is under /usergroup/directoryconfig, not /usergroup/ldap/configurations like
        // the other per-configuration calls.
        Request request = this.client.target(this.uri)
            .path("/usergroup/directoryconfig/{directoryConfigId}/userattributemapping")
                .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupLdapUserAttributeMappingListMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Update provisioning config for the tenant
     * @param id
     *            provisioning config id
     */
    public CompletableFuture<ProvisioningConfigInternalMedia> updateProvisioningConfig(@Nonnull final UUID id, @Nonnull final ProvisioningConfigInternalMedia comVmwareVidmUsergroupProvisioningProvisioningConfigInternalMedia) {
        // Replaces a provisioning config by id, using the same media type as create and get.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json";
        final Class<ProvisioningConfigInternalMedia> responseObjectClass = ProvisioningConfigInternalMedia.class;
        final Supplier<CompletableFuture<ProvisioningConfigInternalMedia>> httpCallSupplier = () ->
            updateProvisioningConfigHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json", acceptTypeMedia, id, comVmwareVidmUsergroupProvisioningProvisioningConfigInternalMedia)
                .execute()
                .thenApply(response -> (ProvisioningConfigInternalMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Update provisioning config for the tenant
     * @param id
     *            provisioning config id
     * @return a {@link Request} initialized
     */
    protected Request updateProvisioningConfigHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final UUID id, @Nonnull final Object comVmwareVidmUsergroupProvisioningProvisioningConfigInternalMedia) {
        // PUT on the per-id config path.
        Request request = this.client.target(this.uri)
            .path("/usergroup/provisioning/config/{id}")
                .resolveTemplate("id", CodegenOperationsSupport.asString(id))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupProvisioningProvisioningConfigInternalMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Bulk update of retention periods
     * @param comVmwareVidmUsergroupBrokerConnectorRetentionPeriodBulkUpdateRequestMedia
     *             ({@link RetentionPeriodBulkUpdateRequestMedia})
     * @return retention period bulk update response
     */
    public CompletableFuture<RetentionPeriodBulkUpdateResponseMedia> updateRetentionPeriod(@Nonnull final RetentionPeriodBulkUpdateRequestMedia comVmwareVidmUsergroupBrokerConnectorRetentionPeriodBulkUpdateRequestMedia) {
        // Bulk retention-period change. Request and response have separate media types.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.response+json";
        final Class<RetentionPeriodBulkUpdateResponseMedia> responseObjectClass = RetentionPeriodBulkUpdateResponseMedia.class;
        final Supplier<CompletableFuture<RetentionPeriodBulkUpdateResponseMedia>> httpCallSupplier = () ->
            updateRetentionPeriodHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.request+json", acceptTypeMedia, comVmwareVidmUsergroupBrokerConnectorRetentionPeriodBulkUpdateRequestMedia)
                .execute()
                .thenApply(response -> (RetentionPeriodBulkUpdateResponseMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Bulk update of retention periods
     * @param comVmwareVidmUsergroupBrokerConnectorRetentionPeriodBulkUpdateRequestMedia
     *             ({@link RetentionPeriodBulkUpdateRequestMedia})
     * @return a {@link Request} initialized
     */
    protected Request updateRetentionPeriodHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final Object comVmwareVidmUsergroupBrokerConnectorRetentionPeriodBulkUpdateRequestMedia) {
        // Uses PATCH on the retention-period bulk path under LDAP configurations.
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/configurations/retention-period/bulk")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PATCH)
            .withBody(comVmwareVidmUsergroupBrokerConnectorRetentionPeriodBulkUpdateRequestMedia)
            .withContextForwardingEnabled(true);
        // PATCH and GET have different names, so no retry.
        if (HttpMethod.PATCH.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Update the configuration of a specific syncclient.
     * @param clientId
     *            syncclient id
     */
    public CompletableFuture<SyncClientConfigurationMedia> updateSyncClientConfiguration(@Nonnull final String clientId, @Nonnull final SyncClientConfigurationMedia comVmwareVidmUsergroupSyncClientConfigurationMedia) {
        // Replaces a sync client configuration addressed by String clientId.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json";
        final Class<SyncClientConfigurationMedia> responseObjectClass = SyncClientConfigurationMedia.class;
        final Supplier<CompletableFuture<SyncClientConfigurationMedia>> httpCallSupplier = () ->
            updateSyncClientConfigurationHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json", acceptTypeMedia, clientId, comVmwareVidmUsergroupSyncClientConfigurationMedia)
                .execute()
                .thenApply(response -> (SyncClientConfigurationMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Update the configuration of a specific syncclient.
     * @param clientId
     *            syncclient id
     * @return a {@link Request} initialized
     */
    protected Request updateSyncClientConfigurationHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final String clientId, @Nonnull final Object comVmwareVidmUsergroupSyncClientConfigurationMedia) {
        // PUT on the per-client path.
        Request request = this.client.target(this.uri)
            .path("/usergroup/syncclientconfigurations/{clientId}")
                .resolveTemplate("clientId", CodegenOperationsSupport.asString(clientId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupSyncClientConfigurationMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Update of directory's sync profile
     * @param directoryConfigId
     *            Id of the ldap directoryconfig
     */
    public CompletableFuture<LdapDirectorySyncProfileMedia> updateSyncProfile(@Nonnull final UUID directoryConfigId, @Nonnull final LdapDirectorySyncProfileMedia comVmwareVidmUsergroupBrokerConnectorLdapDirectorySyncProfileMedia) {
        // Replaces the sync profile of a configuration, using the sync profile media type in both
        // directions.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory.sync.profile+json";
        final Class<LdapDirectorySyncProfileMedia> responseObjectClass = LdapDirectorySyncProfileMedia.class;
        final Supplier<CompletableFuture<LdapDirectorySyncProfileMedia>> httpCallSupplier = () ->
            updateSyncProfileHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.directory.sync.profile+json", acceptTypeMedia, directoryConfigId, comVmwareVidmUsergroupBrokerConnectorLdapDirectorySyncProfileMedia)
                .execute()
                .thenApply(response -> (LdapDirectorySyncProfileMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Update of directory's sync profile
     * @param directoryConfigId
     *            Id of the ldap directoryconfig
     * @return a {@link Request} initialized
     */
    protected Request updateSyncProfileHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Object comVmwareVidmUsergroupBrokerConnectorLdapDirectorySyncProfileMedia) {
        // PUT on /ldap/sync/{directoryConfigId}/profile, the parent of the userinfo and groupinfo
        // paths.
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/sync/{directoryConfigId}/profile")
                .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupBrokerConnectorLdapDirectorySyncProfileMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Update sync schedule of a directory
     * @param directoryConfigId
     *            Id of the directory
     */
    public CompletableFuture<LdapDirectorySyncScheduleMedia> updateSyncSchedule(@Nonnull final UUID directoryConfigId, @Nonnull final LdapDirectorySyncScheduleMedia comVmwareVidmUsergroupBrokerLdapDirectorySyncScheduleMedia) {
        // Replaces the sync schedule of a configuration, reading back
        // LdapDirectorySyncScheduleMedia.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory.sync.schedule+json";
        final Class<LdapDirectorySyncScheduleMedia> responseObjectClass = LdapDirectorySyncScheduleMedia.class;
        final Supplier<CompletableFuture<LdapDirectorySyncScheduleMedia>> httpCallSupplier = () ->
            updateSyncScheduleHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.directory.sync.schedule+json", acceptTypeMedia, directoryConfigId, comVmwareVidmUsergroupBrokerLdapDirectorySyncScheduleMedia)
                .execute()
                .thenApply(response -> (LdapDirectorySyncScheduleMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Update sync schedule of a directory
     * @param directoryConfigId
     *            Id of the directory
     * @return a {@link Request} initialized
     */
    protected Request updateSyncScheduleHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Object comVmwareVidmUsergroupBrokerLdapDirectorySyncScheduleMedia) {
        // PUT on /ldap/sync/{directoryConfigId}/schedule.
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/sync/{directoryConfigId}/schedule")
                .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupBrokerLdapDirectorySyncScheduleMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Updates existing user attribute definitions for given tenant
     */
    public CompletableFuture<UserAttributeDefinitionListMedia> updateUserAttributeDefinitions(@Nonnull final UserAttributeDefinitionListMedia comVmwareVidmUsergroupUserAttributeDefinitionListMedia) {
        // The media type used for both directions is the user attribute alias list type, and the
        // reply is read as UserAttributeDefinitionListMedia.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.userattributealias.list+json";
        final Class<UserAttributeDefinitionListMedia> responseObjectClass = UserAttributeDefinitionListMedia.class;
        final Supplier<CompletableFuture<UserAttributeDefinitionListMedia>> httpCallSupplier = () ->
            updateUserAttributeDefinitionsHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.userattributealias.list+json", acceptTypeMedia, comVmwareVidmUsergroupUserAttributeDefinitionListMedia)
                .execute()
                .thenApply(response -> (UserAttributeDefinitionListMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * Updates existing user attribute definitions for given tenant
     * @return a {@link Request} initialized
     */
    protected Request updateUserAttributeDefinitionsHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final Object comVmwareVidmUsergroupUserAttributeDefinitionListMedia) {
        // PUT on /usergroup/userattributedefinitions, with no template or query.
        Request request = this.client.target(this.uri)
            .path("/usergroup/userattributedefinitions")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupUserAttributeDefinitionListMedia)
            .withContextForwardingEnabled(true);
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * update the user sync info of a directory
     * @param directoryConfigId
     *            Id of the directory for which sync info is to be updated
     * @return user sync info
     */
    public CompletableFuture<LdapUsersInfoMedia> updateUserSyncInfo(@Nonnull final UUID directoryConfigId, @Nonnull final LdapUsersInfoMedia comVmwareVidmUsergroupBrokerConnectorUserLdapUsersInfoMedia) {
        final String acceptTypeMedia = "*/*";
        final Class<LdapUsersInfoMedia> responseObjectClass = LdapUsersInfoMedia.class;
        final Supplier<CompletableFuture<LdapUsersInfoMedia>> httpCallSupplier = () ->
            updateUserSyncInfoHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.ldap.users.info+json", acceptTypeMedia, directoryConfigId, comVmwareVidmUsergroupBrokerConnectorUserLdapUsersInfoMedia)
                .execute()
                .thenApply(response -> (LdapUsersInfoMedia) response.deserialize(responseObjectClass));
        return httpCallSupplier.get();
    }

    /**
     * update the user sync info of a directory
     * @param directoryConfigId
     *            Id of the directory for which sync info is to be updated
     * @return a {@link Request} initialized
     */
    protected Request updateUserSyncInfoHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Object comVmwareVidmUsergroupBrokerConnectorUserLdapUsersInfoMedia) {
        // PUT on the userinfo path that getAllUserSyncInfoHttpRequest reads.
        Request request = this.client.target(this.uri)
            .path("/usergroup/ldap/sync/{directoryConfigId}/profile/userinfo")
                .resolveTemplate("directoryConfigId", CodegenOperationsSupport.asString(directoryConfigId))
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withAccept(acceptType)
            .withContentType(contentType)
            .withAuthProvider(this.authProvider)
            .withHttpMethod(HttpMethod.PUT)
            .withBody(comVmwareVidmUsergroupBrokerConnectorUserLdapUsersInfoMedia)
            .withContextForwardingEnabled(true);
        // PUT, so the check is false and retry stays off.
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

}
