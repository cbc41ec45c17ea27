package com.vmware.vidm.usergroup.calculator.migration.reporter.loader;

import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Interface gives high level operations around creation and retrieving of {@link MigrationGroupInfo} records from UGS and/or downstream
 */
@ParametersAreNonnullByDefault
public interface MigrationGroupInfoService {

  /**
   * Get {@link MigrationGroupInfo} records based on {@link ProvisioningConfig} and resourceIdInTarget values filter
   * It will also create missing {@link MigrationGroupInfo} records from downstream
   *
   * @param tenantId - tenant id
   * @param provisioningConfig - whose {@link MigrationGroupInfo} records are fetched
   * @param adapterClient - instance of AdapterClient to fetch missing {@link MigrationGroupInfo} records from downstream
   * @param resourceIdInTargetList - which {@link MigrationGroupInfo} to fetch
   * @return {@link List} of {@link MigrationGroupInfo}
   */
  CompletableFuture<List<MigrationGroupInfo>> getMigrationGroupInfoRecords(final String tenantId,
                                                                           final ProvisioningConfig provisioningConfig,
                                                                           final AdapterClient adapterClient,
                                                                           final Set<String> resourceIdInTargetList);

  /**
   * Create {@link MigrationGroupInfo} records using {@link com.vmware.vidm.usergroup.datastore.MigrationGroupInfoDataService}.
   * It suppresses the Exception during create operation if records are violating the unique constraint
   *
   * @param tenantId - tenant id
   * @param migrationGroupInfoList - which groupInfos to save
   * @return saved groupInfos
   */
  CompletableFuture<List<MigrationGroupInfo>> saveMigrationGroupInfoRecords(final String tenantId,
                                                                            final List<MigrationGroupInfo> migrationGroupInfoList);

  /**
   * Deletes the tenant's MigrationGroupInfo records for the given provisioning config id. The
   * future completes with the Integer returned by the data service's deleteAll. Unlike saving,
   * this does no empty-input short-circuit and suppresses no exceptions; any failure from the data
   * service is passed straight through to the caller.
   */
  CompletableFuture<Integer> deleteMigrationGroupInfoRecords(final String tenantId, final Integer provisioningConfigId);
}
