/*
 * Resolves a tenant's users through a SCIM client and turns the returned user resources into
 * FetchedUser objects. findUsers builds an equality filter from a caller attribute name,
 * translated by mapToScimUserAttributeName and optionally ANDed with an OR over allowed domains,
 * then searches with a request capped at 100 results; getUser fetches one user by id. Both request
 * the same attribute list, optionally plus groups, and convert through fromUserResource, which
 * tolerates missing emails, roles and groups and drops malformed group ids.
 * getUserAttributeByUserIdAndAttributeName reads a single attribute and turns lookup failures into
 * an empty Optional.
 */
package com.vmware.vidm.auth.common.user;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim.data.Entry;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.sdk.AttributePath;
import com.unboundid.scim.sdk.InvalidResourceException;
import com.unboundid.scim.sdk.SCIMFilter;
import com.unboundid.scim.sdk.SimpleValue;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.workspace.scim.ScimOperations;
import com.vmware.workspace.scim.SearchRequest;
import com.vmware.workspace.scim.UserResource;
import com.vmware.workspace.scim.WorkspaceSchema;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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

@Component
@SuppressWarnings("squid:S1192")
public class SaasUserOperations implements UserOperations {

    private static final Logger log = LoggerFactory.getLogger(SaasUserOperations.class);
    public static final boolean NOT_COUNT_ONLY = false;
    public static final boolean DO_INCLUDE_TOTAL_RESULTS = false;
    /**
     * A null directory UUID is passed to every getUser call below, so no directory is named in
     * those requests.
     */
    public static final String NO_DIRECTORY_UUID = null;
    /**
     * Sent as the custom schema extension type both by getUser and by every search request built
     * in createSearchRequest.
     */
    public static final String WORKSPACE_INTERNAL_SCHEMA_EXTENSION = "urn:scim:schemas:extension:workspace:internal:1.0";
    /**
     * Read by fromUserResource as a simple attribute: a blank value gives a null legacy row id,
     * while "42" is parsed to 42.
     */
    public static final String ATTRIBUTE_USER_ROW_ID = "userRowId";
    /**
     * Role display names are compared ignoring case, so a role shown as "administrator" also sets
     * the administrator flag.
     */
    public static final String ROLE_ADMINISTRATOR = "Administrator";
    public static final String ROLE_OPERATOR = "Operator";
    /**
     * Initialised during class loading, before the static fields declared below it, so
     * getDefaultAttributes must keep relying only on literals and getWorkspaceSchema.
     */
    public static final String DEFAULT_ATTRIBUTES = getDefaultAttributes();

    private final ScimOperations scimOperations;

    /**
     * Fixed page size; because every search starts at index 0, findUsers returns at most the first
     * 100 matches.
     */
    private static final Integer MAX_RESULTS = 100;
    /**
     * Attribute path used for each per-domain clause of the search filter.
     */
    private static final String ATTRIBUTE_DOMAIN = "domain";
    /**
     * Null extension used when a single attribute is read by id, unlike getUser, which sends the
     * workspace internal extension.
     */
    private static final String NO_SCHEMA_EXTENSION = null;

    @Autowired
    public SaasUserOperations(final ScimOperations scimOperations) {
        this.scimOperations = scimOperations;
    }

    /**
     * Maps the attribute name to its SCIM name, builds the filter and search request, then
     * converts each returned resource into a FetchedUser, keeping the order the SCIM client
     * returned. No match gives an empty list; failures of the SCIM call stay in the returned
     * future.
     */
    @Override
    public CompletableFuture<List<FetchedUser>> findUsers(final String tenantId, final String userAttributeName, final String userAttributeValue, final List<String> filterInDomains,
        boolean includeGroups) {
        return scimOperations.forTenant(tenantId)
                .findUsers(createSearchRequest(createScimFilter(mapToScimUserAttributeName(userAttributeName), userAttributeValue, filterInDomains),
                    includeGroups), NOT_COUNT_ONLY, DO_INCLUDE_TOTAL_RESULTS)
                .thenApply(users -> users.getUserResources().stream()
                        .map(this::fromUserResource)
                        .collect(Collectors.toList()));
    }

