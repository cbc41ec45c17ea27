package com.vmware.workspace.scim;

import com.unboundid.scim.marshal.json.JsonUnmarshaller;
import com.unboundid.scim.sdk.InvalidResourceException;
import com.unboundid.scim.sdk.Resources;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.WebTarget;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client of the SCIM 1.x user API of the legacy directory service ("SAAS"). Instances are immutable;
 * forTenant gives a copy that sends the tenant id with every request. Users are read with the workspace
 * user schema (see {@link WorkspaceSchema}).
 */
@Gateway(service = "SAAS", version = Version.V1_0)
public class ScimOperations {

    static final String USERS_PATH = "scim/Users";
    static final String USERS_SEARCH_PATH = USERS_PATH + "/.search";
    static final String USER_PATH = USERS_PATH + "/{userId}";
    static final String SCIM_JSON = "application/json";

    private final URI uri;
    private final HttpClient client;
    private final AuthProvider authProvider;
    private final String tenantId;

    public ScimOperations(@Nonnull final URI uri, @Nonnull final HttpClient client, @Nullable final AuthProvider authProvider) {
        this(uri, client, authProvider, null);
    }

    private ScimOperations(final URI uri, final HttpClient client, final AuthProvider authProvider, final String tenantId) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
        this.tenantId = tenantId;
    }

    /**
     * A copy of these operations for the given tenant.
     */
    @Nonnull
    public ScimOperations forTenant(@Nonnull final String tenantId) {
        return new ScimOperations(uri, client, authProvider, tenantId);
    }

    /**
     * Searches users.
     *
     * @param searchRequest       filter, attributes, paging and schema extensions of the search
     * @param countOnly           whether only the number of matching users is wanted
     * @param includeTotalResults whether the total number of matches is to be counted
     */
    public CompletableFuture<UsersResponse> findUsers(@Nonnull final SearchRequest searchRequest,
                                                      final boolean countOnly,
                                                      final boolean includeTotalResults) {
        return client.target(uri).path(USERS_SEARCH_PATH)
                .queryParam("countOnly", String.valueOf(countOnly))
                .queryParam("includeTotalResults", String.valueOf(includeTotalResults))
                .request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", tenantId)
                .withAccept(SCIM_JSON)
                .withContentType(SCIM_JSON)
                .withContextForwardingEnabled(true)
                .post(searchRequest)
                .thenApply(response -> response.deserialize(ScimOperations::readUsers));
    }

    /**
     * Gets one user.
     *
     * @param userId                   id of the user
     * @param attributes               comma-separated attributes to return, or null for the defaults
     * @param directoryUuid            directory of the user, or null when not known
     * @param customSchemaExtensionTypes comma-separated schema extensions to include, or null
     */
    public CompletableFuture<UserResponse> getUser(@Nonnull final String userId,
                                                   @Nullable final String attributes,
                                                   @Nullable final String directoryUuid,
                                                   @Nullable final String customSchemaExtensionTypes) {
        WebTarget target = client.target(uri).path(USER_PATH).resolveTemplate("userId", userId);
        if (attributes != null) {
            target = target.queryParam("attributes", attributes);
        }
        if (directoryUuid != null) {
            target = target.queryParam("directoryUuid", directoryUuid);
        }
        if (customSchemaExtensionTypes != null) {
            target = target.queryParam("customSchemaExtensionTypes", customSchemaExtensionTypes);
        }
        return target.request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", tenantId)
                .withAccept(SCIM_JSON)
                .withContextForwardingEnabled(true)
                .get()
                .thenApply(response -> response.deserialize(ScimOperations::readUser));
    }

    private static UsersResponse readUsers(final InputStream body) {
        try {
            final Resources<UserResource> resources = new JsonUnmarshaller().unmarshalResources(body,
                    WorkspaceSchema.getExtendedUserDescriptorWithWorkspaceInternal(), UserResource.USER_RESOURCE_FACTORY);
            final List<UserResource> users = new ArrayList<>();
            resources.forEach(users::add);
            return new UsersResponse(users, resources.getTotalResults());
        } catch (InvalidResourceException e) {
            throw new IllegalStateException("Invalid SCIM user list received", e);
        }
    }

    private static UserResponse readUser(final InputStream body) {
        try {
            return new UserResponse(new JsonUnmarshaller().unmarshal(body,
                    WorkspaceSchema.getExtendedUserDescriptorWithWorkspaceInternal(), UserResource.USER_RESOURCE_FACTORY));
        } catch (InvalidResourceException e) {
            throw new IllegalStateException("Invalid SCIM user received", e);
        }
    }

    /**
     * The users found by a search, and the total number of matches when it was asked for.
     */
    public static class UsersResponse {
        private final List<UserResource> userResources;
        private final long totalResults;

        public UsersResponse(final List<UserResource> userResources, final long totalResults) {
            this.userResources = Collections.unmodifiableList(userResources);
            this.totalResults = totalResults;
        }

        public List<UserResource> getUserResources() {
            return userResources;
        }

        public long getTotalResults() {
            return totalResults;
        }
    }

    /**
     * One user read by id.
     */
    public static class UserResponse {
        private final UserResource userResource;

        public UserResponse(final UserResource userResource) {
            this.userResource = userResource;
        }

        public UserResource getUserResource() {
            return userResource;
        }
    }
}
