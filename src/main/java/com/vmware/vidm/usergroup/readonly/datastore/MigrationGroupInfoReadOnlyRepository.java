/*
 * Fetches migration group records for one tenant and provisioning configuration whose target
 * resource id is in the given set.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.migration.MigrationGroupInfoDb;

import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public interface MigrationGroupInfoReadOnlyRepository extends ReadOnlyRepository<MigrationGroupInfoDb, Long> {
    /**
     * The query is derived from the method name, so parameters must follow its order: tenant,
     * config, then resource ids.
     */
    List<MigrationGroupInfoDb> getAllByTenantIdAndProvisioningConfigIdAndResourceIdInTargetIn(String tenantId,
            Integer configId, Set<String> resourceIdsInTarget);
}
