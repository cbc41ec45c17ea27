/*
 * Looks users up in a tenant's SCIM user store and turns each returned UserResource into a
 * FetchedUser. Every call goes through userGroupOperations.forTenant(tenantId), either as a
 * filtered search or as a single-user fetch by UUID. Caller attribute names are first translated
 * into SCIM paths by mapToScimUserAttributeName. The same path is used both to request an
 * attribute and to read it back. Reading an attribute tries the core attributes, then the
 * enterprise and workspace extension namespaces, then the workspace custom attributes, and keeps
 * the first value found.
 */
package com.vmware.vidm.auth.common.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim.sdk.AttributePath;
import com.unboundid.scim.sdk.SCIMFilter;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.SearchRequest;
import com.unboundid.scim2.common.messages.SortOrder;
import com.unboundid.scim2.common.types.Group;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.usergroup.UserGroupOperations;
import com.vmware.vidm.usergroup.scim2.AccessServiceUserExtensionSchema;
import com.vmware.vidm.usergroup.scim2.WorkspaceUserSchemaExtension;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean; its only instance field is assigned once in the constructor, so concurrent calls
 * share no per-request state.
 */
@Component
public class UserGroupScimOperations implements UserOperations {

    private static final Logger log = LoggerFactory.getLogger(UserGroupScimOperations.class);
    
    /**
     * Tenant-scoped SCIM client; each method calls forTenant on it before any request.
     */
    private UserGroupOperations userGroupOperations;

    public static final String ENTERPRISE_USER_SCHEMA = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User";
    public static final String FIRST_NAME = "name.givenName";
    public static final String LAST_NAME = "name.familyName";
    public static final String PHONE_NUMBER = "phoneNumbers";
    public static final String EMPLOYEE_NUMBER = "employeeNumber";
    
    public static final String HAS_RULESET = "hasRuleSet";

    /**
     * Resolves to the enterprise schema URN followed by ":employeeNumber", the full path that the
     * "employeeID" caller name is mapped to.
     */
    public static final String ENTERPRISE_USER_SCHEMA_EMPLOYEE_NUMBER =
            ENTERPRISE_USER_SCHEMA + ":" + EMPLOYEE_NUMBER;
    /**
     * Full path of the workspace domain attribute, used only when createScimFilter adds domain
     * restrictions.
     */
    public static final String ATTRIBUTE_DOMAIN = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain";
    /**
     * Built once when the class loads and unmodifiable, so getAttributesToFetch copies it before
     * adding anything.
     */
    public static final Set<String> DEFAULT_ATTRIBUTES = getDefaultAttributes();
    /**
     * Page size for searches: one request returns at most 100 users, and no further pages are
     * fetched.
     */
    private static final Integer MAX_RESULTS = 100;

    
    @Autowired
    public UserGroupScimOperations(final UserGroupOperations userGroupOperations) {
        this.userGroupOperations = userGroupOperations;
    }

