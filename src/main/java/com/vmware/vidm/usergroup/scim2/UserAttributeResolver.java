/*
 * Maps SCIM user attribute names, in short or full schema-URI form, to column references on the
 * user table aliased t0, and classifies names as UUID-valued, provisioning-status enums or join
 * attributes. All answers come from four static lookup tables filled once in the static block. The
 * sort resolver and the join check both go through resolveAttributeToColumnName, so adding a key
 * to the column map makes that attribute sortable and stops it being treated as a join.
 */
package com.vmware.vidm.usergroup.scim2;

import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.scim2.exception.QueryBuilderException;
import com.vmware.vidm.usergroup.scim2.schema.ScimCoreSchema;
import com.vmware.vidm.usergroup.scim2.schema.WorkspaceSchema;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Resolves filter/sort attributes to columns in underlying DB table. These attributes can be extended for
 * supporting different filters and sorts.
 */
class UserAttributeResolver extends AbstractAttributeResolver {
    private static final String USER_COLUMN_UUID = "t0.id";
    private static final String USER_COLUMN_USERNAME = "t0.username";
    private static final String USER_COLUMN_EXTERNAL_ID = "t0.externalId";
    private static final String USER_COLUMN_DOMAIN = "t0.domain";
    private static final String USER_COLUMN_DISPLAY_NAME = "t0.displayName";
    private static final String USER_COLUMN_PROVISIONING_STATUS = "t0.provisioningStatus";
    private static final String USER_COLUMN_ACCT = "t0.acct";
    private static final String GROUP_COLUMN_ID = "id";
    /**
     * Each supported attribute appears twice, as its short name and as its full URI, and both keys
     * point to the same column, e.g. "userName" and
     * "urn:ietf:params:scim:schemas:core:2.0:User:userName" both give "t0.username".
     */
    private static final Map<String, String> ATTRIBUTE_COLUMN_MAPPING;
    private static final Map<String, String> GROUP_COLUMN_MAPPING;
    /**
     * Holds only the short name "provisioningStatus", so the full workspace extension URI for
     * provisioning status is not reported as an enum.
     */
    private static final Set<String> USER_ATTRIBUTES_ENUM;
    /**
     * Names whose values are treated as UUIDs; the comparator makes membership ignore case, so
     * "ID" and "id" both match.
     */
    private static final Set<String> USER_ATTRIBUTE_UUIDS;