    /**
     * Fetches one user by id with the default attributes, plus groups when asked, and the
     * workspace internal extension. Unlike the single-attribute lookup, failures are not caught
     * and surface through the returned future.
     */
    @Override
    public CompletableFuture<FetchedUser> getUser(final String tenantId, final String userId, final boolean includeGroups) {
        return scimOperations.forTenant(tenantId)
                .getUser(userId,
                getAttributesToFetch(includeGroups),
                NO_DIRECTORY_UUID,
                WORKSPACE_INTERNAL_SCHEMA_EXTENSION)
                .thenApply(userResource -> fromUserResource(userResource.getUserResource()));
    }

    /**
     * Returns the value of one attribute, or empty when the user is missing, the call fails, or
     * the attribute has no value.
     */
    @Override
    public CompletableFuture<Optional<String>> getUserAttributeByUserIdAndAttributeName(final String tenantId,
                                                                        final UUID userId,
                                                                        final String userAttribute) {
        log.info("Received getUserAttributeById call for {}", userId);
        // Mapped before the call so that the same SCIM name drives the switch in getUserAttribute;
        // for example "lastName" becomes "familyName".
        String scimUserAttribute = mapToScimUserAttributeName(userAttribute);
        return scimOperations.forTenant(tenantId)
                .getUser(userId.toString(), null, NO_DIRECTORY_UUID, NO_SCHEMA_EXTENSION)
                .thenApply(Optional::of)
                .exceptionally(e -> {
                    // A not-found response counts as expected and is only warned about; any other
                    // failure is logged with its stack trace. Both give an empty result.
                    if (ExceptionUtils.cleanseTop(e) instanceof ScNotFoundException) {
                        log.warn("User not found for Id: {}", userId);
                    } else {
                        log.error("Unexpected failure when getting user by Id: {}", userId, e);
                    }
                    return Optional.empty();
                })
                .thenApply(resource -> {
                    // Runs after recovery, so it sees either the fetched resource or empty; an
                    // exception thrown during extraction is not caught by the exceptionally step
                    // above and fails the returned future.
                    if (resource.isPresent()){
                        return getUserAttribute(resource.get().getUserResource(),
                                scimUserAttribute,
                                tenantId);
                    } else {
                        return Optional.empty();
                    }
                });
    }
    /**
     * Chooses the extraction by SCIM name: name parts come from the complex name object, a phone
     * from the phone entries, and anything else is read as a simple attribute, falling back to a
     * custom attribute of the tenant's schema extension when the resource's schema rejects the
     * name.
     */
    private Optional<String> getUserAttribute(final UserResource userResource,
                                                    final String scimUserAttribute,
                                                    final String tenantId) {
        switch (scimUserAttribute) {
            case "familyName":
                // A user without a name object yields empty instead of failing.
                return Optional.ofNullable(userResource.getName()).map(n -> n.getFamilyName());
            case "givenName":
                return Optional.ofNullable(userResource.getName()).map(n -> n.getGivenName());
            // Both spellings are accepted, and "phoneNumber" is what mapToScimUserAttributeName
            // produces from "phone". Only the first entry in iteration order is returned; a null
            // or empty collection gives empty.
            case "phoneNumbers":
            case "phoneNumber":
                Collection<Entry<String>> phoneNumbers = userResource.getPhoneNumbers();
                if (CollectionUtils.isEmpty(phoneNumbers)){
                    return Optional.empty();
                } else {
                    return Optional.of(phoneNumbers.iterator().next().getValue());
                }
            default:
                // case where userId is specified but userName, email, kerberos is sent as input. Noop. So retrieve value
                try {
                    // First attempt reads the name as a simple attribute of the resource's own
                    // schema; a core name such as "userName" is resolved here.
                    Optional<String> userAttributeValue = Optional.ofNullable(userResource.getSimpleAttributeValue(scimUserAttribute))
                            .map(SimpleValue::getStringValue);
                    log.debug("Retrieved simple attribute {}", scimUserAttribute);
                    return userAttributeValue;
                } catch (InvalidResourceException e) {
                    // Reached when the schema does not know the name: the resource is rebuilt with
                    // the workspace user descriptor, including its internal extension, plus one
                    // single-valued string descriptor for this name under the tenant's schema
                    // extension, and then read again.
                    log.debug("Failed to get attribute of name: {}, trying to reconstruct user", scimUserAttribute);
                    // The rebuilt resource wraps the same SCIM object, so nothing is fetched
                    // again; only the schema used to interpret the data changes.
                    UserResource rebuiltUserResource = UserResource.USER_RESOURCE_FACTORY.createResource(
                            WorkspaceSchema.userDescriptorWithAttributes(
                            Stream.concat(WorkspaceSchema.getExtendedUserDescriptorWithWorkspaceInternal().getAttributes().stream(),
                                    Stream.of(AttributeDescriptor.createAttribute(scimUserAttribute, AttributeDescriptor.DataType.STRING, "custom attribute",
                                            WorkspaceSchema.getWorkspaceTenantSchemaExtensionUrn(tenantId), false, false, false))
                            ).collect(Collectors.toList())
                    ),
                    userResource.getScimObject());
                    // This second read cannot throw InvalidResourceException, since
                    // safeGetAttributeValue turns that into empty after a warning.
                    Optional<String> customAttributeValue = safeGetAttributeValue(rebuiltUserResource, scimUserAttribute,
                            SimpleValue::getStringValue);
                log.debug("Retrieved attribute {}", scimUserAttribute);
                return customAttributeValue;
                }
            }
        }

