/*
 * Resolves group SCIM attributes for the query builder. Known core and extension names, short or
 * URN-qualified, map case-insensitively to columns on the t0 group table. Any name missing from
 * that map counts as a join attribute, looked up in the attribute table, whose join column is
 * groupId. Two case-insensitive sets answer isAttributeUuid and isAttributeProvisioningStatusEnum.
 */
package com.vmware.vidm.usergroup.scim2;

import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.scim2.exception.QueryBuilderException;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * The attribute resolver to resolve SCIM group filter attribute in the corresponding HQL column names.
 */

class GroupAttributeResolver extends AbstractAttributeResolver {
    /**
     * Column values carry the "t0." alias that AbstractQueryBuilderService gives the main table.
     */
    private static final String GROUP_COLUMN_UUID = "t0.id";
    private static final String GROUP_COLUMN_NAME = "t0.name";
    private static final String GROUP_COLUMN_DESCRIPTION = "t0.description";
    private static final String GROUP_COLUMN_EXTERNAL_ID = "t0.externalId";
    private static final String GROUP_COLUMN_DOMAIN = "t0.domain";
    private static final String GROUP_COLUMN_PROVISIONING_STATUS =
            "t0.provisioningStatus";
    private static final String GROUP_COLUMN_ACCT = "t0.acct";
    /**
     * A TreeSet with CASE_INSENSITIVE_ORDER makes contains ignore case, so "ID" matches "id".
     */
    private static final Set<String> GROUP_ATTRIBUTES_UUIDS =
            new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final Set<String> GROUP_ATTRIBUTES_PROVISIONING_STATUS_ENUM =
            new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, String> ATTRIBUTE_COLUMN_MAPPING;

    static {
        GROUP_ATTRIBUTES_UUIDS.add("id");
        GROUP_ATTRIBUTES_UUIDS.add("urn:ietf:params:scim:schemas:core:2.0:Group:id");
        // directoryUuid is in the UUID set but not in the column map, so isJoinAttribute returns
        // true for it.
        GROUP_ATTRIBUTES_UUIDS.add("directoryUuid");

        GROUP_ATTRIBUTES_PROVISIONING_STATUS_ENUM.add("provisioningStatus");

        ATTRIBUTE_COLUMN_MAPPING = new CaseInsensitiveMap<>();
        ATTRIBUTE_COLUMN_MAPPING.put("id", GROUP_COLUMN_UUID);
        ATTRIBUTE_COLUMN_MAPPING.put("urn:ietf:params:scim:schemas:core:2.0:Group:id",
                GROUP_COLUMN_UUID);

        ATTRIBUTE_COLUMN_MAPPING.put("externalId", GROUP_COLUMN_EXTERNAL_ID);
        ATTRIBUTE_COLUMN_MAPPING.put("urn:ietf:params:scim:schemas:core:2.0:Group:externalId",
                GROUP_COLUMN_EXTERNAL_ID);

        ATTRIBUTE_COLUMN_MAPPING.put("displayName", GROUP_COLUMN_NAME);
        ATTRIBUTE_COLUMN_MAPPING.put("urn:ietf:params:scim:schemas:core:2.0:Group:displayName",
                GROUP_COLUMN_NAME);

        ATTRIBUTE_COLUMN_MAPPING.put("description", GROUP_COLUMN_DESCRIPTION);
        ATTRIBUTE_COLUMN_MAPPING.put(
                "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:description",
                GROUP_COLUMN_DESCRIPTION);

        ATTRIBUTE_COLUMN_MAPPING.put("domain", GROUP_COLUMN_DOMAIN);
        ATTRIBUTE_COLUMN_MAPPING.put("urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain",
                GROUP_COLUMN_DOMAIN);

        ATTRIBUTE_COLUMN_MAPPING.put("provisioningStatus", GROUP_COLUMN_PROVISIONING_STATUS);
        ATTRIBUTE_COLUMN_MAPPING.put(
                "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:provisioningStatus",
                GROUP_COLUMN_PROVISIONING_STATUS);

        ATTRIBUTE_COLUMN_MAPPING.put("acct", GROUP_COLUMN_ACCT);
        ATTRIBUTE_COLUMN_MAPPING.put("urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:acct",
                GROUP_COLUMN_ACCT);
    }

    @Override
    @Nullable
    protected String resolveSortByAttribute(final String scimAttributeName) {
        if (scimAttributeName != null) {
            return Optional.ofNullable(scimAttributeToColumnName(scimAttributeName))
                    .orElseThrow(() -> new QueryBuilderException()
                            .withUnsupportedSortAttribute(scimAttributeName));
        }
        return null;
    }

    @Override
    protected boolean isJoinAttribute(final String scimAttributeName) {
        // Any name missing from the column map needs a join; "displayName" maps to t0.name and
        // does not.
        return scimAttributeToColumnName(scimAttributeName) == null;
    }

    @Override
    protected String resolveAttributeToColumnName(final String scimAttributeName) {
        return scimAttributeToColumnName(scimAttributeName);
    }

    @Override
    public boolean isAttributeUuid(final String attribute) {
        if (attribute != null) {
            return GROUP_ATTRIBUTES_UUIDS.contains(attribute);
        }
        return false;
    }

    @Override
    public boolean isAttributeProvisioningStatusEnum(final String attribute) {
        if (attribute != null) {
            return GROUP_ATTRIBUTES_PROVISIONING_STATUS_ENUM.contains(attribute);
        }
        return false;
    }

    @Override
    public String getJoinTableAttributeToColumnName(final AttributeDefinition attributeDefinition) {
        // Same for every definition, because each attribute-table row links to its group through
        // groupId, matching the join in GroupQueryBuilderService.
        return "groupId";
    }

    private String scimAttributeToColumnName(final String scimAttribute) {
        return ATTRIBUTE_COLUMN_MAPPING.get(scimAttribute);
    }
}
