/*
 * Translates SCIM attribute paths into HQL column names and attribute definitions for the query
 * builder. Subclasses supply the fixed-column lookup and decide which names need a join. For join
 * names, resolveAttributeDefinition finds the definition and resolveColumnNameFromSubAttribute
 * picks the column inside the joined attribute table. The Optional<Path> overloads turn an empty
 * path into null before calling the String overloads. Both static lookup tables are
 * case-insensitive and are filled once at class load.
 */
package com.vmware.vidm.usergroup.scim2;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.Path;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;

/**
 * The attribute resolver to convert SCIM filter attribute to HQL column name.
 */
abstract class AbstractAttributeResolver {
    private static final String DIRECTORY_COLUMN_ID = "id";

    /**
     * Keys compare case-insensitively, so "DIRECTORYUUID" also maps to the directory id column.
     */
    private static final Map<String, String> DIRECTORY_ATTRIBUTE_COLUMN_MAPPING
            = new CaseInsensitiveMap();

    static {
        DIRECTORY_ATTRIBUTE_COLUMN_MAPPING.put("directoryUuid", DIRECTORY_COLUMN_ID);
    }

    /**
     * Sub-attributes with fixed column names, which win over any per-definition mapping in
     * getSubAttributeColumnName.
     */
    private static final Map<String, String> SUB_ATTRIBUTE_COLUMN_NAME = new CaseInsensitiveMap();

    static {
        SUB_ATTRIBUTE_COLUMN_NAME.put("primary", "primary");
        SUB_ATTRIBUTE_COLUMN_NAME.put("type", "type");
    }

    @Nullable
    protected abstract String resolveSortByAttribute(final String scimAttributeName);

    protected abstract boolean isJoinAttribute(final String scimAttributeName);

    protected abstract String resolveAttributeToColumnName(final String scimAttributeName);

    @Nullable
    protected String resolveDirectoryAttributeToColumnName(final String scimDirectoryAttributeName) {
        return DIRECTORY_ATTRIBUTE_COLUMN_MAPPING.get(scimDirectoryAttributeName);
    }

    @Nullable
    protected String resolveGroupAttributeToColumnName(final String scimGroupAttributeName) {
        // The base returns null for every name, so isGroupAttribute reports false unless a
        // subclass overrides this.
        return null;
    }

    public boolean isAttributeUuid(final Optional<Path> scimPath) {
        return isAttributeUuid(scimPath.map(Path::toString).orElse(null));
    }

    public abstract boolean isAttributeUuid(final String attribute);

    public boolean isAttributeProvisioningStatusEnum(final Optional<Path> scimPath) {
        return isAttributeProvisioningStatusEnum(scimPath.map(Path::toString).orElse(null));
    }

    public abstract boolean isAttributeProvisioningStatusEnum(final String attribute);

    public abstract String getJoinTableAttributeToColumnName(final AttributeDefinition attributeDefinition);

    public boolean isGroupAttribute(final Optional<Path> scimPath) {
        return scimPath.map(Path::toString).map(this::resolveGroupAttributeToColumnName).orElse(null) != null;
    }

    /**
     * Tries an exact, case-sensitive key first, then a case-insensitive suffix match so that a
     * short name can find a URN-qualified definition. subPath(1) keeps only the first element and
     * drops any sub-attribute. Without a schema URN a ":" is prefixed, so the suffix must start at
     * an element boundary. For "emails.type" the candidates are ":emails" and ":emails.type",
     * which match a key ending in ":User:emails". If several keys match, map iteration order
     * decides.
     */
    @VisibleForTesting
    Optional<AttributeDefinition> resolveAttributeDefinition(final Path scimPath,
                                                             final Map<String, AttributeDefinition> attributeDefinitionsByName) {
        final String scimAttributeName = scimPath.toString();
        if (attributeDefinitionsByName.containsKey(scimAttributeName)) {
            return Optional.ofNullable(attributeDefinitionsByName.get(scimAttributeName));
        }

        final boolean hasSchemaUrnPrefix = StringUtils.isNoneBlank(scimPath.getSchemaUrn());
        final String scimAttributeNameExcludingSubAttribute =
                hasSchemaUrnPrefix ? scimPath.subPath(1).toString() : ":" + scimPath.subPath(1);
        final String scimAttributeWithSubAttribute =
                hasSchemaUrnPrefix ? scimAttributeName : ":" + scimAttributeName;

        return attributeDefinitionsByName.entrySet().stream()
                .filter(entry -> StringUtils.endsWithIgnoreCase(entry.getKey(),
                        scimAttributeNameExcludingSubAttribute) ||
                        StringUtils.endsWithIgnoreCase(entry.getKey(),
                                scimAttributeWithSubAttribute))
                .map(Map.Entry::getValue).findFirst();
    }

    Optional<String> resolveColumnNameFromSubAttribute(final Path scimPath,
                                                       final AttributeDefinition attributeDefinition) {
        // Single-valued attributes keep their value in the "value" column, whatever sub-attribute
        // the path names.
        if (!attributeDefinition.isMultiValued()) {
            return Optional.of("value");
        }

        final Optional<String> scimSubAttribute = getScimSubAttribute(scimPath);

        // A multi-valued path without a sub-attribute, such as "emails", also sorts on "value".
        if (scimSubAttribute.isEmpty()) {
            return Optional.of("value");
        }
        // Empty when neither the fixed table nor the definition's mapping knows the sub-attribute;
        // processSortBy turns that into an unsupported-sort error.
        return getScimSubAttribute(scimPath)
                .map(subAttribute -> getSubAttributeColumnName(subAttribute, attributeDefinition));
    }

    private Optional<String> getSubAttributeColumnNameFromAttributeDefinition(
            final AttributeDefinition attributeDefinition, final String subAttr) {
        // Scans the definition's mapping with equalsIgnoreCase; a null mapping or no matching key
        // gives empty.
        return Optional.ofNullable(attributeDefinition.getScimSubAttributeMapping())
                .map(map -> Optional.ofNullable(map.entrySet().stream()
                        .filter(e -> e.getKey().equalsIgnoreCase(subAttr)).findFirst()
                        .map(Map.Entry::getValue).orElse(null)))
                .flatMap(Function.identity());
    }

    @Nullable
    protected String getSubAttributeColumnName(final String subAttribute,
                                               final AttributeDefinition attributeDefinition) {
        // The fixed table is checked first, so "primary" and "type" ignore any definition mapping
        // of the same name.
        final Optional<String> columnName = Optional.ofNullable(SUB_ATTRIBUTE_COLUMN_NAME.get(subAttribute));
        return columnName.orElse(getSubAttributeColumnNameFromAttributeDefinition(attributeDefinition,
                subAttribute).orElse(null));
    }

    private Optional<String> getScimSubAttribute(final Path scimPath) {
        // Only a two-element path like "emails.type" yields a sub-attribute; one element or more
        // than two give empty.
        if (scimPath.size() == 2) {
            return Optional.ofNullable(scimPath.getElement(1).getAttribute());
        }
        return Optional.empty();
    }
}
