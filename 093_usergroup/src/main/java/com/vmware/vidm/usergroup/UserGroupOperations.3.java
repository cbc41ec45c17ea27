package com.vmware.vidm.usergroup;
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
import com.vmware.vidm.usergroup.broker.BrokerSyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionList;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupSyncInfoMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.migration.CreateMigrationReportMedia;
import com.vmware.vidm.usergroup.migration.config.MigrationReportConfigMapMedia;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the usergroup service. Every request carries the tenant id header, the auth provider
 * and context forwarding. Each public method returns a future that completes with the deserialized
 * response body.
 */
@Gateway(service = "usergroup", version = Version.V3_0)
public class UserGroupOperations {
    private static final Logger log = LoggerFactory.getLogger(UserGroupOperations.class);

    protected final URI uri;

    protected final String tenantId;

    protected final AuthProvider authProvider;

    protected final HttpClient client;

    protected final EECacheClient cacheClient;

    protected final MetricsPublisher metricsPublisher;

    /**
     * Mutable and false by default. It is read each time a request is built, so changing it
     * affects only requests built afterwards.
     */
    protected boolean retryEnabled = false;

    /**
    * Creates a migration report
    *
    * @param migrationReportMedia Migration report data to create the report
    * @return Response
    */
    public CompletableFuture<Response> generateMigrationReport(final CreateMigrationReportMedia migrationReportMedia) {
        // The request sets only a content type and no Accept header. The body is deserialized into
        // the generic Response type rather than a specific media class.
        Class<Response> responseObjectClass = Response.class;

        Supplier<CompletableFuture<Response>> httpCallSupplier = () -> generateMigrationReportHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.migration.create.report+json", migrationReportMedia).execute()
        .thenApply(response -> response.<Response>deserialize(responseObjectClass));

        // The supplier is invoked at once, so the HTTP call starts when this method is called, not
        // when the future is consumed.
        return httpCallSupplier.get();
    }

