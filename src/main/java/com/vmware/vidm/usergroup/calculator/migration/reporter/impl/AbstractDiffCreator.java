/*
 * Provides helpers for migration diff reports over SCIM resources. Resources can be indexed by a
 * lookup attribute whose value is read through the AdapterService. A patch request can be turned
 * into two attribute-to-value maps, one for the SCIM side and one for the target system, with
 * attributes whose values agree removed from both. Both paths read values through
 * extractAttribute, which reduces core-schema URN names to a bare attribute name and turns
 * extraction failures into an empty string.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffAttributeMapping;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.exceptions.DuplicateEntitiesInReportException;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;

import jakarta.annotation.Nullable;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides helper methods to build the lookup attribute mapping between entities used by migration reporting
 */
@ParametersAreNonnullByDefault
public abstract class AbstractDiffCreator {
    private static final Logger log = LoggerFactory.getLogger(AbstractDiffCreator.class);
    protected static final GenericScimResource NULL_GENERIC_SCIM_RESOURCE = null;
    protected static final Set<String> INCLUDE_ALL_ATTRIBUTES = Collections.emptySet();
    static final GenericScimResource EMPTY_GENERIC_SCIM_RESOURCE = new GenericScimResource();
    protected final AdapterService adapterService;

    protected AbstractDiffCreator(final AdapterService adapterService) {
        this.adapterService = adapterService;
    }

    /**
     * Index the given SCIM resources by the value of the lookup attribute; resources with a blank value are skipped
     * @param lookupAttributeDefinition definition of the lookup attribute
     * @param scimResources SCIM representation of the resources
     * @return a map of resources indexed by their lookup attribute value
     */
    public <T extends BaseScimResource> Map<String, T> createLookupAttributeToResourceMap(
            AttributeDefinition lookupAttributeDefinition,
            List<T> scimResources) {
        // Resources with a blank lookup value are skipped, including those whose extraction failed
        // and returned an empty string. For example, values "alice", "  ", "bob" give a two-entry
        // map. Two resources sharing a non-blank value abort the whole call.
        final String lookupAttributeDefinitionScimName = lookupAttributeDefinition.getScimAttributeName();
        final Map<String, T> lookupAttributeToResource =
                scimResources.stream()
                        .map(scimResource -> new AbstractMap.SimpleEntry<>(
                                extractAttribute(scimResource.asGenericScimResource(), lookupAttributeDefinitionScimName),
                                scimResource))
                        .filter(entry -> StringUtils.isNotBlank(entry.getKey()))
                        .collect(Collectors.toMap(
                                AbstractMap.SimpleEntry::getKey,
                                AbstractMap.SimpleEntry::getValue,
                                (firstResource, secondResource) -> {
                                    // The merge function throws instead of choosing a resource, so
                                    // collection stops at the first duplicate lookup value.
                                    log.warn("Duplicate entities found while creating lookup attribute to resource map");
                                    throw DuplicateEntitiesInReportException.forGenericDuplicateEntities();
                                })
                        );
        return lookupAttributeToResource;
    }

    protected String extractAttribute(GenericScimResource genericScimResource, String attributeName) {
        try {
            final String normalizedAttributeName;
            // A core-schema name such as urn:ietf:params:scim:schemas:core:2.0:User:userName is
            // parsed as a Path and reduced to its first element's attribute, userName. Other
            // names, including extension URNs, are passed on unchanged.
            if(attributeName.startsWith("urn:ietf:params:scim:schemas:core:2.0")) {
                normalizedAttributeName = Path.fromString(attributeName).getElement(0).getAttribute();
            } else {
                normalizedAttributeName = attributeName;
            }
            return adapterService.extractAttributeValue(genericScimResource, normalizedAttributeName);
        } catch (ScimException e) {
            // A ScimException is logged and reported as an empty string rather than rethrown. The
            // lookup map therefore treats such resources as blank and skips them.
            log.warn("Failed to extract attribute {} from SCIM resource", attributeName);
            return "";
        }
    }

    enum DiffReportKey {
        TARGET_SYSTEM_VALUES, SCIM_SYSTEM_VALUES
    }

