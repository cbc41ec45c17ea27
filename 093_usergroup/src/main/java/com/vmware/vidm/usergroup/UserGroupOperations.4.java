package com.vmware.vidm.usergroup;

import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.usergroup.broker.connector.SyncExecutionMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupsMedia;
import com.vmware.vidm.usergroup.migration.MigrationPrepareAuthNSwitchResponseMedia;
import com.vmware.vidm.usergroup.migration.MigrationStateMedia;
import com.vmware.vidm.usergroup.migration.reporting.MigrationReportingStateListMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalListMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningStateListMedia;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Client for the usergroup service. Each public operation sends one request and returns a future
 * that completes with the response body deserialized into a fixed type. The request itself is
 * built by a protected method named after the operation with an HttpRequest suffix. Every request
 * targets uri and carries the x-tenant-id header, the authProvider and context forwarding.
 */
@Gateway(service = "usergroup", version = Version.V3_0)
public class UserGroupOperations {

  /**
   * Base address that every request path is appended to. For example, getMigrationState("a")
   * builds a request for uri + /usergroup/migration/state/a.
   */
  protected final URI uri;
  /**
   * Sent as the x-tenant-id header on every request. The public operations always pass this field,
   * while the builders use their own tenantId parameter, which shadows it.
   */
  protected final String tenantId;
  protected final AuthProvider authProvider;
  protected final HttpClient client;

  /**
   * Read only while a request is being built. Requests are built on each call, so a change affects
   * every call made after it. Only GET requests ever consult it.
   */
  protected boolean retryEnabled = false;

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

    // The first operand is the method this builder uses, compared with GET. Here the comparison is
    // always true, so retry depends only on retryEnabled. Keep the literal in step with
    // withHttpMethod if the method changes.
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
    // Sent as the Accept header. The body is deserialized into GroupResource whatever content type
    // comes back.
    final String acceptTypeMedia = "application/scim+json";
    final Class<GroupResource> responseObjectClass = GroupResource.class;

    // The supplier is invoked at once below. The request is therefore built and sent on every call
    // to this method, never cached or reused.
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

    // The request is a GET, so retry follows retryEnabled alone.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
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
    // The response accepts any media type. Its body is still always deserialized into
    // LdapGroupsMedia.
    final String acceptTypeMedia = "*/*";
    final Class<LdapGroupsMedia> responseObjectClass = LdapGroupsMedia.class;

    // The body is sent with the ldapgroupquery content type, which is separate from the Accept
    // value above. Swapping the two string arguments would send the query with a wildcard content
    // type.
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

    // "POST" is compared with GET's name, so this condition is false for every call. This lookup
    // is therefore never retried, even when retryEnabled is true.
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
    // Accept type is the ldapsyncexecution media. The body is deserialized into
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // Same SCIM media type as getGroup. The body is deserialized into UserResource. The only
    // identifying input is the tenant header and the auth provider, since no id is passed.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // The Accept type must name the prepare authn switch response media to match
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // The body is deserialized into MigrationStateMedia, and targetSystemName goes into the path
    // rather than the query.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // Internal provisioning config media. The list operation below uses the same type with a .list
    // suffix, and the two must not be swapped.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // The list media type differs from the single config type only by the .list suffix. It is
    // deserialized into ProvisioningConfigInternalListMedia.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // id goes into the path. resourceType, the three optional resource ids and startIndex all go
    // into the query, each passed through asStrings with an empty default.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // targetSystemName goes into the path. userAttributeFilter and status are optional query
    // filters.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // Readiness is requested as plain text, and the body is deserialized into a Boolean.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // The path is just /usergroup, the service root, and the body is deserialized into RootMedia.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // clientId goes into the path. The single configuration media differs from the list media used
    // by getSyncClientConfigurations.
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

    // The request is a GET, so retry follows retryEnabled alone.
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
    // The media type names the plural syncclientconfigurations list, unlike the singular type used
    // for one client.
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

    // The request is a GET, so retry follows retryEnabled alone.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }

    return request;
  }



}
