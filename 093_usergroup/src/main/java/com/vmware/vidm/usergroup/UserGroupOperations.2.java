package com.vmware.vidm.usergroup;

import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.usergroup.broker.BrokerSyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalMedia;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Operations of the user group service
 */
@Gateway(service = "usergroup", version = Version.V3_0)
public class UserGroupOperations {

    /**
     * Target of every request; each builder appends its own path under /usergroup to it.
     */
    protected final URI uri;
    /**
     * Sent as the x-tenant-id header on every request built here. Each builder takes it as a
     * parameter, and the public operations always pass this field.
     */
    protected final String tenantId;
    /**
     * Attached to every request through withAuthProvider.
     */
    protected final AuthProvider authProvider;
    /**
     * A fresh Request is built from this client on every operation call; none is reused between
     * calls.
     */
    protected final HttpClient client;
    /**
     * Read each time a request is built. Of the builders in this class, only the GET export
     * request has a check that can pass, so this flag changes nothing for the POST and DELETE
     * operations.
     */
    protected boolean retryEnabled = false;

    /**
     * Create a provisioning configuration.
     *
     * @param provisioningConfigMedia (required)
     * @request.body.contentType application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json
     * @return CompletableFuture of ProvisioningConfigInternalMedia
     */
    public CompletableFuture<ProvisioningConfigInternalMedia> createProvisioningConfig(@Nonnull final ProvisioningConfigInternalMedia provisioningConfigMedia) {
        // The request asks for the same media type it sends as its body.
        String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json";
        // Deserialization runs in thenApply after the call completes, so a body that does not map
        // to this class fails the returned future, not this call.
        Class<ProvisioningConfigInternalMedia> responseObjectClass = ProvisioningConfigInternalMedia.class;

        // The supplier is invoked at once below, so the request is built and sent on the calling
        // thread. An exception while building it is thrown from this method rather than completing
        // the returned future exceptionally.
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
     * Builds the POST for createProvisioningConfig without sending it. The tenantId parameter
     * shadows the field, and a subclass overriding this builder changes what
     * createProvisioningConfig sends.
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

    /**
     * Restricted directories are created under the internal directories path, not the broker or
     * plain directory paths used by the delete operations.
     */
    protected Request createRestrictedDirectoryHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object restrictedDirectoryMedia) {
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

    /**
     * The created configuration is later addressed by clientId under this same path in
     * deleteSyncClientConfigurationHttpRequest.
     */
    protected Request createSyncClientConfigurationHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object syncClientConfigurationMedia) {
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
        // The SCIM media type is used for both the body and the accept header. createUserWithUuid
        // sends the same resource type to a migration path instead.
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

    /**
     * Same body type and media types as createUserHttpRequest; only the path differs.
     */
    protected Request createUserWithUuidHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final Object userResource) {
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
        // No accept type is set for this delete, and the result is deserialized as Response rather
        // than as a media class.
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

    /**
     * The id is rendered with asString and substituted into the {id} placeholder. The name given
     * to resolveTemplate must match the placeholder in the path, or the template stays unresolved.
     */
    protected Request deleteDirectoryHttpRequest(String tenantId, @Nonnull final UUID id) {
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
        // Unlike deleteDirectory, which targets the plain directories path, this targets the
        // broker directories path and asks for a task id media in return.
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
        // The result is deserialized as Response; no accept type is set.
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

    /**
     * The configuration id is substituted into the ldap configurations path.
     */
    protected Request deleteDirectoryConfigHttpRequest(String tenantId, @Nonnull final UUID directoryConfigId) {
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
        // The group id goes into the SCIM Groups path; no accept type is set.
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
        // Same path as createProvisioningConfig with the id appended.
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
        // clientId is a String, not a UUID, so no format is enforced before it is put into the
        // path.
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

    /**
     * clientId is rendered with asString and substituted into the {clientId} placeholder.
     */
    protected Request deleteSyncClientConfigurationHttpRequest(String tenantId, @Nonnull final String clientId) {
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
        // The tenant to delete goes in the path, while the x-tenant-id header still carries this
        // instance's tenantId; nothing here requires the two to be equal.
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
        // The user id goes into the SCIM Users path, the same base path that createUser posts to.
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
        // The report is requested as octet-stream but deserialized into a String.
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

    /**
     * targetSystemName fills the path and entityType is sent as the entityType query parameter.
     */
    protected Request exportMigrationReportHttpRequest(String tenantId, String acceptType, @Nonnull final String targetSystemName, @Nonnull final String entityType) {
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

        // The GET name is compared with this builder's own method, so here retry depends only on
        // retryEnabled.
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
        // The accept type differs from the content type: tenant ids are sent and a tenant domains
        // list is requested back.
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
        // id and action are marked required, but the body carries no @Nonnull.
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

    /**
     * id fills the path and action is sent as the action query parameter, while the body travels
     * with the broker sync client configuration media type.
     */
    protected Request generateCredentialsForSyncClientHttpRequest(String tenantId, String contentType, String acceptType, @Nonnull final UUID id, @Nonnull final String action, final Object brokerSyncClientConfigurationMedia) {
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

}
