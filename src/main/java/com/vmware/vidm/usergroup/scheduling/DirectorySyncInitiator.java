/*
 * Starts a live sync for one directory sync profile and picks its execution method.
 * runScheduledSync loads the directory config for the profile id and hands it to
 * startScheduledSync. That method begins with the configured default method and switches to
 * BATCH_DIFF only when all of these hold: diff sync is enabled, the next sync time is within the
 * full sync threshold in hours, the execution data reports a diff sync as due, and the profile
 * excludes nested groups and members. Any failure while loading or starting is logged and rethrown
 * as SyncInitiationException.
 */
package com.vmware.vidm.usergroup.scheduling;

import com.vmware.vidm.dirsynclib.sync.SyncBatchConfiguration;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.usergroup.datastore.LdapDirectorySyncProfileDataService;
import com.vmware.vidm.usergroup.datastore.LdapSyncExecutionDataService;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectorySyncService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for Running a Directory Sync based on direction received from the {@link
 * SyncSchedulingService }
 */
@Component
public class DirectorySyncInitiator {

  private static final Logger log = LoggerFactory.getLogger(DirectorySyncInitiator.class);

  private final LdapDirectorySyncService ldapDirectorySyncService;

  private final LdapDirectorySyncProfileDataService ldapDirectorySyncProfileDataService;

  private final SyncBatchConfiguration syncBatchConfiguration;

  private final LdapSyncExecutionDataService ldapSyncExecutionDataService;

  public DirectorySyncInitiator(LdapDirectorySyncService ldapDirectorySyncService,
          LdapDirectorySyncProfileDataService ldapDirectorySyncProfileDataService,
          SyncBatchConfiguration syncBatchConfiguration,
          LdapSyncExecutionDataService ldapSyncExecutionDataService) {
    this.ldapDirectorySyncService = ldapDirectorySyncService;
    this.ldapDirectorySyncProfileDataService = ldapDirectorySyncProfileDataService;
    this.syncBatchConfiguration = syncBatchConfiguration;
    this.ldapSyncExecutionDataService = ldapSyncExecutionDataService;
  }


  public void runScheduledSync(final Long profileId, LdapSyncSchedule scheduleDb)
          throws SyncInitiationException {
    try {
      // join waits for the lookup, and get throws if the Optional is empty; either failure lands
      // in the catch below.
      final LdapDirectoryConfig ldapDirectoryConfig = ldapDirectorySyncProfileDataService.getLdapDirectoryConfigByIdSyncProfile(
              profileId).join().get();
      startScheduledSync(ldapDirectoryConfig, scheduleDb);
    } catch (Exception e) {
      log.error("Failed to start sync on directory profile id {}", profileId, e);
      throw new SyncInitiationException(e);
    }
  }

  protected void startScheduledSync(final LdapDirectoryConfig ldapDirectoryConfig,
          LdapSyncSchedule scheduleDb) {
    log.info("Starting enterprise directory sync for directory {} and tenant {} ",
            ldapDirectoryConfig.getUuid(), ldapDirectoryConfig.getTenantId());
    SyncExecutionMethod calculatedSyncMethod = syncBatchConfiguration.getDefaultSyncExecutionMethod();

    if (syncBatchConfiguration.isDiffSyncEnabled()) {
      log.info("Diff sync is enabled for directory {} and tenant {} ", ldapDirectoryConfig.getUuid(),
              ldapDirectoryConfig.getTenantId());

      // Whole hours from now until the next sync time, truncated toward zero. A next sync 3 hours
      // ahead against a threshold of 6 gives 3 < 6, so the diff check runs. A time already 2 hours
      // past gives -2, which is below any threshold of 0 or more. A null next sync time skips the
      // diff path.
      if (scheduleDb.getNextSyncTime() != null && Duration.between(LocalDateTime.now(ZoneId.systemDefault()),
              scheduleDb.getNextSyncTime().atZone(ZoneId.systemDefault())).toHours()
              < syncBatchConfiguration.getFullSyncThreshold()) {
        // A count above zero, computed with the full sync frequency, is read as a diff sync being
        // due.
        Integer diffSyncIsNeeded = ldapSyncExecutionDataService.shouldRunDiffSyncForDirConfigId(
                ldapDirectoryConfig.getId(), syncBatchConfiguration.getFullSyncFrequency()).join();
        log.info("Diff sync should run for directory {} and tenant {} : {}", ldapDirectoryConfig.getUuid(),
                ldapDirectoryConfig.getTenantId(), diffSyncIsNeeded > 0 ? "yes" : "no");

        // A missing profile makes this join throw, and runScheduledSync wraps that failure.
        final LdapDirectorySyncProfile ldapDirectorySyncProfile = getLdapDirectorySyncProfile(
                ldapDirectoryConfig.getTenantId(), ldapDirectoryConfig.getUuid()).join();
        log.info("Fetched directory sync profile with idSyncProfile {}",
                ldapDirectorySyncProfile.getIdSyncProfile());

        if (isNeededDiffSync(diffSyncIsNeeded, ldapDirectorySyncProfile)) {
          calculatedSyncMethod = SyncExecutionMethod.BATCH_DIFF;
        }
      }
    }
    log.info("Calculated sync method is {}", calculatedSyncMethod);
    ldapDirectorySyncService.syncLiveRun(ldapDirectoryConfig.getTenantId(),
            ldapDirectoryConfig.getUuid(), false, calculatedSyncMethod);
  }

  /**
   * Completes exceptionally with LdapDirectorySyncProfileNotFoundException, carrying the directory
   * UUID as text, when no profile exists.
   */
  private CompletableFuture<LdapDirectorySyncProfile> getLdapDirectorySyncProfile(String tenantId,
          UUID directoryUuid) {
    return ldapDirectorySyncProfileDataService.getByDirectoryUuid(tenantId, directoryUuid).thenApply(
            fetchedLdapDirectorySyncProfileOptional -> fetchedLdapDirectorySyncProfileOptional.orElseThrow(
                    () -> LdapDirectorySyncProfileNotFoundException.withId(String.valueOf(directoryUuid))));
  }

  /**
   * Profiles that include nested groups and members keep the default method even when the count is
   * positive.
   */
  private boolean isNeededDiffSync(Integer diffSyncIsNeeded,
          LdapDirectorySyncProfile ldapDirectorySyncProfile) {
    return diffSyncIsNeeded > 0 && !ldapDirectorySyncProfile.getIncludeNestedGroupsAndMembers();
  }
}
