/*
 * Group version of the query builder: queries run on GroupDb with the group resolver, and joined
 * attributes come from GroupAttributeDb rows matched by definition id and owning group.
 */
package com.vmware.vidm.usergroup.scim2;

import org.springframework.stereotype.Service;

@Service
public class GroupQueryBuilderService extends AbstractQueryBuilderService {

    public GroupQueryBuilderService() {
        this.resolver = new GroupAttributeResolver();
    }

    @Override
    protected String getFromTable() {
        return "GroupDb";
    }

    @Override
    protected String getDefaultSortAttribute() {
        return "internalId";
    }

    @Override
    protected String generateAttributeJoin(final AttributeInfo attributeInfo) {
        final StringBuilder builder = new StringBuilder();
        final String tableAlias = attributeInfo.getTableAlias();
        // Yields e.g. " LEFT JOIN GroupAttributeDb t1 ON ( t1.attributeDefinitionId = 7 AND
        // t1.groupId = t0.internalId )".
        builder.append(" LEFT JOIN GroupAttributeDb " + tableAlias);
        builder.append(" ON ( " + tableAlias + ".attributeDefinitionId = " +
                attributeInfo.getAttributeDefinition().getInternalId());
        builder.append(" AND " + attributeInfo.getTableAlias() +
                ".groupId = " + FROM_TABLE_ALIAS + ".internalId )");
        return builder.toString();
    }
}
