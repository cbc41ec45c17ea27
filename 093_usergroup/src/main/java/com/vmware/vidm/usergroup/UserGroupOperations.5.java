package com.vmware.vidm.usergroup;

import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Request;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.usergroup.broker.BrokerDirectoryMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigPatchMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUserQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.scim2.GroupListResponse;
import com.vmware.vidm.usergroup.scim2.UserListResponse;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/*
 * Gateway operations that build and run HTTP requests for users, groups,
 * directories and provisioning resets against the usergroup service.
 */
@Gateway(service = "usergroup", version = Version.V3_0)
public class UserGroupOperations {
  /**
   * Base URI that every request in this class targets before its path is appended.
   */
  protected final URI uri;

  /**
   * Sent as the x-tenant-id header on every request built by the public methods.
   */
  protected final String tenantId;

  /**
   * Attached to every request built here.
   */
  protected final AuthProvider authProvider;

  /**
   * Every request starts from client.target(uri).
   */
  protected final HttpClient client;

  /**
   * This is read each time a request is built, so changing it only affects requests built
   * afterwards. It starts as false, so no request has retry until it is set.
   */
  protected boolean retryEnabled = false;

  /**
   * Pages through the members of a provisioned group using start and size, which are both
   * required. No Accept header is set.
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
    // Retry is added only when retryEnabled is set. Keep the reassignment, because the request
    // returned and executed is the one enableRetry hands back.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  public CompletableFuture<UserListResponse> getUserSearch(
      final String filter, final String sortBy, final String sortOrder,
      final Integer startIndex, final Integer count, final String attributes,
      final String excludedAttributes) {
    String acceptTypeMedia = "application/scim+json";
    Class<UserListResponse> responseObjectClass = UserListResponse.class;
    // The supplier is invoked straight away below. The request is therefore built and sent during
    // this call, not when the returned future is consumed.
    Supplier<CompletableFuture<UserListResponse>> httpCallSupplier = () -> this.getUserSearchHttpRequest(
        this.tenantId, acceptTypeMedia, filter, sortBy, sortOrder, startIndex,
        count, attributes, excludedAttributes).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  /**
   * Each query parameter is added whatever its value, and asStrings receives the value together
   * with an empty default.
   */
  protected Request getUserSearchHttpRequest(String tenantId, String acceptType,
      final String filter, final String sortBy, final String sortOrder,
      final Integer startIndex, final Integer count, final String attributes,
      final String excludedAttributes) {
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
    // Retry is added only when retryEnabled is set, and the request enableRetry returns replaces
    // the original.
    if ("GET".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  public CompletableFuture<LdapUsersInfoMedia> getUsers(
      @Nonnull final UUID directoryConfigId,
      @Nonnull final LdapUserQueryMedia ldapUserQuery, final String userName,
      final Integer thresholdLimit) {
    String acceptTypeMedia =
        "application/vnd.vmware.vidm.usergroup.ldap.users.info+json";
    Class<LdapUsersInfoMedia> responseObjectClass = LdapUsersInfoMedia.class;
    // The query body goes out as the ldapuserquery media type, and the answer is accepted as
    // ldap.users.info. The two media types are intentionally different.
    Supplier<CompletableFuture<LdapUsersInfoMedia>> httpCallSupplier = () -> this.getUsersHttpRequest(
        this.tenantId,
        "application/vnd.vmware.vidm.usergroup.ldapuserquery+json",
        acceptTypeMedia, directoryConfigId, ldapUserQuery, userName,
        thresholdLimit).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  /**
   * The body is typed Object here, so the caller can send any payload. The public method narrows
   * it to LdapUserQueryMedia.
   */
  protected Request getUsersHttpRequest(String tenantId, String contentType,
      String acceptType, @Nonnull final UUID directoryConfigId,
      @Nonnull final Object ldapUserQuery, final String userName,
      final Integer thresholdLimit) {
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
    if ("POST".equals(HttpMethod.GET.name()) && retryEnabled) {
      request = request.enableRetry();
    }
    return request;
  }

  /**
   * No Accept header is set, and the reply is deserialized as Response.
   */
  public CompletableFuture<Response> initTenant(@Nonnull final String tenant) {
    Class<Response> responseObjectClass = Response.class;
    // The tenant argument goes into the query string, while the x-tenant-id header still carries
    // this instance's tenantId, so the two may name different tenants.
    Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.initTenantHttpRequest(
        this.tenantId, tenant).execute().thenApply(
        response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  protected Request initTenantHttpRequest(String tenantId,
      @Nonnull final String tenant) {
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
   * A PUT with no Accept header, whose reply is deserialized as Response.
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

  /**
   * The body is typed Object, and the public method restricts it to DirectoryMigrationMedia.
   */
  protected Request migrateDirectoryHttpRequest(String tenantId,
      String contentType, @Nonnull final Object directoryMigration) {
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
   * The body and the expected answer use the same broker.directory media type.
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

  /**
   * The id is resolved into the path, and the body is sent as the given content type.
   */
  protected Request patchDirectoryByIdHttpRequest(String tenantId,
      String contentType, String acceptType, @Nonnull final UUID id,
      @Nonnull final Object brokerDirectory) {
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

  public CompletableFuture<LdapDirectoryConfigMedia> patchDirectoryConfig(
      @Nonnull final UUID directoryConfigId,
      @Nonnull final LdapDirectoryConfigPatchMedia directoryConfigPatch) {
    String acceptTypeMedia =
        "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json";
    Class<LdapDirectoryConfigMedia> responseObjectClass =
        LdapDirectoryConfigMedia.class;
    // The body is sent as the ldapdirectoryconfigpatch media type, but the answer is accepted as
    // ldapdirectoryconfig. Keep the two strings distinct when editing.
    Supplier<CompletableFuture<LdapDirectoryConfigMedia>> httpCallSupplier = () -> this.patchDirectoryConfigHttpRequest(
        this.tenantId,
        "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfigpatch+json",
        acceptTypeMedia, directoryConfigId, directoryConfigPatch).execute()
        .thenApply(response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

  /**
   * The config id is resolved into the path, and the body is typed Object so the public method
   * fixes its type.
   */
  protected Request patchDirectoryConfigHttpRequest(String tenantId,
      String contentType, String acceptType,
      @Nonnull final UUID directoryConfigId,
      @Nonnull final Object directoryConfigPatch) {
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
   * SCIM PATCH on one group. The id goes into the path and the PatchRequest is sent as
   * application/scim+json.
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
   * SCIM PATCH on one user. The id goes into the path and the PatchRequest is the body.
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
   * Group search goes through POST to the .search endpoint, so the criteria travel in the body,
   * not the URL.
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
   * Unlike getUserSearch, this sends the criteria in a POST body to the .search endpoint.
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
   * SCIM PUT, which replaces the group at id with the given resource.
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
   * SCIM PUT, which replaces the user at id with the given resource.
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

  public CompletableFuture<Response> resetNonRetryableProvisioningErrors(
      @Nonnull final String tenant, @Nonnull final UUID config,
      final List<Long> requestBody) {
    Class<Response> responseObjectClass = Response.class;
    // The supplier is invoked straight away below, so the request is sent during this call.
    Supplier<CompletableFuture<Response>> httpCallSupplier = () -> this.resetNonRetryableProvisioningErrorsHttpRequest(
        this.tenantId, "application/json", tenant, config, requestBody)
        .execute().thenApply(
          response -> response.deserialize(responseObjectClass));
    return httpCallSupplier.get();
  }

}
