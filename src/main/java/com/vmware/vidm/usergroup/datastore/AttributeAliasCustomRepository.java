/*
 * Custom repository contract for tenant-scoped writes of attribute aliases and definitions. It
 * covers a diff-based persist, a one-time init, and removal of all aliases and definitions for a
 * tenant.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AttributeAliasDb;
import com.vmware.vidm.usergroup.datastore.entity.AttributeDefinitionDb;

import java.util.List;

public interface AttributeAliasCustomRepository {
    void persist(
        String tenantId,
        List<AttributeAliasDb> delete,
        List<AttributeAliasDb> newAliases,
        List<AttributeDefinitionDb> definitionsForDelete,
        List<AttributeDefinitionDb> definitionsForNew);

    /**
     * The implementation rejects a tenant that already has aliases.
     */
    List<AttributeAliasDb> init(String tenantId, List<AttributeAliasDb> aliases,
                                List<AttributeDefinitionDb> attributeDefinitions);

    void deleteAttributeDefinitionsAndAliasByTenantId(String tenantId);
}
