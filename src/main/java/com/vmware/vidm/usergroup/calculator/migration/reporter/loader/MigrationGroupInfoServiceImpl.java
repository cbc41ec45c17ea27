/*
 * Returns the migration records that link groups in a provisioning target to a tenant, filling
 * gaps by reading the target. Records are first looked up in the local store by resource id in the
 * target. Ids with no stored record are read from the target one at a time, converted by the diff
 * creator, saved, and added to the stored records. Saving tolerates a uniqueness failure by
 * handing back the unsaved input records, while deletion passes straight through to the store.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.loader;

import com.unboundid.scim2.common.types.GroupResource;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.calculator.migration.reporter.impl.GroupDiffCreator;
import com.vmware.vidm.usergroup.datastore.MigrationGroupInfoDataService;
import com.vmware.vidm.usergroup.datastore.exception.MigrationGroupInfoDataIntegrityException;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.provisioning.adapters.GroupScimAdapter;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.connection.ProvisioningConnectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class MigrationGroupInfoServiceImpl implements MigrationGroupInfoService {

  private static final Logger log = LoggerFactory.getLogger(MigrationGroupInfoServiceImpl.class);
  private final MigrationGroupInfoDataService migrationGroupInfoDataService;
  private final GroupScimAdapter groupScimAdapter;
  /**
   * Used only for the continuation after the store lookup in getMigrationGroupInfoRecords. All
   * other stages use the non-async forms, so they run on the thread that completes the stage
   * before them, or on the calling thread if that stage is already done.
   */
  private final ContextPassingExecutor executor;
  /**
   * Turns each group resource read from the target into a new record for the tenant and
   * provisioning config.
   */
  private final GroupDiffCreator groupDiffCreator;

  @Autowired
  public MigrationGroupInfoServiceImpl(final MigrationGroupInfoDataService migrationGroupInfoDataService,
                                       final GroupScimAdapter groupScimAdapter,
                                       final GroupDiffCreator groupDiffCreator,
                                       @Qualifier(value = "businessOperationsExecutorUgs") final ContextPassingExecutor executor) {
    this.migrationGroupInfoDataService = migrationGroupInfoDataService;
    this.groupScimAdapter = groupScimAdapter;
    this.groupDiffCreator = groupDiffCreator;
    this.executor = executor;
  }

  /**
   * The store lookup is keyed by the tenant and the config's internal id. The downstream reads
   * instead use the config's connection details and name.
   */
  @Override
  public CompletableFuture<List<MigrationGroupInfo>> getMigrationGroupInfoRecords(final String tenantId,
                                                                                  final ProvisioningConfig provisioningConfig,
                                                                                  final AdapterClient adapterClient,
                                                                                  final Set<String> resourceIdInTargets) {
    return migrationGroupInfoDataService
      .getAllByResourceIdInTargetList(tenantId, provisioningConfig.getInternalConfigId(), resourceIdInTargets)
      .thenComposeAsync(migrationGroupInfoListFromUGS -> {

        // Equal sizes are taken to mean every id was found, so the target is not contacted; for
        // example, three requested ids with three stored records return the stored list unchanged.
        if (resourceIdInTargets.size() == migrationGroupInfoListFromUGS.size()) {
          return CompletableFuture.completedFuture(migrationGroupInfoListFromUGS);
        }

        // For example, requesting a, b and c when only a is stored yields b and c, which are then
        // read from the target.
        List<String> missingResourceIdInTargetListFromUGS =
          findMissingResourceIdInTargetListFromUGS(resourceIdInTargets, migrationGroupInfoListFromUGS);

        log.info("Fetching missing {} group entities to create GroupInfoRecords from downstream for tenant {} ",
          missingResourceIdInTargetListFromUGS.size(), tenantId);

        // Groups the target does not return are skipped, and nulls are dropped before saving. This
        // calls saveMigrationGroupInfoRecords, so a uniqueness violation here is suppressed and
        // the records are still returned. Saved records are appended after the UGS ones.
        return fetchAndConvertGroupsFromDownstream(tenantId, provisioningConfig, adapterClient, missingResourceIdInTargetListFromUGS)
          .thenCompose(migrationGroupInfoListFromDownStreamList ->
            saveMigrationGroupInfoRecords(tenantId,
              migrationGroupInfoListFromDownStreamList.stream().filter(Objects::nonNull).collect(Collectors.toList()))
              .thenApply(saveMigrationGroupInfoRecords -> {
                // The stored list is copied into a new list instead of being added to directly.
                List<MigrationGroupInfo> combinedList = new ArrayList<>(migrationGroupInfoListFromUGS);
                combinedList.addAll(saveMigrationGroupInfoRecords);
                return combinedList;
              })
          );
      }, executor);
  }

  @Override
  public CompletableFuture<List<MigrationGroupInfo>> saveMigrationGroupInfoRecords(final String tenantId,
                                                                                   final List<MigrationGroupInfo> migrationGroupInfoList) {
    // An empty list returns at once without calling the store. This path is taken when every
    // missing group was absent from the target or was converted to null.
    if (migrationGroupInfoList.isEmpty()) {
      return CompletableFuture.completedFuture(Collections.emptyList());
    }

    // Only a failure of the store future is handled here. On a uniqueness violation, the caller
    // gets back the same records it passed in, not records returned by the store.
    return migrationGroupInfoDataService.saveAll(migrationGroupInfoList)
      .exceptionally(ex ->
        handleUniquenessException(tenantId, migrationGroupInfoList, ex)
      );
  }

  @Override
  public CompletableFuture<Integer> deleteMigrationGroupInfoRecords(final String tenantId,
                                                                    final Integer provisioningConfigId) {
    // Delegates directly to the store's deleteAll for the tenant and provisioning config id and
    // returns its Integer result unchanged.
    return migrationGroupInfoDataService.deleteAll(tenantId, provisioningConfigId);
  }

  private List<String> findMissingResourceIdInTargetListFromUGS(final Set<String> resourceIdInTargets,
                                                                final List<MigrationGroupInfo> migrationGroupInfoListFromUGS) {
    // Found ids are collected into a list, so each requested id is checked by a linear scan and
    // the cost grows with requested count times found count. The result follows the iteration
    // order of the requested set.
    List<String> foundResourceIDInTargetListFromUGS =
      migrationGroupInfoListFromUGS.stream().map(MigrationGroupInfo::getResourceIdInTarget).collect(Collectors.toList());

    return resourceIdInTargets.stream()
      .filter(resourceIdInTarget -> !foundResourceIDInTargetListFromUGS.contains(resourceIdInTarget))
      .collect(Collectors.toList());
  }

  private CompletableFuture<List<MigrationGroupInfo>> fetchAndConvertGroupsFromDownstream(final String tenantId,
                                                                                          final ProvisioningConfig provisioningConfig,
                                                                                          AdapterClient adapterClient,
                                                                                          List<String> missingResourceIdTargetListInUGS) {

    // Ends the recursion. An empty missing list also means no request is sent to the target.
    if (missingResourceIdTargetListInUGS.isEmpty()) {
      return CompletableFuture.completedFuture(Collections.emptyList());
    }

    // Handles the head id and recurses on a subList view of the rest. As a result, only one
    // request to the target is in flight at a time, and the chain is as deep as the number of
    // missing ids.
    String resourceIdInTarget = missingResourceIdTargetListInUGS.get(0);
    List<String> remainingResourceIdInTargetList = missingResourceIdTargetListInUGS.subList(1, missingResourceIdTargetListInUGS.size());

    return getGroupResourceFromTargetById(adapterClient, provisioningConfig, resourceIdInTarget)
      .thenCompose(optionalGroupResource -> optionalGroupResource
        .map(groupResource -> {
            MigrationGroupInfo migrationGroupInfo = groupDiffCreator.createMigrationGroupInfo(tenantId, provisioningConfig, groupResource);
            // The current record is added after the records for the remaining ids, so the result
            // comes out in reverse order: missing b then c yields the record for c, then the
            // record for b.
            return fetchAndConvertGroupsFromDownstream(tenantId, provisioningConfig, adapterClient, remainingResourceIdInTargetList)
              .thenApply(migrationGroupInfoList -> {
                List<MigrationGroupInfo> migrationGroupInfoListToAdd = new ArrayList<>(migrationGroupInfoList);
                migrationGroupInfoListToAdd.add(migrationGroupInfo);
                return migrationGroupInfoListToAdd;
              });
          }
        )
        .orElseGet(() ->
          fetchAndConvertGroupsFromDownstream(tenantId, provisioningConfig, adapterClient, remainingResourceIdInTargetList)
        )
      );
  }

  private CompletableFuture<Optional<GroupResource>> getGroupResourceFromTargetById(final AdapterClient adapterClient,
                                                                                    final ProvisioningConfig provisioningConfig,
                                                                                    final String id) {
    // Any failure of the single-group read goes through the shared connection-failure handler,
    // which is given the config name. Whatever that handler returns becomes the Optional seen by
    // fetchAndConvertGroupsFromDownstream.
    return groupScimAdapter
      .scimGetGroupByResourceIdInTarget(adapterClient, provisioningConfig, id)
      .exceptionally(throwable ->
        ProvisioningConnectionUtil.handleConnectionFailure(provisioningConfig.getName(), throwable)
      );
  }

  private List<MigrationGroupInfo> handleUniquenessException(String tenantId,
                                                             List<MigrationGroupInfo> migrationGroupInfoList,
                                                             Throwable failure) {
    // exceptionally receives the failure as the store future carried it, so the type check is made
    // on the cleansed exception instead of the raw one.
    Throwable cleansedException = ExceptionUtils.cleanseTop(failure);
    if (cleansedException instanceof MigrationGroupInfoDataIntegrityException) {
      log.error(
        "Suppressing exception caused during creation of MigrationGroupInfo records violating unique constraint for tenant {} ", tenantId);
      return migrationGroupInfoList;
    }
    // Any other failure is rethrown wrapped in a CompletionException, which fails the returned
    // future with the cleansed exception as its cause.
    throw new CompletionException(cleansedException);
  }
}
