package com.vmware.vidm.usergroup;

import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningRequestMedia;
import com.vmware.vidm.usergroup.broker.BrokerDirectorySwitchProvisioningResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryDomainsResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncRunStatusMedia;
import com.vmware.vidm.usergroup.migration.MigrationStateMedia;
import com.vmware.vidm.usergroup.migration.config.MigrationReportConfigMapMedia;
import com.vmware.vidm.usergroup.scim2.GroupListResponse;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncRequestMedia;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncResponseMedia;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Client operations that build and send HTTP requests to the usergroup service endpoints.
 */
@Gateway(service = "usergroup", version = Version.V3_0)
public class UserGroupOperations {

	/**
	 * Base address every request in this class is resolved against. Each builder appends its own
	 * path to it.
	 */
	protected final URI uri;
	protected final String tenantId;
	protected final AuthProvider authProvider;
	protected final HttpClient client;
	/**
	 * Defaults to false. Only the GET builders consult it, so setting it affects searchGroups and
	 * the directoryId connectivity test alone.
	 */
	protected boolean retryEnabled = false;
	
	/**
	 * Builds the provisioning-error reset call. The tenantId argument becomes the x-tenant-id
	 * header, while tenant and config travel separately as query parameters. They are independent
	 * values and are not checked against each other. No Accept header is set, so the response
	 * format is left to the server.
	 */
	protected Request resetNonRetryableProvisioningErrorsHttpRequest( 
        String tenantId, 
        final String contentType, 
		@Nonnull final String tenant, 
		@Nonnull final UUID config, final Object body) {
        	// The body is attached as given, including null, and no argument is validated here
        	// beyond the Nonnull annotations.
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
		// The literal is this request's own method and is compared with the GET name. The test
		// therefore fails and enableRetry is skipped whatever retryEnabled holds, so a
		// non-idempotent POST is sent once.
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
		// Passed to deserialize so the response body is read as this type. The cast that follows
		// must name the same class.
		final Class<RetryMigratingStatusResponseMedia> responseObjectClass = RetryMigratingStatusResponseMedia.class;
		// The lambda reads the tenantId field when it runs, not when it is created, so each get()
		// builds a new Request from the current state.
		Supplier<CompletableFuture<RetryMigratingStatusResponseMedia>> httpCallSupplier = 
			() -> retrySwitchProvisioningStatusUpdateHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.retry.migrating.status.request+json",  acceptTypeMedia, body).execute()
					.thenApply(response -> (RetryMigratingStatusResponseMedia) response.deserialize(responseObjectClass));
		// Invoked once, immediately. A failed call completes the returned future exceptionally
		// rather than being resent.
		return httpCallSupplier.get(); 
	}

