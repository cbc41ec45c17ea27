/*
 * Declares asynchronous bulk save, lookup and delete of migration group info records, grouped
 * under an Integer target list id within a tenant.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface MigrationGroupInfoDataService {
    CompletableFuture<List<MigrationGroupInfo>> saveAll(
            List<MigrationGroupInfo> migrationGroupInfoList
    );

    /**
     * groupIds is a Set of Strings, so duplicate ids collapse before the lookup.
     */
    CompletableFuture<List<MigrationGroupInfo>> getAllByResourceIdInTargetList(String tenant, Integer targetListId, Set<String> groupIds);

    CompletableFuture<Integer> deleteAll(
            String tenant,
            Integer targetListId
    );
}