    protected Request generateMigrationReportHttpRequest(String tenantId, String contentType, final Object migrationReportMedia) {
        Request request = client.target(uri)
            .path("/usergroup/migration/reports")
            .request()
            .withHeader("x-tenant-id", tenantId)
            .withContentType(contentType)
            .withAuthProvider(authProvider)
            .withHttpMethod(HttpMethod.POST)
            .withBody(migrationReportMedia)
            .withContextForwardingEnabled(true);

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
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory.list+json";

        Class<BrokerDirectoryList> responseObjectClass = BrokerDirectoryList.class;

        Supplier<CompletableFuture<BrokerDirectoryList>> httpCallSupplier = () -> getAllDirectoriesHttpRequest(tenantId, acceptTypeMedia, excludeInternalDomain).execute()
        .thenApply(response -> response.<BrokerDirectoryList>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * excludeInternalDomain is optional and is passed to the query through asStrings with an empty
     * fallback.
     */
    protected Request getAllDirectoriesHttpRequest(String tenantId, String acceptType, final Boolean excludeInternalDomain) {
        Request request = client.target(uri)
            .path("/usergroup/broker/directories")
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
    * Gets Group Sync info for Directory Configuration
    *
    * @param directoryConfigId Id of Directory configuration for which to get Group Sync Info (required)
    * @return LdapGroupSyncInfoMedia
    */
    public CompletableFuture<LdapGroupSyncInfoMedia> getAllGroupSyncInfo(@Nonnull final UUID directoryConfigId) {
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory.sync.profile.groups+json";

        Class<LdapGroupSyncInfoMedia> responseObjectClass = LdapGroupSyncInfoMedia.class;

        Supplier<CompletableFuture<LdapGroupSyncInfoMedia>> httpCallSupplier = () -> getAllGroupSyncInfoHttpRequest(tenantId, acceptTypeMedia, directoryConfigId).execute()
        .thenApply(response -> response.<LdapGroupSyncInfoMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAllGroupSyncInfoHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryConfigId) {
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
        // The accept type is resolved before any future is created. An unsupported returnTypeClass
        // therefore throws IllegalArgumentException directly to the caller instead of completing
        // the future exceptionally.
        String acceptTypeMedia = getAllLdapDirectoryConfigsAcceptType(returnTypeClass);

        Class<T> responseObjectClass = returnTypeClass;

        Supplier<CompletableFuture<T>> httpCallSupplier = () -> getAllLdapDirectoryConfigsHttpRequest(tenantId, acceptTypeMedia, excludeInternalDomain).execute()
        .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Types are compared by fully qualified name, not by Class identity. Only the two names below
     * are accepted, and each maps to one media type. To support another return type, add its name
     * and media type here.
     */
    protected static String getAllLdapDirectoryConfigsAcceptType(Class<?> returnTypeClass) {
        if (returnTypeClass.getName().equals("com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedList")) {
            return "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list.extended+json";
        }
        if (returnTypeClass.getName().equals("com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigList")) {
            return "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.list+json";
        }
        throw new IllegalArgumentException("Return type class name is not supported for this request");
    }

    protected Request getAllLdapDirectoryConfigsHttpRequest(String tenantId, String acceptType, final Boolean excludeInternalDomain) {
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
        // The health endpoint answers in plain text, and the body is deserialized into a Boolean.
        String acceptTypeMedia = "text/plain";

        Class<Boolean> responseObjectClass = Boolean.class;

        Supplier<CompletableFuture<Boolean>> httpCallSupplier = () -> getAllOkHttpRequest(tenantId, acceptTypeMedia).execute()
        .thenApply(response -> response.<Boolean>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAllOkHttpRequest(String tenantId, String acceptType) {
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
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldapsyncexecution.list+json";

        Class<SyncExecutionList> responseObjectClass = SyncExecutionList.class;

        Supplier<CompletableFuture<SyncExecutionList>> httpCallSupplier = () -> getAllSyncExecutionsHttpRequest(tenantId, acceptTypeMedia, directoryConfigId, start, size).execute()
        .thenApply(response -> response.<SyncExecutionList>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * start and size are sent as query parameters. start is the index of the first execution and
     * size is how many executions to return. No range check is made here.
     */
    protected Request getAllSyncExecutionsHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Integer start, @Nonnull final Integer size) {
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
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldap.users.info+json";

        Class<LdapUsersInfoMedia> responseObjectClass = LdapUsersInfoMedia.class;

        Supplier<CompletableFuture<LdapUsersInfoMedia>> httpCallSupplier = () -> getAllUserSyncInfoHttpRequest(tenantId, acceptTypeMedia, directoryConfigId).execute()
        .thenApply(response -> response.<LdapUsersInfoMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getAllUserSyncInfoHttpRequest(String tenantId, String acceptType, @Nonnull final UUID directoryConfigId) {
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
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.migration.config+json";

        Class<MigrationReportConfigMapMedia> responseObjectClass = MigrationReportConfigMapMedia.class;

        Supplier<CompletableFuture<MigrationReportConfigMapMedia>> httpCallSupplier = () -> getDefaultMigrationConfigurationHttpRequest(tenantId, acceptTypeMedia).execute()
        .thenApply(response -> response.<MigrationReportConfigMapMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getDefaultMigrationConfigurationHttpRequest(String tenantId, String acceptType) {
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
        // The accept type is part of the cache key, so it must be fixed before the key is built.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory.list+json";

        // The key is computed once and reused for both the cache lookup and the request header.
        // This keeps the cached entry and the server-side key the same.
        String cacheKey = getDirectoriesCacheKey(tenantId, acceptTypeMedia, includeDirectoryDeletions, excludeInternalDomain);

        Class<DirectoryListMedia> responseObjectClass = DirectoryListMedia.class;

        // Built as a supplier so that, when a cache is configured, the HTTP call runs only on a
        // cache miss.
        Supplier<CompletableFuture<DirectoryListMedia>> httpCallSupplier = () -> getDirectoriesHttpRequest(tenantId, cacheKey, acceptTypeMedia, includeDirectoryDeletions, excludeInternalDomain).execute()
        .thenApply(response -> response.<DirectoryListMedia>deserialize(responseObjectClass));

        // A null cacheClient disables the cache entirely, and every call goes straight to HTTP.
        if (cacheClient != null) {
            // Uses the same template string as getDirectoriesCacheKey. Metrics are then reported
            // under the key space the key was built from.
            String cacheKeySpace = CodegenOperationsSupport.getKeySpace("", "DIRECTORY--UGS--{x-tenant-id}");
            // If the value is not a DirectoryListMedia, the cast fails inside thenApply. The
            // failure is handled by the exceptionally stage below, so it acts like a miss.
            return cacheClient.getQuietly(cacheKey)
            .thenApply(optional -> optional.map(DirectoryListMedia.class::cast))
            .exceptionally(e -> {
                // Any cache failure, whether a lookup error or a bad cast, is logged and turned
                // into an empty result. A cache problem therefore never fails the call; it falls
                // back to HTTP.
                log.warn("Failed to get from eecache [key{}]", cacheKey, e);
                return Optional.empty();
            })
            .thenCompose(optional -> CodegenOperationsSupport.publishEECacheMetrics(metricsPublisher, cacheClient.getPartition(), cacheKeySpace, optional)
                .<CompletionStage<DirectoryListMedia>>map(CompletableFuture::completedFuture)
                .orElseGet(httpCallSupplier));
        }

        return httpCallSupplier.get();
    }

    /**
     * Static and built only from its arguments, so the same tenant, accept type, flags and method
     * always produce the same key. The template and method passed here must stay in step with
     * getDirectories and getDirectoriesHttpRequest.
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

    /**
     * The cache key header is always sent. The enabled header tells the server whether this client
     * has a cache, and is "false" when cacheClient is null.
     */
    protected Request getDirectoriesHttpRequest(String tenantId, String cacheKey, String acceptType, final Boolean includeDirectoryDeletions, final Boolean excludeInternalDomain) {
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

        // Retry is added only when retryEnabled is set. The GET comparison here is always true.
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
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.directory+json";

        Class<DirectoryMedia> responseObjectClass = DirectoryMedia.class;

        Supplier<CompletableFuture<DirectoryMedia>> httpCallSupplier = () -> getDirectoryHttpRequest(tenantId, acceptTypeMedia, id, excludeInternalDomain).execute()
        .thenApply(response -> response.<DirectoryMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * id is required and goes into the path. excludeInternalDomain is optional and goes into the
     * query.
     */
    protected Request getDirectoryHttpRequest(String tenantId, String acceptType, @Nonnull final UUID id, final Boolean excludeInternalDomain) {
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
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory+json";

        Class<BrokerDirectoryMedia> responseObjectClass = BrokerDirectoryMedia.class;

        Supplier<CompletableFuture<BrokerDirectoryMedia>> httpCallSupplier = () -> getDirectoryByIdHttpRequest(tenantId, acceptTypeMedia, id, excludeInternalDomain).execute()
        .thenApply(response -> response.<BrokerDirectoryMedia>deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    protected Request getDirectoryByIdHttpRequest(String tenantId, String acceptType, @Nonnull final UUID id, final Boolean excludeInternalDomain) {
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
        // Same rule as getAllLdapDirectoryConfigs: an unsupported type throws
        // IllegalArgumentException before any request is made.
        String acceptTypeMedia = getDirectoryConfigAcceptType(returnTypeClass);

        Class<T> responseObjectClass = returnTypeClass;

        Supplier<CompletableFuture<T>> httpCallSupplier = () -> getDirectoryConfigHttpRequest(tenantId, acceptTypeMedia, directoryConfigId, excludeInternalDomain).execute()
        .thenApply(response -> response.deserialize(responseObjectClass));

        return httpCallSupplier.get();
    }

    /**
     * Accepts only the extended and the plain configuration media classes, matched by fully
     * qualified name. Any other type throws.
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
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.broker.directory.syncclientconfiguration+json";

        Class<BrokerSyncClientConfigurationMedia> responseObjectClass = BrokerSyncClientConfigurationMedia.class;

        Supplier<CompletableFuture<BrokerSyncClientConfigurationMedia>> httpCallSupplier = () -> getDirectorySyncClientByIdHttpRequest(tenantId, acceptTypeMedia, id).execute()
        .thenApply(response -> response.<BrokerSyncClientConfigurationMedia>deserialize(responseObjectClass));

        // No cache is used for this call. The request is sent as soon as the method is called.
        return httpCallSupplier.get();
    }

}
