package com.vmware.vidm.usergroup.resource.util;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.AttributeDefinition;
import com.unboundid.scim2.common.types.SchemaResource;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;
import com.unboundid.scim2.server.utils.ScimResourceTrimmer;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimAttributesConversionException;

import io.vertx.core.json.jackson.DatabindCodec;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Returned SCIM Attributes Filtering logic
 */
public abstract class FieldTrimmer {

    private static final boolean DO_NOT_INCLUDE_SCHEMA_URN = false;
    private static final boolean INCLUDE_SCHEMA_URN = true;
    private final SchemaResource coreSchema;
    private final SchemaResource[] extensionSchemas;

    private final ResourceTypeDefinition resourceTypeDefinition;
    private final Map<String, Path> attributeNameToPathMap;
    private final String resourceName;
    /**
     * Names starting with this prefix resolve to the ws1b User extension even when no schema
     * declares them.
     */
    private static final String CUSTOM_ATTRIBUTE_PREFIX = "customAttribute";

    protected FieldTrimmer(
            final SchemaResource coreSchema,
            final SchemaResource[] extensionSchemas,
            final String resourceName) throws BadRequestException {
        this.coreSchema = coreSchema;
        this.extensionSchemas = extensionSchemas;
        // populateAttributeMap reads coreSchema and extensionSchemas, so it must run after both
        // are assigned.
        attributeNameToPathMap = populateAttributeMap();
        this.resourceName = resourceName;
        // createResourceTypeDefinition reads resourceName, so resourceName is assigned before this
        // call.
        this.resourceTypeDefinition = createResourceTypeDefinition();
    }

    /**
     * Trims resource using including/excluding set of SCIM 2 expression rules.
     * If excludedAttributes is set, it is used as an exclusion list, otherwise attributes is used
     * as an inclusion list. Passing both non-empty sets is rejected.
     * @param resource - source resource
     * @param attributes - list of required attributes
     * @param excludedAttributes - list of attributes that shouldn't be returned
     * @return trimmed resource
     */
    public <T> T trim(T resource, Set<String> attributes, Set<String> excludedAttributes) {
        // A null resource returns null before the attribute sets are checked, so passing both sets
        // is not rejected here.
        if (Objects.isNull(resource)) {
            return null;
        }
        // Null and empty sets both count as absent, so only two non-empty sets throw.
        if (CollectionUtils.isNotEmpty(attributes) &&
                CollectionUtils.isNotEmpty(excludedAttributes)) {
            throw ScimAttributesConversionException.withBothAttributesPassed();
        }
        if (CollectionUtils.isNotEmpty(excludedAttributes)) {
            return trimInternal(resource, excludedAttributes, true);
        } else {
            return trimInternal(resource, attributes, false);
        }
    }

    /**
     * Checks if required resource attribute should be returned or not
     * @param attributes - list of required attributes
     * @param attributesExcluded - list of holding attributes
     * @param attributeName - name of field to filter
     * @param isExplicitlyRequested - if true, the field is not returned unless attributes are requested
     * @return - true if field should be returned
     */
    public boolean shouldReturn(
            final Set<String> attributes,
            final Set<String> attributesExcluded,
            final String attributeName,
            final boolean isExplicitlyRequested) {
        // A new trimmer is built on every call. isExplicitlyRequested is only consulted when there
        // are no exclusions.
        try {
            if (CollectionUtils.isNotEmpty(attributesExcluded)) {
                ScimResourceTrimmer trimmer =
                        createResourceTrimmer(resourceTypeDefinition, attributesExcluded, true);
                return trimmer.shouldReturn(normalizeAttributePath(attributeName));
            } else {
                if (isExplicitlyRequested && CollectionUtils.isEmpty(attributes)) {
                    // Field must be requested explicitly, but no attributes were requested
                    return false;
                }
                ScimResourceTrimmer trimmer =
                        createResourceTrimmer(resourceTypeDefinition, attributes, false);
                return trimmer.shouldReturn(normalizeAttributePath(attributeName));
            }
        } catch (BadRequestException ex) {
            // Parse failures of the attribute name surface as a conversion error naming that
            // attribute.
            throw ScimAttributesConversionException.withFailConversion(attributeName);
        }
    }

