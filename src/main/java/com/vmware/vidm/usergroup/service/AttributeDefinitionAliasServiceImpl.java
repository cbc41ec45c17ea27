/*
 * Copies default user and group attribute definitions, and the aliases that name them, from a
 * fixed template tenant id into a new tenant, and later validates and saves a tenant's edited
 * alias list. Initialization stops with AttributeDefinitionsAlreadyInitializedException when the
 * tenant already holds definitions of either resource type. Saving checks the submitted list
 * first, then loads the tenant's current aliases and fills in ids and definitions. It then rejects
 * changes to standard aliases and bad custom mappings, and diffs the list against current state
 * into deletes, upserts and new definitions. The persist, audit and listener calls run in that
 * order, with async stages on the injected executor.
 */
package com.vmware.vidm.usergroup.service;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.datastore.AttributeAliasDataService;
import com.vmware.vidm.usergroup.datastore.exception.AttributeDefinitionsAlreadyInitializedException;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.AttributeDefinitionsValidationException;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.TenantNotInitializedException;
import com.vmware.vidm.usergroup.service.listener.EntityOperationListener;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
@ParametersAreNonnullByDefault
@TraceSubsegment
public class AttributeDefinitionAliasServiceImpl implements AttributeDefinitionAliasService {
    private static final Logger log = LoggerFactory.getLogger(AttributeDefinitionAliasServiceImpl.class);
    /**
     * Matched case-insensitively by isRequiredStandardAttribute: a previously standard alias named
     * "username" or "USERNAME" may not be switched to optional.
     */
    private static final Set<String> REQUIRED_USER_ATTRIBUTES = Collections.singleton(
            "username");

    /**
     * Upper bound on aliases per save, 200 when the property is unset; with the default, a list of
     * 201 aliases fails before any data access.
     */
    @Value("${attribute.definitions.max.allowed:200}")
    private int maximumPermittedAttributes;

    private final EntityFactory entityFactory;
    private final AttributeAliasDataService attributeAliasDataService;
    private final EntityOperationListener entityOperationListener;
    private final AuditService auditService;
    private final ContextPassingExecutor executor;

