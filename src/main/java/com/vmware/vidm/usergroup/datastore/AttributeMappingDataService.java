/*
 * Declares asynchronous storage for attribute mappings, addressed by tenant and directory UUID,
 * with each method returning a future list.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.business.AttributeMapping;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface AttributeMappingDataService {
    CompletableFuture<List<AttributeMapping>> getAll(String tenant, UUID directoryId);
    CompletableFuture<List<AttributeMapping>> save(List<AttributeMapping> mappings);
    /**
     * Unlike save, which gets only the mappings, this takes the tenant and directory id alongside
     * the list.
     */
    CompletableFuture<List<AttributeMapping>> updateMapping(String tenant, UUID directoryId, List<AttributeMapping> mappings);
}
