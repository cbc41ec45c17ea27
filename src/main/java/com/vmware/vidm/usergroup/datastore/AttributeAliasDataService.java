package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Data store for one tenant's attribute aliases and attribute definitions. Every read and write
 * here takes the tenant as a plain String. The interface is also a WindowProcessable of
 * AttributeAlias, so code written against that interface receives aliases as its element type.
 * Definitions are only reachable through getAllDefinitions, init and persist, which take
 * definitions alongside aliases.
 */
public interface AttributeAliasDataService extends WindowProcessable<AttributeAlias> {
    /**
     * Retrieve all attribute aliases from a data store.
     * @param tenant The tenant for which we are retrieving the attribute aliases.
     * @return A list of found attribute aliases.
     */
    CompletableFuture<List<AttributeAlias>> getAll(String tenant);

    /**
     * Retrieve all attribute definitions from a data store.
     * @param tenant The tenant for which we are retrieving the attribute definitions.
     * @param resourceType The resource type (USER or GROUP).
     * @return A list of found attribute definitions.
     */
    CompletableFuture<List<AttributeDefinition>> getAllDefinitions(String tenant, ResourceType resourceType);

    /**
     * Initialize attribute aliases and attribute definitions in a data store.
     * @param tenant The tenant for which we are going to init attribute aliases and attribute definitions.
     * @param attributeAliases List of attribute aliases.
     * @param attributeDefinitions List of attribute definitions.
     * @return A list of initialized attribute aliases.
     */
    CompletableFuture<List<AttributeAlias>> init(
            String tenant,
            List<AttributeAlias> attributeAliases,
            List<AttributeDefinition> attributeDefinitions
    );

    /**
     * Insert or update a set of attribute aliases and attribute definitions.
     * @param tenant The tenant for which we are going to create / change attribute aliases and attribute definitions.
     * @param aliasesToSave A list of attribute aliases to update or insert.
     * @param aliasesToDelete A list of attribute aliases to delete.
     * @param definitionsToSave A list of attribute definitions to update or insert.
     * @param definitionsToDelete A list of attribute definitions to delete.
     * @return CompletableFuture which contains no value
     */
    CompletableFuture<Void> persist(
            String tenant,
            List<AttributeAlias> aliasesToSave,
            List<AttributeAlias> aliasesToDelete,
            List<AttributeDefinition> definitionsToSave,
            List<AttributeDefinition> definitionsToDelete
    );

    /**
     * Method is used to delete AttributeDefinitions and AttributeAlias linked to a tenant
     * @param tenantId Name of the tenant.
     * @return CompletableFuture which contains no value
     */
    CompletableFuture<Void> deleteAttributeDefinitionsAndAliasByTenantId(String tenantId);
}
