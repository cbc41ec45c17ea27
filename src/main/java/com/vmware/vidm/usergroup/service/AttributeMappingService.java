/*
 * Declares asynchronous operations on attribute mappings for one tenant and directory
 * configuration id: listing them, optionally without disabled entries; updating and saving a
 * supplied list; and producing a default set. Each method returns a future of the resulting
 * mapping list.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.AttributeMapping;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface AttributeMappingService {

    CompletableFuture<List<AttributeMapping>> getAllByTenantIdAndDirectoryConfigId(
            String tenantId,
            UUID directoryConfigId,
            boolean excludeDisabled);

    CompletableFuture<List<AttributeMapping>> updateByTenantIdAndDirectoryConfigId(
            String tenantId,
            UUID directoryConfigId,
            List<AttributeMapping> attributeMappings);

    CompletableFuture<List<AttributeMapping>> generateDefaultAttributeMapping(
            String tenantId,
            UUID directoryConfigId);

    CompletableFuture<List<AttributeMapping>> save(
            String tenantId,
            UUID directoryConfigId,
            List<AttributeMapping> attributeMappings);
}
