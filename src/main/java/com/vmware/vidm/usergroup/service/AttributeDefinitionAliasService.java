/*
 * Declares asynchronous access to a tenant's attribute definitions and the aliases mapped onto
 * user attributes. All parameters are non-null by default, through ParametersAreNonnullByDefault.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;

import jakarta.validation.Valid;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface AttributeDefinitionAliasService {
    CompletableFuture<Void> init(String tenantId);
    CompletableFuture<Void> saveUserAttributeAliases(
            final String tenantId,
            final List<AttributeDefinition> existingAttributeDefinitions,
            @Valid List<AttributeAlias> userAttributeAlias);
    CompletableFuture<List<AttributeAlias>> getUserAttributeAliases(final String tenantId);
    CompletableFuture<List<AttributeDefinition>> getUserAttributeDefinitions(final String tenantId);

    /**
     * Group attribute definitions are fetched separately, and this interface has no alias
     * operation for them.
     */
    CompletableFuture<List<AttributeDefinition>> getGroupAttributeDefinitions(final String tenantId);
}