    @Override
    public CompletableFuture<List<FetchedUser>> findUsers(
            final String tenantId,
            final String userAttributeName,
            final String userAttributeValue,
            final List<String> filterInDomains, boolean includeGroups) {

        // Requested attributes, no excluded attributes, the built filter, no sort attribute,
        // ascending order, start index 0 and a count of MAX_RESULTS.
        SearchRequest searchRequest =
                new SearchRequest(getAttributesToFetch(includeGroups),
                        null,
                        createScimFilter(mapToScimUserAttributeName(userAttributeName), userAttributeValue, filterInDomains),
                        null,
                        SortOrder.ASCENDING,
                        0,
                        MAX_RESULTS);

        // A failed search is not handled here, so the returned future completes exceptionally;
        // each resource found is converted by fromUserResource in the order returned.
        return userGroupOperations
                .forTenant(tenantId)
                .postUserSearch(searchRequest)
                .thenApply(users -> users
                        .getResources()
                        .stream()
                        .map(this::fromUserResource)
                        .collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<FetchedUser> getUser(String tenantId, String userId, boolean includeGroups) {
        // UUID.fromString throws IllegalArgumentException for a malformed id before any future
        // exists; the attribute set is sent comma-joined, for example "id,userName,...", in
        // HashSet iteration order.
        return userGroupOperations.forTenant(tenantId)
                .getUser(UUID.fromString(userId), StringUtils.join(getAttributesToFetch(includeGroups), ","), null)
                .thenApply(this::fromUserResource);
    }
    
    @Override
    public CompletableFuture<Optional<String>> getUserAttributeByUserIdAndAttributeName(String tenantId, UUID userId, String userAttribute) {
        // Translated once so the same SCIM path is requested and then read back, for example
        // "email" becomes "emails" for both.
        String scimUserAttributeName = mapToScimUserAttributeName(userAttribute);
        return userGroupOperations
                .forTenant(tenantId)
                .getUser(userId, scimUserAttributeName, null)
                .thenApply(Optional::of)
                .exceptionally(e -> {
                    // A not-found failure and any other failure both become an empty Optional, so
                    // this future completes normally either way; only the log level differs.
                    if (ExceptionUtils.cleanseTop(e) instanceof ScNotFoundException) {
                        log.warn("User not found for Id: {}", userId);
                    } else {
                        log.error("Unexpected failure when getting user by Id: {}", userId, e);
                    }
                    // The later step maps to Optional<Optional<String>>, and
                    // flatMap(Function.identity()) flattens it, so a missing user and a missing
                    // attribute both end as empty.
                    return Optional.empty();
                })
                .thenApply(userResourceOpt -> userResourceOpt
                        .map(userResource -> getAttribute(userResource, scimUserAttributeName))
                        .flatMap(Function.identity())
                );
    }
    
    /**
     * Missing fields get defaults: a null active flag becomes true, no emails gives a null email,
     * and null groups gives Optional.empty(). Groups present but containing ids that are not UUIDs
     * keep only the ids that parse, so ["<valid uuid>", "x"] yields a one-element list.
     */
    private FetchedUser fromUserResource(UserResource userResource) {
        return (FetchedUser) new FetchedUser()
                .withIsActive(Optional.ofNullable(userResource.getActive()).orElse(true))
                .withId(userResource.getId())
                .withUserName(userResource.getUserName())
                .withEmail(Optional.ofNullable(userResource.getEmails())
                        .filter(emails -> !emails.isEmpty())
                        .map(emails -> emails
                               .get(0)
                               .getValue())
                        .orElse(null)
                )
                .withExternalId(userResource.getExternalId())
                .withEmployeeId(getAttribute(userResource, EMPLOYEE_NUMBER).orElse(null))
                .withUserPrincipalName(getAttribute(userResource, "userPrincipalName").orElse(null))
                .withUserDomain(getDomain(userResource))
                .withDirectoryUuid(getAttribute(userResource, "directoryUuid").map(UUID::fromString).orElse(null))
                .withGroupIds(
                        Optional.ofNullable(userResource.getGroups())
                        .map(groups -> Optional.of(
                                groups.stream()
                                .map(Group::getValue)
                                .map(this::safeMapUuid)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList())))
                        .orElse(Optional.empty())
                )
                .withLegacyRowId(safeGetLegacyRowId(userResource))
                .withIsAdministrator(determineIsAdministrator(userResource));
    }
    
    /**
     * Returns null when the workspace extension is absent, as well as when it carries no domain.
     */
    private String getDomain(UserResource userResource) {
        WorkspaceUserSchemaExtension workspaceSchemaExtension = userResource.getExtension(WorkspaceUserSchemaExtension.class);
        return Optional.ofNullable(workspaceSchemaExtension)
            .map(WorkspaceUserSchemaExtension::getDomain)
            .orElse(null);
    }
    
    /**
     * Parses the access-service internalUserId as an integer: "42" gives 42, while "abc" or a null
     * id makes Integer.parseInt throw NumberFormatException, which is logged and turned into null.
     */
    private Integer safeGetLegacyRowId(UserResource userResource) {
        AccessServiceUserExtensionSchema accessServiceUserExtensionSchema =
                    userResource.getExtension(AccessServiceUserExtensionSchema.class);

        return Optional.ofNullable(accessServiceUserExtensionSchema)
                .map(userExtensionSchema -> {
                    try {
                        return Integer.parseInt(userExtensionSchema.getInternalUserId());
                    } catch (NumberFormatException e) {
                        log.warn("Cannot parse rowId attribute - expected type is integer", e);
                        return null;
                    }
                })
                .orElse(null);
    }

    /**
     * The administrator flag is the workspace hasRuleSet value; a user without the workspace
     * extension is never reported as an administrator.
     */
    private boolean determineIsAdministrator(UserResource userResource) {
        WorkspaceUserSchemaExtension
                workspaceSchemaExtension = userResource.getExtension(WorkspaceUserSchemaExtension.class);

        return Optional.ofNullable(workspaceSchemaExtension)
                .map(WorkspaceUserSchemaExtension::isHasRuleSet)
                .orElse(false);
    }
    
    /**
     * Map some attributes to their actual names.
     * @param userAttributeName
     * @return The SCIM name matching the given user attribute name.
     */
    @VisibleForTesting
    String mapToScimUserAttributeName(String userAttributeName) {
        // Matching is exact and case-sensitive, so "Email" or "employeeId" are not translated and
        // pass through unchanged, as any unlisted name does.
        if ("employeeID".equals(userAttributeName)) {
            return ENTERPRISE_USER_SCHEMA_EMPLOYEE_NUMBER;
        }
        if ("ExternalId".equals(userAttributeName)) {
            return "externalId";
        }
        if ("phone".equals(userAttributeName)) {
            return PHONE_NUMBER;
        }
        if ("firstName".equals(userAttributeName)) {
            return FIRST_NAME;
        }
        if ("lastName".equals(userAttributeName)) {
            return LAST_NAME;
        }
        if ("email".equals(userAttributeName)) {
            return "emails";
        }
        return userAttributeName;
    }
    
    /**
     * Turns a ScimException from the lookup into an empty result, logged only at debug level, so
     * callers never see the exception.
     */
    private Optional<String> getAttribute(UserResource userResource, String scimUserAttribute) {
        try {
            return getOneAttribute(userResource, scimUserAttribute);
        } catch (ScimException scimException) {
            log.debug("Unable to find attribute: {}", scimUserAttribute);
            return Optional.empty();
        }
    }
    
    /**
     * Builds the SCIM filter query.
     * @param scimUserAttributeName The primary filter query criteria
     * @param userAttributeValue The value of the filter query criteria
     * @param domains List of domains to which users should be scoped to in the query. Optional
     * @return SCIM filter query string
     */
    @VisibleForTesting
    String createScimFilter(
            final String scimUserAttributeName,
            final String userAttributeValue,
            final List<String> domains) {

        // With name "userName", value "jdoe" and domains ["a", "b"], the result is an AND of the
        // userName equality with an OR of two equalities on ATTRIBUTE_DOMAIN. With null or empty
        // domains, only the single equality is rendered.
        SCIMFilter userAttributeFilter =
                SCIMFilter.createEqualityFilter(
                        AttributePath.parse(scimUserAttributeName),
                        userAttributeValue);
        if (CollectionUtils.isNotEmpty(domains)) {
            return
                    SCIMFilter.createAndFilter(
                            Arrays.asList(
                                    userAttributeFilter,
                                    SCIMFilter.createOrFilter(
                                            domains
                                                    .stream()
                                                    .map(domain ->
                                                            SCIMFilter.createEqualityFilter(
                                                                    AttributePath.parse(ATTRIBUTE_DOMAIN),
                                                                    domain))
                                                    .collect(Collectors.toList()))))
                            .toString();
        }

        return userAttributeFilter.toString();
    }
    
    /**
     * Providing list of attributes to be fetched based on whether groups need to be fetched or not.
     * @param includeGroups Flag to indicate whether groups need to be fetched as well.
     * @return a set of attribute names in string.
     */
    @VisibleForTesting
    Set<String> getAttributesToFetch(boolean includeGroups) {
        // Copying is required because DEFAULT_ATTRIBUTES is unmodifiable and add would throw
        // UnsupportedOperationException on it.
        Set<String> defaultAttributes = new HashSet<>(DEFAULT_ATTRIBUTES);
        // The primitive is autoboxed, so this is simply a check that includeGroups is true.
        if (Boolean.TRUE.equals(includeGroups)) {
            defaultAttributes.add("groups");
        }
        return defaultAttributes;
    }

    /**
     * Get a value from the user's attributes.
     * The possible places to look for the attribute are:
     * the core attributes, the Enterprise and Workspace extensions,
     * and the Workspace custom attributes.
     * @param userResource
     * @param attributeName
     * @return An optional string value of first value of the attribute with optional fallback.
     * @throws ScimException
     */
    private Optional<String> getOneAttribute(UserResource userResource, String attributeName)
            throws ScimException {
        // A core or fully qualified path that resolves to a JSON null node is treated as absent,
        // and the search falls through to the extension namespaces.
        JsonNode attributeNode = userResource.asGenericScimResource().getValue(attributeName);
        if (!attributeNode.isNull()) {
            return getJsonNodeValue(attributeNode);
        }
        // Enterprise is tried before workspace, so a name present in both returns the enterprise
        // value; for example "employeeNumber" resolves through the enterprise schema here.
        List<String> schemas = Arrays.asList(ENTERPRISE_USER_SCHEMA, "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User");
        for (String currentSchema : schemas) {
            final Optional<String> attributeValue = getAttributeValue(userResource, attributeName, currentSchema);
            if (attributeValue.isPresent()) {
                return attributeValue;
            }
        }
        // Last resort: an exact-key lookup in the workspace custom attribute map; an absent
        // extension or a null map gives an empty result.
        return Optional.ofNullable(userResource.getExtension(WorkspaceUserSchemaExtension.class))
                .flatMap(
                        workspaceUserSchemaExtension -> Optional.ofNullable(
                                        workspaceUserSchemaExtension.getCustomAttributes())
                                .map(attributeMap -> attributeMap.get(attributeName)));
    }
    
    /**
     * Gets an attribute value by first constructing the full attribute name and then using it
     * to extract the attribute on the user.
     * @param userResource
     * @param attributeName
     * @param schema
     * @return An optional string value of first value of the attribute {@code attributeName}
     *         specified under the schema {@code schema}
     */
    private Optional<String> getAttributeValue(UserResource userResource, String attributeName, String schema)
            throws ScimException {
        // Joins schema and name with a colon, for example the enterprise URN plus
        // ":employeeNumber"; an empty schema would leave the bare name. Only the first returned
        // value is used.
        List<JsonNode> userAttributeValue = userResource.getExtensionValues(schema + (schema.isEmpty() ? "" : ":") +
                                                                            attributeName);
        if (CollectionUtils.isNotEmpty(userAttributeValue)) {
            return getJsonNodeValue(userAttributeValue.iterator().next());
        }
        return Optional.empty();
    }
    
    /**
     * A scalar gives its text. An array gives its first element, and an empty array gives empty
     * because get(0) returns null. An object gives the text of its first field in iteration order.
     * For example, [{"value":"a@x","type":"work"}] yields "a@x".
     */
    private Optional<String> getJsonNodeValue(JsonNode node) {
        if (node.isValueNode()) {
            return Optional.ofNullable(node.asText());
        }
        JsonNode first = node.isArray() ? node.get(0) : node;
        if (first == null) {
            return Optional.empty();
        }
        if (first.isValueNode()) {
            return Optional.ofNullable(first.asText());
        }
        java.util.Iterator<JsonNode> fields = first.iterator();
        return fields.hasNext() ? Optional.ofNullable(fields.next().asText()) : Optional.empty();
    }

    /**
     * Returns null instead of throwing for strings that are not UUIDs, so fromUserResource can
     * drop them with a nonNull filter and keep the rest of the groups.
     */
    private UUID safeMapUuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException ex) {
            // Logs under the UserOperations logger category, not the class's own logger field.
            Logger log = LoggerFactory.getLogger(UserOperations.class);
            log.warn("Ignoring bad group UUID was returned from SCIM call: {}", s);
            return null;
        }
    }

    /**
     * Workspace schema prefix with a trailing colon, so callers append an attribute name directly.
     */
    private static String getWorkspaceSchema() {
        return "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:";
    }

    /**
     * Eleven attributes: five core ones, the access-service internalUserId, the enterprise
     * employeeNumber, and four workspace attributes, which match what fromUserResource reads. It
     * is wrapped unmodifiable so the shared static set cannot change.
     */
    private static Set<String> getDefaultAttributes() {
        return Stream.of("id", "userName", "emails", "active", "externalId",
                "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User:internalUserId",
                UserGroupScimOperations.ENTERPRISE_USER_SCHEMA_EMPLOYEE_NUMBER,
                    UserGroupScimOperations.getWorkspaceSchema() + "hasRuleSet",
                    UserGroupScimOperations.getWorkspaceSchema() + "directoryUuid",
                    UserGroupScimOperations.getWorkspaceSchema() + "userPrincipalName",
                    UserGroupScimOperations.getWorkspaceSchema() + "domain"
                        )
                    .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
    }
}