    static {
        // CaseInsensitiveMap compares keys without regard to case, so "USERNAME" or "UserName"
        // resolve the same as "userName".
        ATTRIBUTE_COLUMN_MAPPING = new CaseInsensitiveMap<>();

        ATTRIBUTE_COLUMN_MAPPING.put(ScimCoreSchema.ID, USER_COLUMN_UUID);
        ATTRIBUTE_COLUMN_MAPPING.put(ScimCoreSchema.SCIM_USER_ID, USER_COLUMN_UUID);
        ATTRIBUTE_COLUMN_MAPPING.put(ScimCoreSchema.EXTERNAL_ID, USER_COLUMN_EXTERNAL_ID);
        ATTRIBUTE_COLUMN_MAPPING.put(ScimCoreSchema.SCIM_USER_EXTERNAL_ID, USER_COLUMN_EXTERNAL_ID);
        ATTRIBUTE_COLUMN_MAPPING.put(ScimCoreSchema.USER_NAME, USER_COLUMN_USERNAME);
        ATTRIBUTE_COLUMN_MAPPING.put(ScimCoreSchema.SCIM_USER_USER_NAME, USER_COLUMN_USERNAME);
        ATTRIBUTE_COLUMN_MAPPING.put(ScimCoreSchema.DISPLAY_NAME, USER_COLUMN_DISPLAY_NAME);
        ATTRIBUTE_COLUMN_MAPPING.put(WorkspaceSchema.DOMAIN, USER_COLUMN_DOMAIN);
        ATTRIBUTE_COLUMN_MAPPING.put(WorkspaceSchema.WORKSPACE_USER_DOMAIN, USER_COLUMN_DOMAIN);
        ATTRIBUTE_COLUMN_MAPPING.put(WorkspaceSchema.PROVISIONING_STATUS, USER_COLUMN_PROVISIONING_STATUS);
        ATTRIBUTE_COLUMN_MAPPING.put(
                WorkspaceSchema.WORKSPACE_USER_PROVISIONING_STATUS, USER_COLUMN_PROVISIONING_STATUS);
        ATTRIBUTE_COLUMN_MAPPING.put(WorkspaceSchema.ACCT, USER_COLUMN_ACCT);
        ATTRIBUTE_COLUMN_MAPPING.put(WorkspaceSchema.WORKSPACE_USER_ACCT, USER_COLUMN_ACCT);

        GROUP_COLUMN_MAPPING = new CaseInsensitiveMap<>();
        // Only "groups" resolves here, to the unqualified "id", unlike the user columns which
        // carry the t0 prefix.
        GROUP_COLUMN_MAPPING.put(ScimCoreSchema.GROUPS, GROUP_COLUMN_ID);

        USER_ATTRIBUTES_ENUM = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        USER_ATTRIBUTES_ENUM.add(WorkspaceSchema.PROVISIONING_STATUS);

        USER_ATTRIBUTE_UUIDS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        USER_ATTRIBUTE_UUIDS.add(ScimCoreSchema.ID);
        USER_ATTRIBUTE_UUIDS.add(ScimCoreSchema.SCIM_USER_ID);
        // "directoryUuid" and "groups" are UUID attributes with no entry in the column map, so
        // isJoinAttribute returns true for them.
        USER_ATTRIBUTE_UUIDS.add(WorkspaceSchema.DIRECTORY_UUID);
        USER_ATTRIBUTE_UUIDS.add(ScimCoreSchema.GROUPS);
    }

    /**
     * Resolves through the same column map as filters; a name with no column, e.g. "groups", makes
     * orElseThrow raise a QueryBuilderException carrying the unsupported-sort key and the name, so
     * null never comes back.
     */
    @Override
    protected @Nullable String resolveSortByAttribute(final String scimAttributeName) {
        return Optional.ofNullable(resolveAttributeToColumnName(scimAttributeName))
                .orElseThrow(() -> new QueryBuilderException().withUnsupportedSortAttribute(scimAttributeName));
    }

    /**
     * Any name missing from the column map counts as a join attribute, whether or not it exists
     * anywhere else; a mapped name such as "domain" returns false.
     */
    @Override
    protected boolean isJoinAttribute(final String scimAttributeName) {
        return resolveAttributeToColumnName(scimAttributeName) == null;
    }

    @Override
    public boolean isAttributeUuid(final String attribute) {
        // The null check returns false before the set is searched, because the case-insensitive
        // comparator would otherwise be handed null.
        if (attribute != null)
            return USER_ATTRIBUTE_UUIDS.contains(attribute);
        return false;
    }

    @Override
    public boolean isAttributeProvisioningStatusEnum(final String attribute) {
        if (attribute != null)
            return USER_ATTRIBUTES_ENUM.contains(attribute);
        return false;
    }

    /**
     * Gives "userId" for every definition, ignoring the argument; it is the same column that
     * generateAttributeJoin ties to t0.internalId.
     */
    @Override
    public String getJoinTableAttributeToColumnName(AttributeDefinition attributeDefinition) {
        return "userId";
    }

    /**
     * Returns null when the name has no mapping; callers read null as a join attribute or as an
     * unsupported sort.
     */
    @Override
    protected String resolveAttributeToColumnName(final String scimAttributeName) {
        return ATTRIBUTE_COLUMN_MAPPING.get(scimAttributeName);
    }

    @Override
    protected @Nullable String resolveGroupAttributeToColumnName(final String scimGroupAttributeName) {
        // Returns null for any name other than "groups", ignoring case.
        return GROUP_COLUMN_MAPPING.get(scimGroupAttributeName);
    }
}