    /**
     * Normalizes the operation paths of a patch request so that each path refers to the schema
     * its attribute belongs to. Operations without a path are kept unchanged.
     *
     * For example, an operation such as:
     * {
     *             op: add,
     *             path: displayName,
     *             value: someValue
     * }
     * gets the path of displayName as registered for the resource schemas.
     *
     * @param patchRequest the patch request that needs to be trimmed
     * @return trimmed patch request
     */
    public PatchRequest trimPath(PatchRequest patchRequest) {

        // Operation order is kept. Operations without a path are reused as is, and the others are
        // rebuilt with the same op type and value.
        if (Objects.isNull(patchRequest)) {
            return null;
        }
        List<PatchOperation> updatedPatchOperations = new ArrayList<>();
        List<PatchOperation> patchOperations = patchRequest.getOperations();
        for (PatchOperation patchOperation: patchOperations) {
            final Path path = patchOperation.getPath();
            if (path != null) {
                updatedPatchOperations.add(
                        PatchOperation.create(
                                patchOperation.getOpType(),
                                normalizeAttributePath(path),
                                patchOperation.getJsonNode()));
            } else {
                updatedPatchOperations.add(patchOperation);
            }
        }
        return new PatchRequest(updatedPatchOperations);
    }

    private <T> T trimInternal(T resource, Set<String> attributes, boolean isExclusion) {
        ScimResourceTrimmer trimmer = createResourceTrimmer(resourceTypeDefinition, attributes, isExclusion);
        // Round trips through Jackson: the resource becomes a tree, is trimmed, then is read back
        // into the resource's own class. That class must therefore be deserializable by this
        // mapper.
        ObjectNode objectNode = DatabindCodec.mapper().valueToTree(resource);
        ObjectNode trimmedObjectNode = trimmer.trimObjectNode(objectNode);
        try {
            return (T) DatabindCodec.mapper().readerFor(resource.getClass()).readValue(trimmedObjectNode);
        } catch (IOException ioException) {
            throw ScimAttributesConversionException.withFailConversion();
        }

    }

    private ScimResourceTrimmer createResourceTrimmer(
            ResourceTypeDefinition groupResourceTypeDefinition,
            Set<String> attributes,
            boolean excluded) {

        // A null attribute set becomes an empty set. Names that normalize to the same path
        // collapse into one entry.
        final Set<Path> pathAttributes = attributes == null
                ? Collections.emptySet() :
                attributes.stream()
                    .map(attr -> {
                        try {
                            return normalizeAttributePath(attr);
                        } catch (BadRequestException badRequestException) {
                            // The checked exception cannot leave the lambda, so it is rethrown
                            // unchecked, naming the attribute.
                            throw ScimAttributesConversionException.withFailConversion(attr);
                        }
                    })
                    .collect(Collectors.toSet());
        return new ScimResourceTrimmer(
                groupResourceTypeDefinition,
                Collections.emptySet(),
                pathAttributes,
                excluded);
    }

    private Path normalizeAttributePath(final String attributeName) throws BadRequestException {
        // Known names map to their registered path. Anything else is parsed as written, which
        // throws BadRequestException on bad syntax.
        Path matchedPath = matchPath(attributeName);
        if (Objects.nonNull(matchedPath)) {
            return matchedPath;
        }
        return Path.fromString(attributeName);
    }

    public Path normalizeAttributePath(final Path attributePath) {
        // The lookup uses the filter-free form, e.g. emails[type eq "work"].value is looked up as
        // emails.value.
        final String attributeName = attributePath.withoutFilters().toString();
        Path matchedPath = matchPath(attributeName);
        // Unknown paths are returned unchanged, filters included.
        if (matchedPath == null) {
            return attributePath;
        }
        // Each value filter is copied back onto the same element index of the matched path.
        for (int index = 0; index < attributePath.size(); index++) {
            if (attributePath.getElement(index).getValueFilter() != null) {
                matchedPath = matchedPath.replace(index, attributePath.getElement(index).getValueFilter());
            }
        }
        return matchedPath;
    }