    @VisibleForTesting
    static String getDefaultAttributes() {
        return Stream.of("id", "userName", "emails", "active", "externalId",
                "urn:scim:schemas:extension:enterprise:1.0:employeeNumber",
                getWorkspaceSchema() + "directoryUuid",
                getWorkspaceSchema() + "userPrincipalName",
                "roles",
                getWorkspaceSchema() + "domain",
                getWorkspaceSchema() + "isUserInPreHireGroup")
                .map(Object::toString)
                .collect(Collectors.joining(","));
    }

    @VisibleForTesting
    String getAttributesToFetch(final boolean includeGroups) {
        // Returns the default list, with ",groups" appended only when includeGroups is true.
        return includeGroups ? getAttributesIncludingGroups() : DEFAULT_ATTRIBUTES;
    }

    @VisibleForTesting
    <T> Optional<T> safeGetAttributeValue(final UserResource userResource, final String schema, final String attributeName,
        final Function<SimpleValue, T> valueGetter) {
        try {
            return Optional.ofNullable(userResource.getSimpleAttributeValue(schema, attributeName))
                    .map(valueGetter::apply);
        }
        catch (final InvalidResourceException e) {
            log.warn("Failed to get attribute of name: {}", attributeName);
        }
        return Optional.empty();
    }

    @VisibleForTesting
    <T> Optional<T> safeGetAttributeValue(final UserResource userResource, final String attributeName,
                                          final Function<SimpleValue, T> valueGetter) {
        try {
            return Optional.ofNullable(userResource.getSimpleAttributeValue(attributeName))
                    .map(valueGetter::apply);
        }
        catch (final InvalidResourceException e) {
            log.warn("Failed to get attribute of name: {}", attributeName);
        }
        return Optional.empty();
    }

    /**
     * Always asks for the first page, start index 0 and 100 entries, with the given filter and the
     * same attribute list and extension that getUser sends.
     */
    private SearchRequest createSearchRequest(final String filter, final boolean includeGroups) {
        final SearchRequest searchRequest = new SearchRequest();
        searchRequest.setStartIndex(0);
        searchRequest.setCount(MAX_RESULTS);
        searchRequest.setFilter(filter);
        searchRequest.setAttributes(getAttributesToFetch(includeGroups));
        searchRequest.setCustomSchemaExtensionTypes(WORKSPACE_INTERNAL_SCHEMA_EXTENSION);

        return searchRequest;
    }

    private String getAttributesIncludingGroups() {
        return DEFAULT_ATTRIBUTES + ",groups";
    }

    private static String getWorkspaceSchema() {
        return "urn:scim:schemas:extension:workspace:1.0:";
    }

