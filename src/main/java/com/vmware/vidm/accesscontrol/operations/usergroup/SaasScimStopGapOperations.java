/*
 * Looks up SCIM users on the remote SaaS service and serves a fixed list of user attribute names.
 * A lookup by ID calls scim/Users/{userId}. A lookup by user name builds an AND filter from the
 * name and an optional domain, then calls scim/Users with that filter and the requested
 * attributes. Both requests send the tenant in x-tenant-id, map the JSON reply to ScimUser or
 * ScimUsers, and pass failures to the inherited SCIM exception handler. Lookups of users or groups
 * by ID lists are not supported here.
 */
package com.vmware.vidm.accesscontrol.operations.usergroup;

import com.unboundid.scim.sdk.AttributePath;
import com.unboundid.scim.sdk.SCIMFilter;
import com.vmware.vidm.common.gateway.mesh.Gateway;
import com.vmware.vidm.common.gateway.mesh.Version;
import com.vmware.vidm.common.gateway.mesh.util.CodegenOperationsSupport;
import com.vmware.vidm.common.http.client.AuthProvider;
import com.vmware.vidm.common.http.client.HttpClient;
import com.vmware.vidm.common.http.client.WebTarget;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Spring creates this bean when usergroup.query.source equals the remote SaaS source value, and
 * also when the property is absent.
 */
@Gateway (service = "SAAS", version = Version.V1_0)
@ConditionalOnProperty(
        name = "usergroup.query.source",
        havingValue = ScimOperations.USERGROUP_SOURCE_REMOTE_SAAS,
        matchIfMissing = true
)
@Nonnull
@Deprecated
public class SaasScimStopGapOperations extends ScimOperations {

    protected static final String ATTRIBUTES_PARAM = "attributes";
    protected static final String FILTER_PARAM = "filter";
    protected static final String CUSTOM_SCHEMA_EXTENSION_TYPES_PARAM = "customSchemaExtensionTypes";

    // This and the next constant are appended to the base attribute list by getScimUserAttributes.
    protected static final String SCIM_DOMAIN_ATTRIBUTE_SAAS = "urn:scim:schemas:extension:workspace:1.0:domain";
    protected static final String SCIM_DIRECTORY_TYPE_ATTRIBUTE = "urn:scim:schemas:extension:workspace:1.0:directoryType";
    private final URI uri;
    private final HttpClient client;
    private final AuthProvider authProvider;

    public SaasScimStopGapOperations(final URI uri, final HttpClient client, final AuthProvider authProvider) {
        this.uri = uri;
        this.client = client;
        this.authProvider = authProvider;
    }

    // The requested attributes go as one query parameter built by
    // CodegenOperationsSupport.asString, and the user ID fills the path template.
    @Override
    public CompletableFuture<ScimUser> getScimUserInfo(final String tenantId, UUID userId, List<String> attributes) {
        return client.target(uri)
                .path("scim/Users/{userId}")
                .queryParam(ATTRIBUTES_PARAM, CodegenOperationsSupport.asString(attributes))
                .resolveTemplate("userId", userId)
                .request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", tenantId)
                .withAccept("application/json")
                .withContextForwardingEnabled(true)
                .get()
                .thenApply(response -> response.deseralize(ScimUser.class))
                .exceptionally(ex -> handleScimExceptions(userId.toString(), ex));
    }

    // customSchemaExtensionTypes must not be null, because isEmpty is called on it directly.
    @Override
    public CompletableFuture<ScimUsers> getScimUserInfo(final String tenantId, String userName, @Nullable String domain, List<String> attributes, List<String> customSchemaExtensionTypes) {
        final SCIMFilter scimFilter = getScimFilter(userName, domain);
        WebTarget target = getUserSearchTargetUri(attributes, scimFilter);

        // The extension types parameter is added only when at least one type is given, so an empty
        // list sends no such parameter.
        if(!customSchemaExtensionTypes.isEmpty()){
            target.queryParam(CUSTOM_SCHEMA_EXTENSION_TYPES_PARAM, CodegenOperationsSupport.asString(customSchemaExtensionTypes));
        }
        return target.request()
                .withAuthProvider(authProvider)
                .withHeader("x-tenant-id", tenantId)
                .withAccept("application/json")
                .withContextForwardingEnabled(true)
                .get()
                .thenApply(response -> response.deseralize(ScimUsers.class))
                .exceptionally(ex -> handleScimExceptions(userName, ex));
    }

    // Delegates with an empty extension list, so no customSchemaExtensionTypes parameter is sent.
    @Override
    public CompletableFuture<ScimUsers> getScimUserInfo(final String tenantId, String userName, @Nullable String domain, List<String> attributes) {
        return getScimUserInfo(tenantId, userName, domain, attributes, Collections.emptyList());
    }

    private WebTarget getUserSearchTargetUri(List<String> attributes, SCIMFilter scimFilter) {
        return client.target(uri).path("scim/Users")
                .queryParam(FILTER_PARAM, scimFilter.toString())
                .queryParam(ATTRIBUTES_PARAM, CodegenOperationsSupport.asString(attributes));
    }

    // Example: user name "jdoe" with domain "corp" gives userName eq "jdoe" AND domain eq "corp".
    // With a null, empty or whitespace-only domain, only the userName test is used, still wrapped
    // in an AND filter of one element.
    private SCIMFilter getScimFilter(String userName, @Nullable String domain) {
        List<SCIMFilter> filterComponents = new ArrayList<>();
        filterComponents.add(SCIMFilter.createEqualityFilter(AttributePath.parse(ScimConstants.SCIM_USERNAME_ATTTRIBUTE), userName));
        if(StringUtils.isNotBlank(domain)) {
            filterComponents.add(SCIMFilter.createEqualityFilter(AttributePath.parse("domain"), domain));
        }
        return SCIMFilter.createAndFilter(filterComponents);
    }

    // Throws at call time instead of returning a failed future, so callers get the exception
    // before any future exists.
    @Override
    public CompletableFuture<ScimUsers> getUsersByIds(String tenantId, List<String> ids) {
        log.error("getUsersByIds is not supported by SaasScimStopGapOperations");
        throw new UnsupportedOperationException();
    }

    // Throws at call time, like getUsersByIds.
    @Override
    public CompletableFuture<ScimGroups> getGroupsByIds(String tenantId, List<String> ids) {
        log.error("getGroupsByIds is not supported by SaasScimStopGapOperations");
        throw new UnsupportedOperationException();
    }

    // Completes at once without any remote call.
    @Override
    public CompletableFuture<List<String>> getScimUserAttributes(String tenantId) {
        // The base list comes from List.of and cannot be modified, so it is copied before adding.
        // The result has seven names: the five base attributes in order, then domain, then
        // directory type.
        List<String> attributes = new ArrayList<String>(ScimConstants.SCIM_USER_ATTRIBUTES);
        attributes.add(SCIM_DOMAIN_ATTRIBUTE_SAAS);
        attributes.add(SCIM_DIRECTORY_TYPE_ATTRIBUTE);
        return CompletableFuture.completedFuture(attributes);
    }

}
