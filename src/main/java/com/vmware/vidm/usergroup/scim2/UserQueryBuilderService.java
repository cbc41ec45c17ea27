/*
 * Supplies the user-specific parts of a SCIM-to-query translation: the user attribute resolver,
 * the root table, the default sort key and two join fragments. The attribute join links one custom
 * attribute row per alias to the user row t0, and the group join reaches groups through the
 * membership table within the same tenant. Both joins are LEFT JOINs, so users without matching
 * rows still appear.
 */
package com.vmware.vidm.usergroup.scim2;

import org.springframework.stereotype.Service;

/**
 * Builds Data Query from SCIM Filter and SCIM sort by params. Supports
 * filtering by user/system attributes, user's groups and supported SCIM
 * operators.
 */
@Service
public class UserQueryBuilderService extends AbstractQueryBuilderService {

    public UserQueryBuilderService() {

        // Sets the inherited resolver field, so each instance carries its own
        // UserAttributeResolver.
        this.resolver = new UserAttributeResolver();
    }

    @Override
    protected String getFromTable() {

        return "UserDb";
    }

    @Override
    protected String getDefaultSortAttribute() {

        // "internalId" is not a key in the resolver's column map.
        return "internalId";
    }

    @Override
    protected String generateAttributeJoin(final AttributeInfo attributeInfo) {

        StringBuilder builder = new StringBuilder();

        builder.append(" LEFT JOIN UserAttributeDb " + attributeInfo.getTableAlias());
        // Joins on the attribute definition's internal id; with alias "a1" and id 7 the result is
        // " LEFT JOIN UserAttributeDb a1 ON ( a1.uadId = 7 AND a1.userId = t0.internalId )".
        builder.append(" ON ( "+ attributeInfo.getTableAlias() + ".uadId = " + attributeInfo.getAttributeDefinition().getInternalId());
        builder.append(" AND " + attributeInfo.getTableAlias() + ".userId = t0.internalId )");

        return builder.toString();
    }

    @Override
    protected String generatedGroupJoin(final String groupAlias) {

        StringBuilder builder = new StringBuilder();

        // The membership join matches on tenantId as well as userId, so a user's memberships
        // cannot be paired with another tenant's rows.
        builder.append(" LEFT JOIN UserGroupMembershipDb ugm ON ( ugm.userId = ");
        builder.append("t0");
        builder.append(".internalId AND ugm.tenantId = ");
        builder.append("t0");
        builder.append(".tenantId )");

        // With alias "g" this appends " LEFT JOIN GroupDb g ON (g.internalId = ugm.groupId AND
        // g.tenantId = ugm.tenantId )"; the membership alias is fixed as "ugm".
        builder.append(" LEFT JOIN GroupDb ");
        builder.append(groupAlias);
        builder.append(" ON (");
        builder.append(groupAlias);
        builder.append(".internalId = ugm.groupId AND ");
        builder.append(groupAlias);
        builder.append(".tenantId = ugm.tenantId )");

        return builder.toString();
    }

}