	/**
	 * Both the body and the response use dedicated vendor media types that differ between request
	 * and response. Changing one side does not change the other.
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
        // Same fixed outcome as every POST builder: the comparison against the GET name is false,
        // so no retry is added.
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
		// The Accept type here is the SCIM media type rather than a vendor type, matching the
		// scim/v2 path.
		final Class<GroupListResponse> responseObjectClass = GroupListResponse.class;
		Supplier<CompletableFuture<GroupListResponse>> httpCallSupplier = 
			() -> searchGroupsHttpRequest(tenantId, acceptTypeMedia, filter, sortBy, sortOrder, startIndex, count, attributes, excludedAttributes).execute()
					.thenApply(response -> (GroupListResponse) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * All seven parameters are optional and each is turned into a query parameter through
	 * asStrings. Nothing is sent as a body, so no Content-Type is set. startIndex and count are
	 * passed through unchanged with no range check on this side.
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
		// For GET the literal matches the GET name, so retry is added exactly when retryEnabled is
		// true. Repeating a read is harmless.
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
		final Class<MigrationReportConfigMapMedia> responseObjectClass = MigrationReportConfigMapMedia.class;
		Supplier<CompletableFuture<MigrationReportConfigMapMedia>> httpCallSupplier = 
			() -> setTenantMigrationConfigurationHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.migration.config+json",  acceptTypeMedia, tenant, migrationReportConfigMapMedia).execute()
					.thenApply(response -> (MigrationReportConfigMapMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * The tenant argument fills the {tenant} path segment, while tenantId goes in the header. A
	 * caller can therefore address a tenant other than the one in x-tenant-id. Content-Type and
	 * Accept are the same media type, so the saved configuration comes back in the shape it was
	 * sent.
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
        // PUT is compared with the GET name, so this replace call is never marked for retry.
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
		final Class<BrokerDirectorySwitchProvisioningResponseMedia> responseObjectClass = BrokerDirectorySwitchProvisioningResponseMedia.class;
		Supplier<CompletableFuture<BrokerDirectorySwitchProvisioningResponseMedia>> httpCallSupplier = 
			() -> switchProvisioningMethodHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.request+json",  acceptTypeMedia, body).execute()
					.thenApply(response -> (BrokerDirectorySwitchProvisioningResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * The request and response media types differ, as with the other broker calls.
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
		final Class<BulkSyncResponseMedia> responseObjectClass = BulkSyncResponseMedia.class;
		Supplier<CompletableFuture<BulkSyncResponseMedia>> httpCallSupplier = 
			() -> syncHttpRequest(tenantId, "application/vnd.vmware.horizon.manager.bulk.sync.request+json",  acceptTypeMedia, bulkSyncRequest).execute()
					.thenApply(response -> (BulkSyncResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * Bulk sync without a directory in the path. It shares both media types with syncDirectory, so
	 * the two accept and return the same payload shape.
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
		final Class<BulkSyncResponseMedia> responseObjectClass = BulkSyncResponseMedia.class;
		Supplier<CompletableFuture<BulkSyncResponseMedia>> httpCallSupplier = 
			() -> syncDirectoryHttpRequest(tenantId, "application/vnd.vmware.horizon.manager.bulk.sync.request+json",  acceptTypeMedia, id, bulkSyncRequest).execute()
					.thenApply(response -> (BulkSyncResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * Same payload as syncHttpRequest. The only difference is that the directory UUID is resolved
	 * into the path.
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
        // POST is compared with the GET name, so a sync request is never retried automatically.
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
		final Class<SyncRunStatusMedia> responseObjectClass = SyncRunStatusMedia.class;
		Supplier<CompletableFuture<SyncRunStatusMedia>> httpCallSupplier = 
			() -> syncLiveRunHttpRequest(tenantId, acceptTypeMedia, directoryConfigId, ignoreSafeGuards, overrideSyncMethod).execute()
					.thenApply(response -> (SyncRunStatusMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * A POST with no body, so only Accept is set and no Content-Type is sent. ignoreSafeGuards and
	 * overrideSyncMethod are optional query parameters. The Boolean is passed as an object, so a
	 * null value reaches asStrings as null rather than being replaced by false.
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
		// As in the other POST builders, enableRetry is unreachable here.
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
		final Class<LdapDirectoryDomainsResponseMedia> responseObjectClass = LdapDirectoryDomainsResponseMedia.class;
		Supplier<CompletableFuture<LdapDirectoryDomainsResponseMedia>> httpCallSupplier = 
			() -> testConnectivityToActiveDirectoryHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json",  acceptTypeMedia, body).execute()
					.thenApply(response -> (LdapDirectoryDomainsResponseMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * This is the same path as the GET testconnection call further down. The server tells them
	 * apart by method: this one posts a full directory configuration, while the other sends only a
	 * directoryId query parameter.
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
        // POST is compared with the GET name, so no retry is added.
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
		// The response is requested as text/plain and deserialized into a Boolean, so the body is
		// expected to be a single boolean value rather than JSON media.
		final Class<Boolean> responseObjectClass = Boolean.class;
		Supplier<CompletableFuture<Boolean>> httpCallSupplier = 
			() -> testConnectivityToActiveDirectoryByFilterHttpRequest(tenantId, acceptTypeMedia, directoryId).execute()
					.thenApply(response -> (Boolean) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * A GET on the testconnection path with the directory chosen by query parameter. The required
	 * UUID is still passed through asStrings like the optional query values.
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
		// The GET name matches, so this connectivity probe is retried whenever retryEnabled is
		// set.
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
		final Class<MigrationStateMedia> responseObjectClass = MigrationStateMedia.class;
		Supplier<CompletableFuture<MigrationStateMedia>> httpCallSupplier = 
			() -> transitionMigrationStateHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.migration.state+json",  acceptTypeMedia, targetSystemName, migrationStateMedia).execute()
					.thenApply(response -> (MigrationStateMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * targetSystemName is resolved into the path as given, through asString, and the state object
	 * is the optional PUT body. Content-Type and Accept match, so the stored state is returned in
	 * the same media type.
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
        // PUT is compared with the GET name, so a state transition is never retried.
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
		final Class<DirectoryMedia> responseObjectClass = DirectoryMedia.class;
		Supplier<CompletableFuture<DirectoryMedia>> httpCallSupplier = 
			() -> updateDirectoryHttpRequest(tenantId, "application/vnd.vmware.vidm.usergroup.directory+json",  acceptTypeMedia, id, directoryMedia).execute()
					.thenApply(response -> (DirectoryMedia) response.deserialize(responseObjectClass));
		return httpCallSupplier.get(); 
	}

	/**
	 * Both the id and the body are required. The body and the response share the directory media
	 * type.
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
        // PUT is compared with the GET name, so the update is sent at most once by this builder.
        if ("PUT".equals(HttpMethod.GET.name()) && retryEnabled) {
            request = request.enableRetry();
        }
        return request;
    }	

}