    /**
     * Converts a SCIM user into a FetchedUser, replacing each missing value with a neutral
     * default: null email, null directory, no roles, not prehire, and active when the active flag
     * is absent.
     */
    private FetchedUser fromUserResource(final UserResource userResource) {
        // Takes the first email in the collection's iteration order; a null or empty collection
        // gives a null email.
        final String email = Optional.ofNullable(userResource.getEmails())
                .map(Collection::stream)
                .flatMap(Stream::findFirst)
                .map(Entry::getValue)
                .orElse(null);

        // A missing directory UUID stays null.
        final UUID directoryUuid = Optional.ofNullable(userResource.getDirectoryUuid())
                .map(UUID::fromString)
                .orElse(null);

        // Keeps only role display names, in a set so duplicates collapse; they alone decide the
        // administrator and operator flags.
        final Set<String> roles =
            Optional.ofNullable(userResource.getRoles())
                .map(Collection::stream)
                .map(s -> s.map(Entry::getDisplay).collect(Collectors.toSet()))
                .orElse(Collections.emptySet());

        // A null groups collection gives Optional.empty, while an empty collection gives an empty
        // list; malformed ids are dropped through safeMapUuid instead of failing the conversion.
        final Optional<List<UUID>> groupIds = Optional.ofNullable(userResource.getGroups())
                .map(g -> g.stream()
                        .map(Entry::getValue)
                        .map(this::safeMapUuid)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

        // withIsActive is declared on FetchedUser and returns User, so the chain's result is cast
        // back, which holds only while the chain returns the FetchedUser created here. The legacy
        // row id is parsed from userRowId, and the prehire flag comes from the workspace
        // extension, defaulting to false.
        return (FetchedUser) new FetchedUser().withIsActive(Optional.ofNullable(userResource.isActive())
                .orElse(true))
                .withId(userResource.getId())
                .withUserName(userResource.getUserName())
                .withEmail(email)
                .withExternalId(userResource.getExternalId())
                .withEmployeeId(userResource.getEmployeeNumber())
                .withUserPrincipalName(userResource.getUserPrincipalName())
                .withUserDomain(userResource.getDomain())
                .withDirectoryUuid(directoryUuid)
                .withIsAdministrator(roles.stream().anyMatch(role -> ROLE_ADMINISTRATOR.equalsIgnoreCase(role)))
                .withIsOperator(roles.stream().anyMatch(role -> ROLE_OPERATOR.equalsIgnoreCase(role)))
                .withGroupIds(groupIds)
                .withLegacyRowId(safeGetAttributeValue(userResource,
                        ATTRIBUTE_USER_ROW_ID,
                        SimpleValue::getStringValue)
                        .filter(StringUtils::isNotBlank)
                        .map(Integer::parseInt)
                        .orElse(null))
                .withIsPrehire(safeGetAttributeValue(userResource,
                        "urn:scim:schemas:extension:workspace:1.0",
                        "isUserInPreHireGroup",
                        SimpleValue::getBooleanValue)
                        .orElse(false));

    }

    /**
     * Example: name "userName", value "u1" and domains [a, b] give a filter equivalent to userName
     * eq "u1" and (domain eq "a" or domain eq "b"); a null or empty domain list gives only the
     * equality clause.
     */
    private String createScimFilter(final String scimUserAttributeName, final String userAttributeValue, final List<String> filterInDomains) {
        final SCIMFilter userAttributeFilter =
            SCIMFilter.createEqualityFilter(AttributePath.parse(scimUserAttributeName), userAttributeValue);
        if (CollectionUtils.isNotEmpty(filterInDomains)) {
            return SCIMFilter.createAndFilter(
                    Arrays.asList(userAttributeFilter,
                            SCIMFilter.createOrFilter(filterInDomains.stream()
                        .map(domain -> SCIMFilter.createEqualityFilter(AttributePath.parse(ATTRIBUTE_DOMAIN), domain))
                        .collect(Collectors.toList()))
                    )).toString();
        }
        else {
            return userAttributeFilter.toString();
        }
    }

    @VisibleForTesting
    String mapToScimUserAttributeName(final String userAttributeName) {
        //Handle other values when needed
        if (IdmAttributeNames.ATTRIBUTE_EMPLOYEE_ID.equals(userAttributeName)) {
            return "employeeNumber";
        }

        if (IdmAttributeNames.ATTRIBUTE_EXTERNAL_ID.equals(userAttributeName)) {
            return "externalId";
        }

        if (IdmAttributeNames.ATTRIBUTE_FIRST_NAME.equals(userAttributeName)) {
            return "givenName";
        }

        if (IdmAttributeNames.ATTRIBUTE_LAST_NAME.equals(userAttributeName)) {
            return "familyName";
        }

        if (IdmAttributeNames.ATTRIBUTE_PHONE.equals(userAttributeName)) {
            return "phoneNumber";
        }

        return userAttributeName;
    }

    /**
     * Returns null for a malformed group id so that the nonNull filter in fromUserResource drops
     * it; the warning is logged under the UserOperations logger, not this class's.
     */
    private UUID safeMapUuid(final String s) {
        try {
            return UUID.fromString(s);
        } catch (final IllegalArgumentException ex) {
            LoggerFactory
                .getLogger(UserOperations.class)
                .warn("Ignoring bad group UUID was returned from SCIM call: {}", s);
            return null;
        }
    }
}
