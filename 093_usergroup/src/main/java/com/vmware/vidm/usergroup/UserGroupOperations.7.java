package com.vmware.vidm.usergroup;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.usergroup.broker.LdapDirectorySyncScheduleMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectorySyncProfileMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupSyncInfoMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalMedia;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Client for the usergroup service at API version 3.0. Every public method has the same shape: a
 * protected builder assembles the Request, then the public method executes it and casts the
 * deserialized body to the expected media class. The builders are protected, so a subclass can
 * change a request without copying the response handling.
 */
@Gateway(service = "usergroup", version = Version.V3_0)
public class UserGroupOperations {

    /**
     * Base address. Each builder appends an absolute path that starts with /usergroup.
     */
    protected final URI uri;

    /**
     * Sent as the x-tenant-id header on every call. The public methods always pass this field.
     * Only the protected builders accept a different tenant value.
     */
    protected final String tenantId;

    /**
     * Attached to every request built here.
     */
    protected final AuthProvider authProvider;

    protected final HttpClient client;

    /**
     * Read only by the retry checks below. Those checks pass only for GET, so no request in this
     * class is retried, whatever this holds.
     */
    protected boolean retryEnabled;

    /**
     * update or edit a directory
     * @param directoryConfigId
     *            Id of the directory to update
     */
    public CompletableFuture<LdapDirectoryConfigMedia> updateDirectoryConfig(@Nonnull final UUID directoryConfigId, @Nonnull final LdapDirectoryConfigMedia comVmwareVidmUsergroupBrokerConnectorLdapDirectoryConfigMedia) {
        // The same vendor media type is sent and expected back, so Accept and Content-Type match
        // here.
        final String acceptTypeMedia = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json";
        final Class<LdapDirectoryConfigMedia> responseObjectClass = LdapDirectoryConfigMedia.class;
        // Each get() builds a fresh Request. It is called once below, so one PUT goes out per
        // invocation.
        final Supplier<CompletableFuture<LdapDirectoryConfigMedia>> httpCallSupplier = () ->
            updateDirectoryConfigHttpRequest(this.tenantId, "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json", acceptTypeMedia, directoryConfigId, comVmwareVidmUsergroupBrokerConnectorLdapDirectoryConfigMedia)
                .execute()
                .thenApply(response -> (LdapDirectoryConfigMedia) response.deserialize(responseObjectClass));
        // Returns without waiting. The deserialize and cast run in thenApply when the response
        // arrives. If the body does not map to the media class, the returned future completes
        // exceptionally instead of throwing here.
        return httpCallSupplier.get();
    }

    /**
     * update or edit a directory
     * @param directoryConfigId
     *            Id of the directory to update
     * @return a {@link Request} initialized
     */
    protected Request updateDirectoryConfigHttpRequest(final String tenantId, final String contentType, final String acceptType, @Nonnull final UUID directoryConfigId, @Nonnull final Object comVmwareVidmUsergroupBrokerConnectorLdapDirectoryConfigMedia) {
        // The UUID's string form replaces the placeholder, giving
        // /usergroup/ldap/configurations/<uuid>.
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
        // Both operands are fixed enum names, so this holds only when the method is GET. For this
        // PUT it is always false and retryEnabled has no effect. The check would start to matter
        // only if the method became GET.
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
        // Any response type is accepted while a vendor type is sent. The body is still read as
        // LdapGroupSyncInfoMedia, so the reply must map onto that class.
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
        // The directory id goes in the middle of the path, before /profile/groupinfo.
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
        // Same fixed comparison against GET, so it is never true for this PUT.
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
        // Request and response share the attribute mapping list media type.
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
        // This path sits under /usergroup/directoryconfig, not /usergroup/ldap like the other
        // directory calls.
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
        // Never true for PUT. Only a GET request would be marked for retry.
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
        // The internal provisioning config type is used in both directions.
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
        // The id here is the provisioning config id, not a directory id.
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
        // PUT never equals GET, so this request is not retried.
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
        // This is the only call in this class whose request and response media types differ. A
        // bulk update request goes out and a bulk update response comes back.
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
        // There is no path parameter, so the body alone says which retention periods change. This
        // is also the only PATCH in this class.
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
        // PATCH compared with GET is always false, so no retry.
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
        // The syncclient configuration type is used for both Content-Type and Accept.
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
        // clientId is a plain String rather than a UUID and goes into the path through asString.
        // @Nonnull does not enforce anything at runtime by itself.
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
        // Never true for PUT, so retryEnabled is ignored.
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
        // The sync profile type is used for both directions. The group and user info calls below
        // use other types even though they share the /profile path.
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
        // Parent path of the groupinfo and userinfo updates. This call replaces the profile
        // itself.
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
        // Fixed PUT against GET comparison, so it is always false.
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
        // The sync schedule type is used for both directions.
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
        // Same /usergroup/ldap/sync/{directoryConfigId} prefix as the profile calls, ending in
        // /schedule.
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
        // Always false for PUT, so no retry.
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }

    /**
     * Updates existing user attribute definitions for given tenant
     */
    public CompletableFuture<UserAttributeDefinitionListMedia> updateUserAttributeDefinitions(@Nonnull final UserAttributeDefinitionListMedia comVmwareVidmUsergroupUserAttributeDefinitionListMedia) {
        // The body and result are attribute definition lists, but the media type sent and accepted
        // is the userattributealias list type.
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
        // There is no path parameter, so only the x-tenant-id header selects whose definitions are
        // updated.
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
        // PUT never matches GET here, so retry stays off.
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
        // As in updateGroupSyncInfo, any response type is accepted, but the body is still
        // deserialized into LdapUsersInfoMedia.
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
        // Sibling of the groupinfo path under the same directory's profile.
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
        // Always false for PUT, so retryEnabled has no effect on this request.
        if (HttpMethod.PUT.name().equals(HttpMethod.GET.name()) && this.retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }
}