    @Autowired
    public AttributeDefinitionAliasServiceImpl(
            EntityFactory entityFactory,
            AttributeAliasDataService attributeAliasDataService,
            EntityOperationListener entityOperationListener,
            AuditService auditService,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor
    ) {
        this.entityFactory = entityFactory;
        this.entityOperationListener = entityOperationListener;
        this.attributeAliasDataService = attributeAliasDataService;
        this.auditService = auditService;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Void> init(String tenantId) {
        // User definitions are prepared before group definitions, and the combined list keeps user
        // entries first. A failure in either stage fails the whole future before anything is
        // written. The list of created aliases is discarded.
        return prepareAttributeDefinitionsForTenant(tenantId, ResourceType.USER)
                .thenComposeAsync(uads -> prepareAttributeDefinitionsForTenant(tenantId, ResourceType.GROUP)
                        .thenApply(gads -> {
                            var attributeDefinitions = new ArrayList<>(uads);
                            attributeDefinitions.addAll(gads);
                            return attributeDefinitions;
                        }), executor)
                .thenCompose(attributeDefinitions -> initializeAliasesAndDefinitions(tenantId, attributeDefinitions))
                .thenAccept(aliases -> {});
    }

    @Override
    public CompletableFuture<List<AttributeAlias>> getUserAttributeAliases(String tenantId) {
        log.debug("Fetching all user attribute aliases");
        return attributeAliasDataService.getAll(tenantId);
    }

    /**
     * The aliases list is the tenant's complete desired state: previous non-standard aliases whose
     * ids are absent from it are deleted. Aliases are changed in place (ids and definitions set),
     * and attributeDefinitions is used only to find the next free custom attribute index.
     */
    @Override
    public CompletableFuture<Void> saveUserAttributeAliases(
            String tenantId,
            List<AttributeDefinition> attributeDefinitions,
            @Valid List<AttributeAlias> aliases
    ) {
        log.info("Creating userAttributeAliases");

        // Early checks report failure through the returned future rather than by throwing, so
        // callers see every error the same way.
        if (aliases.isEmpty()) {
            return CompletableFutures.failed(
                    new IllegalArgumentException("Attribute definitions cannot be empty"));
        }

        if (aliases.size() > maximumPermittedAttributes) {
            log.warn("Can not save more than {} attributes: trying to save {} attributes",
                    maximumPermittedAttributes, aliases.size());
            return CompletableFutures.failed(AttributeDefinitionsValidationException.withMaxNumberExceeded());
        }

        // Names are compared ignoring case, so "Email" and "email" are duplicates; the first
        // repeat fails the whole save.
        var nameSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (var alias : aliases) {
            if (!nameSet.add(alias.getName())) {
                log.warn("Attribute with duplicated name: {} cannot be saved", alias.getName());
                return CompletableFutures.failed(AttributeDefinitionsValidationException.withDuplicateNames());
            }
        }

        return attributeAliasDataService.getAll(tenantId)
                .thenApplyAsync(previousAliases -> {
                    // An empty current alias list is read as an uninitialized tenant; the
                    // exception thrown here completes the future exceptionally and skips the later
                    // stages.
                    if (previousAliases.isEmpty()) {
                        log.warn("Failed saving attribute with un-initialized tenant");
                        throw TenantNotInitializedException.withId(tenantId);
                    }

                    // Collectors.toMap throws IllegalStateException if two stored aliases share an
                    // id.
                    return previousAliases.stream()
                            .collect(Collectors.toMap(Identifiable::getId, Function.identity()));
                }, executor)
                .thenComposeAsync(previousAliasMap -> {
                    // Order matters: ids and definitions must be set first, because the
                    // standard-attribute check looks aliases up by id and custom validation reads
                    // each alias's definition.
                    setIdsAndAttributeDefinitions(aliases, previousAliasMap, attributeDefinitions);
                    checkForStandardAttributeModifications(previousAliasMap, aliases);
                    validateCustomAttributes(aliases);

                    return persistAttributeAliasChanges(tenantId, previousAliasMap, aliases);
                }, executor);
    }

    @Override
    public CompletableFuture<List<AttributeDefinition>> getUserAttributeDefinitions(String tenantId) {
        log.debug("Fetching userAttributeDefinition");
        return attributeAliasDataService.getAllDefinitions(tenantId, ResourceType.USER);
    }

    @Override
    public CompletableFuture<List<AttributeDefinition>> getGroupAttributeDefinitions(String tenantId) {
        log.debug("Fetching groupAttributeDefinition");
        return attributeAliasDataService.getAllDefinitions(tenantId, ResourceType.GROUP);
    }

    @VisibleForTesting
    protected void setMaximumPermittedAttributes(int maximumPermittedAttributes) {
        this.maximumPermittedAttributes = maximumPermittedAttributes;
    }

    /**
     * Handles each alias in three steps. An alias without an id gets a random one. One whose id
     * matches a previous alias takes that alias's stored definition, replacing any definition the
     * caller sent. One still without a definition gets a new user custom definition. Example: if
     * the highest existing custom index is 3, two new aliases in list order get the suffixes
     * customAttribute4 and customAttribute5.
     */
    private void setIdsAndAttributeDefinitions(
            List<AttributeAlias> attributeAliases,
            Map<UUID, AttributeAlias> prevAttrAliases,
            List<AttributeDefinition> attributeDefinitions) {
        var nextCustomAttrIndex = getMaxCustomAttributeIndex(attributeDefinitions) + 1;
        for (var alias : attributeAliases) {
            if(alias.getId() == null){
                alias.setId(UUID.randomUUID());
            }

            if(prevAttrAliases.containsKey(alias.getId())){
                alias.setAttributeDefinition(prevAttrAliases.get(alias.getId()).getAttributeDefinition());
            }

            if(alias.getAttributeDefinition() == null) {
                alias.setAttributeDefinition(entityFactory.createAttributeDefinition(ResourceType.USER)
                            .withScimAttributeName(
                                "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:customAttribute"
                                        + (nextCustomAttrIndex++))
                            .withTenantId(alias.getTenantId()));
            }
        }
    }

    /**
     * Strips the custom prefix from each custom SCIM name and parses the rest as an int, giving 0
     * when no custom definition exists, so the first new one is customAttribute1. A suffix that is
     * not a plain integer makes Integer.parseInt throw NumberFormatException.
     */
    private int getMaxCustomAttributeIndex(List<AttributeDefinition> attributeDefinitions) {
        return attributeDefinitions.stream()
                .filter(this::isCustomAttributeDefinition)
                .map(AttributeDefinition::getScimAttributeName)
                .map(scimAttrName -> StringUtils.removeStart(scimAttrName,
                                "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:customAttribute"))
                .mapToInt(Integer::parseInt)
                .max()
                .orElse(0);
    }

    /**
     * Standard aliases are skipped here because checkForStandardAttributeModifications covers
     * them. A non-standard alias on a custom definition must be simple, with no sub-attribute and
     * no type filter. Any other non-standard alias must pass the multi-valued test below, or the
     * loop throws.
     */
    private void validateCustomAttributes(List<AttributeAlias> aliasesToUpdate) {
        for (var alias : aliasesToUpdate) {
            if (alias.isStandard()) {
                continue;
            }

            if (isCustomAttributeDefinition(alias.getAttributeDefinition())) {
                if (alias.getScimSubAttributeName().isPresent() || alias.getScimTypeFilterValue().isPresent()) {
                    log.warn("Complex custom attribute {} is not supported", alias.getName());
                    throw AttributeDefinitionsValidationException.withUnsupportedComplexCustomAttribute(alias.getName());
                }
                continue;
            }

            // Passes only for a multi-valued definition with a type filter and a sub-attribute the
            // definition maps to a column. Example: filter "work" with sub-attribute "value"
            // passes only when getSubAttributeColumnName("value") is present.
            if (alias.getAttributeDefinition().isMultiValued() &&
                    alias.getScimTypeFilterValue().isPresent() &&
                    alias.getScimSubAttributeName()
                            .filter(subAttr -> alias.getAttributeDefinition()
                                    .getSubAttributeColumnName(subAttr).isPresent())
                            .isPresent()) {
                continue;
            }

            log.warn("Cannot modify attribute {} with incorrect SCIM mapping", alias.getName());
            throw AttributeDefinitionsValidationException.withIncorrectScimAttributeMapping(alias.getName());
        }
    }

    private CompletableFuture<List<AttributeAlias>> initializeAliasesAndDefinitions(String tenantId,
            List<AttributeDefinition> attributeDefinitions) {

        // Keyed by SCIM attribute name across user and group definitions together, so two
        // definitions with the same name make toMap throw IllegalStateException.
        var uadScimAttrMap = attributeDefinitions.stream()
                .collect(Collectors.toMap(AttributeDefinition::getScimAttributeName, Function.identity()));

        // Each template alias is cloned for the tenant with a fresh id and linked to the new
        // tenant definition that has the same SCIM name; if no name matches, the alias gets a null
        // definition from the map lookup.
        return attributeAliasDataService.getAll("00000000-0000-0000-0000-000000000000")
                .thenApplyAsync(defaultAliasList -> defaultAliasList.stream()
                        .map(defaultAlias -> entityFactory.createAttributeAlias()
                                .withTenantId(tenantId)
                                .withId(UUID.randomUUID())
                                .withStandard(defaultAlias.isStandard())
                                .withName(defaultAlias.getName())
                                .withRequired(defaultAlias.isRequired())
                                .withScimSubAttributeName(defaultAlias.getScimSubAttributeName().orElse(null))
                                .withScimTypeFilterValue(defaultAlias.getScimTypeFilterValue().orElse(null))
                                .withAttributeDefinition(uadScimAttrMap.get(defaultAlias.getAttributeDefinition().getScimAttributeName()))
                        )
                        .collect(Collectors.toList()), executor)
                .thenComposeAsync(tenantAliasList ->
                        attributeAliasDataService.init(tenantId, tenantAliasList, attributeDefinitions), executor);
    }

    private CompletableFuture<List<AttributeDefinition>> prepareAttributeDefinitionsForTenant(String tenantId,
            ResourceType resourceType) {
        log.debug("Initializing default {} attribute definitions", resourceType);
        // The tenant's own definitions are checked before the template is read; an exception from
        // the check skips the template read and the copy.
        return attributeAliasDataService.getAllDefinitions(tenantId, resourceType)
                .thenAcceptAsync(list -> checkTenantIsAlreadyInitialized(list, tenantId), executor)
                .thenCompose(v -> attributeAliasDataService.getAllDefinitions("00000000-0000-0000-0000-000000000000",
                                resourceType)
                        .thenApplyAsync(defaultUadList -> defaultUadList.stream()
                                .map(defaultAd -> entityFactory.createAttributeDefinition(resourceType)
                                        .withTenantId(tenantId)
                                        .withMultiValued(defaultAd.isMultiValued())
                                        .withScimAttributeName(defaultAd.getScimAttributeName())
                                        .withScimSubAttributeMapping(
                                                new HashMap<>(defaultAd.getScimSubAttributeMapping()))
                                )
                                .collect(Collectors.toList()), executor));
    }

    /**
     * Works on a copy of the previous map because processAliasForUpserts removes each matched
     * entry. Whatever remains afterwards is exactly the previous aliases missing from the new
     * list.
     */
    private CompletableFuture<Void> persistAttributeAliasChanges(String tenantId,
                                                                 Map<UUID, AttributeAlias> prevAliasMap,
                                                                 List<AttributeAlias> newAliases) {
        return CompletableFuture.supplyAsync(() -> new HashMap<>(prevAliasMap), executor)
                .thenComposeAsync(existingAliasMap -> {
                    final List<AttributeAlias> upsertAliases = new ArrayList<>();
                    final var newValueToOldValueMap = new HashMap<AttributeAlias, AttributeAlias>();

                    final var attributeDefinitionsToInsert = new ArrayList<AttributeDefinition>();

                    for (var alias : newAliases) {
                        processAliasForUpserts(alias, existingAliasMap, upsertAliases, newValueToOldValueMap);
                        if(alias.getAttributeDefinition().getInternalId() == null) {
                            attributeDefinitionsToInsert.add(alias.getAttributeDefinition());
                        }
                    }

                    // Leftover non-standard aliases become deletes. Leftover standard aliases
                    // cannot reach here, because checkForStandardAttributeModifications already
                    // threw for any dropped standard alias.
                    final var deletesAliases = existingAliasMap.values().stream()
                            .filter(alias -> !alias.isStandard())
                            .collect(Collectors.toList());

                    // A save that changes nothing completes at once, without persisting, auditing
                    // or notifying the listener.
                    if (deletesAliases.isEmpty() && upsertAliases.isEmpty() && attributeDefinitionsToInsert.isEmpty()) {
                        return CompletableFuture.completedFuture(null);
                    }

                    // Inserts are upserts with no recorded old value, meaning aliases whose ids
                    // were not in the previous map.
                    final var insertAliases = upsertAliases.stream()
                            .filter(insert -> !newValueToOldValueMap.containsKey(insert))
                            .collect(Collectors.toList());

                    // Persist, audit and listener notification run strictly in sequence. A failure
                    // at any stage skips the later ones, so a failed persist is neither audited
                    // nor announced.
                    final var compoundFuture =
                            attributeAliasDataService.persist(
                                    tenantId,
                                    deletesAliases,
                                    upsertAliases,
                                    Collections.emptyList(),
                                    attributeDefinitionsToInsert)
                                    .thenComposeAsync(none -> auditService.auditAttributeAlias(
                                            tenantId,
                                            insertAliases,
                                            deletesAliases,
                                            newValueToOldValueMap
                                    ), executor);

                    return compoundFuture
                            .thenRunAsync(() ->
                                    entityOperationListener.postAttributeAliasPersistChanges(tenantId), executor);
                }, executor);
    }

    /**
     * A matched alias is removed from the map. If it differs, the existing object is filled with
     * the new values and queued as an upsert, with a copy taken before filling kept as the audit's
     * old value. An unchanged match is dropped, and an unmatched alias is queued as an insert.
     */
    private void processAliasForUpserts(AttributeAlias alias,
                                        Map<UUID, AttributeAlias> existingAliasMap,
                                        List<AttributeAlias> upsertAliases,
                                        Map<AttributeAlias, AttributeAlias> newValueToOldValueMap) {
        if (existingAliasMap.containsKey(alias.getId())) {
            final var existingAlias = existingAliasMap.remove(alias.getId());

            if (!areAttributeAliasesEqual(existingAlias, alias)) {
                final var oldValue = existingAlias.copy();

                existingAlias.fill(alias);

                upsertAliases.add(existingAlias);
                // The key is the filled existing object, the same instance placed in
                // upsertAliases, which is what the insert filter in persistAttributeAliasChanges
                // checks against.
                newValueToOldValueMap.put(existingAlias, oldValue);
            }
        } else {
            upsertAliases.add(alias);
        }
    }

    private boolean isCustomAttributeDefinition(AttributeDefinition attributeDefinition) {
        return attributeDefinition.getScimAttributeName()
                .startsWith("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:customAttribute");
    }

    /**
     * Throws when a new alias claims to be standard, or when a previous standard alias changes any
     * field other than required. It also throws when the required "username" alias is made
     * optional, or when any previous standard alias is missing from the list.
     */
    private void checkForStandardAttributeModifications(final Map<UUID, AttributeAlias> prevMap,
                                                        final List<AttributeAlias> aliasesToUpdate) {
        final var standardAliasIdsExisting = prevMap.entrySet().stream()
                .filter(entry -> entry.getValue().isStandard())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        for (var alias : aliasesToUpdate) {
            AttributeAlias prevAlias = prevMap.get(alias.getId());
            if(prevAlias == null){
                if(alias.isStandard()) {
                    log.warn("Standard attribute {} cannot be modified", alias.getName());
                    throw AttributeDefinitionsValidationException.withCannotAddStandardAttribute(alias.getName());
                }
                continue;
            }


            if (!prevAlias.isStandard()) {
                continue;
            }

            // Each standard alias that is still present is crossed off; ids left after the loop
            // belong to standard aliases the caller dropped.
            standardAliasIdsExisting.remove(prevAlias.getId());

            if (!areAttributeAliasesEqualExcludingRequired(prevAlias, alias)) {
                log.warn("Standard attribute {} read only fields can not be modified", prevAlias.getName());
                throw AttributeDefinitionsValidationException.withCannotModifyReadOnlyProperties();
            }

            if (isRequiredStandardAttribute(prevAlias) && !alias.isRequired()) {
                log.warn("Required attribute {} can not be marked as optional", prevAlias.getName());
                throw AttributeDefinitionsValidationException.withCannotModifyReadOnlyProperties();
            }
        }

        if (!standardAliasIdsExisting.isEmpty()) {
            log.warn("Standard attribute(s): {} cannot be removed", standardAliasIdsExisting);
            throw AttributeDefinitionsValidationException.withCannotRemoveStandardAttributes();
        }

    }

    private boolean isRequiredStandardAttribute(AttributeAlias alias) {
        return REQUIRED_USER_ATTRIBUTES.stream()
                .anyMatch(nonModifiableAttr -> nonModifiableAttr.equalsIgnoreCase(alias.getName()));
    }

    private boolean areAttributeAliasesEqual(final AttributeAlias lhs, final AttributeAlias rhs) {
        return areAttributeAliasesEqualExcludingRequired(lhs, rhs) && lhs.isRequired() == rhs.isRequired();
    }

    /**
     * Compares name, id, standard flag, sub-attribute, type filter and the definition's SCIM name,
     * leaving out the required flag so standard aliases may toggle it. The identity check lets an
     * alias compared with itself return true without reading its fields.
     */
    private boolean areAttributeAliasesEqualExcludingRequired(final AttributeAlias lhs, final AttributeAlias rhs) {
        if (rhs == lhs) {
            return true;
        }

        final boolean primitivePropertiesEqual = new EqualsBuilder()
                .append(lhs.getName(), rhs.getName())
                .append(lhs.getId(), rhs.getId())
                .append(lhs.isStandard(), rhs.isStandard())
                .append(lhs.getScimSubAttributeName(), rhs.getScimSubAttributeName())
                .append(lhs.getScimTypeFilterValue(), rhs.getScimTypeFilterValue())
                .isEquals();

        return primitivePropertiesEqual && Objects.equals(lhs.getAttributeDefinition().getScimAttributeName(),
                                                   rhs.getAttributeDefinition().getScimAttributeName());
    }

    /**
     * Any non-empty list means the tenant already has definitions of that resource type.
     */
    private <T> void checkTenantIsAlreadyInitialized(final List<T> attributeDefinitions, final String tenantId) {
        if (!attributeDefinitions.isEmpty()) {
            log.warn("Provided attribute definitions already initialized");
            throw AttributeDefinitionsAlreadyInitializedException.withId(tenantId);
        }
    }
}