    @Nullable
    private Path matchPath(final String attributeName) {
        // Lookups ignore case because the map is built with a case-insensitive order.
        if (attributeNameToPathMap.containsKey(attributeName)) {
            return attributeNameToPathMap.get(attributeName);
        }
        // Custom attributes, with or without the user extension urn
        if (StringUtils.startsWithIgnoreCase(attributeName, CUSTOM_ATTRIBUTE_PREFIX) ||
                StringUtils.startsWithIgnoreCase(
                        attributeName,
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:" + CUSTOM_ATTRIBUTE_PREFIX)) {
            // The prefix check and the urn removal ignore case. For example, customAttribute1 and
            // the urn-prefixed form both become the ws1b User extension path with attribute
            // customAttribute1.
            return Path.root("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User").attribute(
                    StringUtils.removeStartIgnoreCase(
                            attributeName,
                            "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:"));
        }
        // Callers treat null as "not registered" and fall back to parsing the name.
        return null;
    }

    private ResourceTypeDefinition createResourceTypeDefinition() {
        final ResourceTypeDefinition.Builder builder
                    = new ResourceTypeDefinition.Builder(resourceName, "unused");
        // The core schema is set through setCoreSchema, and every extension is
        // registered as optional.
        builder.setCoreSchema(coreSchema);
        for (SchemaResource extensionSchema: extensionSchemas) {
            builder.addOptionalSchemaExtension(extensionSchema);
        }
        return builder.build();
    }

    /**
     * Builds a case-insensitive map from attribute names, both plain and prefixed with the schema urn,
     * including sub-attributes, to their paths. Common and core attribute paths have no schema urn,
     * extension attribute paths include it.
     * @return - map of paths for the resource
     */
    private Map<String, Path> populateAttributeMap() throws BadRequestException {
        // Insertion order is common, then core, then extension attributes. A later put with the
        // same plain name replaces the earlier path, so an extension attribute wins a shared plain
        // key.
        final Map<String, Path> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (AttributeDefinition attributeDefinition : SchemaUtils.COMMON_ATTRIBUTE_DEFINITIONS) {
            // The schemas attribute is never added to the map.
            if (!attributeDefinition.getName().equals("schemas")) {
                // Add common attributes without schema urn in the path
                addSchemaAttribute(map, coreSchema.getId(), attributeDefinition, DO_NOT_INCLUDE_SCHEMA_URN);
            }
        }
        for (AttributeDefinition attributeDefinition
                : coreSchema.getAttributes()) {
            addSchemaAttribute(map, coreSchema.getId(), attributeDefinition, DO_NOT_INCLUDE_SCHEMA_URN);
        }
        for (SchemaResource extensionSchema: extensionSchemas) {
            String urnSchema = extensionSchema.getId();
            for (AttributeDefinition attributeDefinition: extensionSchema.getAttributes()) {
                addSchemaAttribute(map, urnSchema, attributeDefinition, INCLUDE_SCHEMA_URN);
            }
        }
        return map;
    }

    /**
     * Puts the attribute and its sub-attributes into the map, each under its plain name and
     * under its name prefixed with the schema urn.
     * @param map of path
     * @param urnSchema the urn scheme
     * @param attributeDefinition the scim attribute definition
     * @param includeSchemaUrnInPath whether the schema urn should be included in the path
     * @throws BadRequestException the exception of the creating the path
     */
    private void addSchemaAttribute(
            Map<String, Path> map, String urnSchema, AttributeDefinition attributeDefinition, boolean includeSchemaUrnInPath)
            throws BadRequestException {
        String attributeName = attributeDefinition.getName();
        // For urn U, attribute a and sub-attribute b, the keys are a, U:a, a.b and U:a.b. Both
        // keys of a pair share one path.
        String fullAttributeName = StringUtils.join(new String[]{urnSchema, ":", attributeName});
        Path attrPath = includeSchemaUrnInPath ? Path.fromString(fullAttributeName) : Path.fromString(attributeName);

        map.put(attributeName, attrPath);
        map.put(fullAttributeName, attrPath);

        // Only one level of sub-attributes is mapped.
        if (CollectionUtils.isNotEmpty(attributeDefinition.getSubAttributes())) {
            for (AttributeDefinition subAttributeDefinition : attributeDefinition.getSubAttributes()) {
                String subAttributeName = StringUtils.join(
                        new String[]{attributeName, ".", subAttributeDefinition.getName()});
                String fullSubAttributeName = StringUtils.join(
                        new String[]{urnSchema, ":", subAttributeName});
                Path subAttrPath = includeSchemaUrnInPath ?
                        Path.fromString(fullSubAttributeName) : Path.fromString(subAttributeName);
                map.put(subAttributeName, subAttrPath);
                map.put(fullSubAttributeName, subAttrPath);
            }
        }
    }
}