    /**
     * Each patch operation records the value each side holds for the touched attribute. ADD reads
     * only the SCIM resource, REMOVE only the target, and REPLACE both. Operations with no path,
     * or with an ignored path, are skipped. A later operation on the same key overwrites the
     * earlier value.
     */
    Map<DiffReportKey, Map<String, String>> getReportingDiffAsMap(
            @Nullable final GenericScimResource scimResource, // this can be null when it's a delete request
            @Nullable final GenericScimResource targetSystemResource, // this can be null when it is an add request
            final PatchRequest patchRequest,
            final Map<String, List<DiffAttributeMapping>> customHandlingMap,
            final Set<String> attributesToIgnore) {
        final Map<String, String> targetSystemValues = new HashMap<>();
        final Map<String, String> scimValues = new HashMap<>();

        final List<PatchOperation> patchOperations = patchRequest.getOperations();
        for (final PatchOperation patchOperation : patchOperations) {
            final Path path = patchOperation.getPath();
            if (path == null || isAttributeIgnored(attributesToIgnore, path)) {
                continue;
            }
            switch (patchOperation.getOpType()) {
                case ADD -> scimValues.putAll(getAttributeValueForDiff(scimResource, path, customHandlingMap));
                case REMOVE -> targetSystemValues.putAll(getAttributeValueForDiff(
                        targetSystemResource, path, customHandlingMap));
                case REPLACE -> {
                    scimValues.putAll(getAttributeValueForDiff(scimResource, path, customHandlingMap));
                    targetSystemValues.putAll(getAttributeValueForDiff(
                            targetSystemResource, path, customHandlingMap));
                }
                default -> {
                }
            }
        }

        // Equal values are dropped from both maps so only real differences remain. For example,
        // SCIM {displayName=A, title=X} against target {displayName=A, title=Y} keeps only title.
        // A key present on one side only survives, because the other side's get returns null.
        final Set<String> keysForAttributesWithMatchingValues = scimValues.entrySet().stream()
                .filter(entry -> Objects.equals(targetSystemValues.get(entry.getKey()), entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        scimValues.keySet().removeAll(keysForAttributesWithMatchingValues);
        targetSystemValues.keySet().removeAll(keysForAttributesWithMatchingValues);

        final Map<DiffReportKey, Map<String, String>> returnMap = new EnumMap<>(DiffReportKey.class);
        returnMap.put(DiffReportKey.SCIM_SYSTEM_VALUES, scimValues);
        returnMap.put(DiffReportKey.TARGET_SYSTEM_VALUES, targetSystemValues);
        return returnMap;
    }

    private boolean isAttributeIgnored(final Set<String> attributesToIgnore, final Path path) {
        // An attribute is ignored when either the full path text, such as name.givenName, or its
        // first attribute, name, is listed. Listing name therefore ignores all of its
        // sub-attributes.
        final boolean attributeIgnoredByPath = attributesToIgnore.contains(path.toString());
        final Optional<String> keyOpt = getKey(path);
        final boolean attributeIgnoredByKey = keyOpt.isPresent() && attributesToIgnore.contains(keyOpt.get());
        return attributeIgnoredByKey || attributeIgnoredByPath;
    }

    private Map<String, String> getAttributeValueForDiff(
            @Nullable final GenericScimResource genericScimResource,
            final Path path,
            final Map<String, List<DiffAttributeMapping>> customHandlingMap) {
        // A missing resource, the SCIM side of a delete or the target side of an add, contributes
        // no values.
        if (genericScimResource == null) {
            return Collections.emptyMap();
        }
        final Optional<String> keyOpt = getKey(path);
        if (keyOpt.isEmpty()) {
            return Collections.emptyMap();
        }
        final String key = keyOpt.get();
        // Custom handling expands one patched attribute into several report columns, each read
        // from its own SCIM attribute name. Otherwise the value is read with the full path text
        // and reported under the first attribute name.
        if (customHandlingMap.containsKey(key)) {
            return customHandlingMap.get(key).stream()
                    .map(diffAttributeMapping -> Pair.of(
                            diffAttributeMapping.getDiffReportName(),
                            extractAttribute(genericScimResource, diffAttributeMapping.getScimAttributeName())))
                    .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        }
        return Map.of(key, extractAttribute(genericScimResource, path.toString()));
    }

    private Optional<String> getKey(final Path path) {
        // An empty path has no first element, so it yields no key and contributes nothing to the
        // diff.
        return Optional.ofNullable(path.size() != 0 ? path.getElement(0).getAttribute() : null);
    }
}
