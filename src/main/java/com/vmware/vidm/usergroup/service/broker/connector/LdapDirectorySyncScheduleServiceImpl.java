/*
 * Reads and updates a directory's sync schedule through the sync profile service. That service
 * resolves configuration, profile and schedule in turn and fails with a not-found exception when
 * any of them is missing. Of the pair it returns, only the schedule half is used. The profile
 * serves only to locate the schedule.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.usergroup.datastore.LdapSyncScheduleDataService;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncScheduleResult;
import com.vmware.vidm.usergroup.transformers.LdapDirectorySyncScheduleTransformer;
import com.vmware.vidm.usergroup.util.DirSyncScheduleUtil;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Implementation of functions defined in {@link LdapDirectorySyncScheduleService}.
 */
@Service
public class LdapDirectorySyncScheduleServiceImpl implements LdapDirectorySyncScheduleService {
    private static final Logger log = LoggerFactory.getLogger(LdapDirectorySyncScheduleServiceImpl.class);

    private final LdapDirectorySyncProfileService ldapDirectorySyncProfileService;
    private final LdapDirectorySyncScheduleTransformer ldapDirectorySyncScheduleTransformer;
    private final LdapSyncScheduleDataService ldapSyncScheduleDataService;

    public LdapDirectorySyncScheduleServiceImpl(LdapDirectorySyncProfileService ldapDirectorySyncProfileService,
                                                LdapDirectorySyncScheduleTransformer ldapDirectorySyncScheduleTransformer,
                                                LdapSyncScheduleDataService ldapSyncScheduleDataService) {
        this.ldapDirectorySyncProfileService = ldapDirectorySyncProfileService;
        this.ldapDirectorySyncScheduleTransformer = ldapDirectorySyncScheduleTransformer;
        this.ldapSyncScheduleDataService = ldapSyncScheduleDataService;
    }

    @Override
    public CompletableFuture<LdapDirectorySyncScheduleResult> getSyncSchedule(final String tenantId, final UUID directoryConfigId) {
        log.info("Getting sync schedule for tenant {} and directory id {}", tenantId, directoryConfigId);

        // Only the schedule (right side of the pair) is handed to the transformer. The profile is
        // discarded.
        return ldapDirectorySyncProfileService.getLdapDirectorySyncProfileToLdapSyncSchedule(tenantId, directoryConfigId)
                .thenApply(ldapDirectorySyncProfileLdapSyncSchedulePair -> ldapDirectorySyncScheduleTransformer.transformToLdapDirectorySyncScheduleResult(ldapDirectorySyncProfileLdapSyncSchedulePair.getRight()));
    }

    @Override
    public CompletableFuture<LdapDirectorySyncScheduleResult> updateSyncSchedule(final String tenantId,
                                                                                 final UUID directoryConfigId,
                                                                                 final LdapDirectorySyncScheduleResult ldapDirectorySyncScheduleResult) {
        log.info("Saving sync schedule for tenant {} and directory id {}", tenantId, directoryConfigId);

        // The lambda parameter is the profile and schedule pair. The incoming schedule is merged
        // onto the stored schedule (its right side) and saved. thenCompose is needed because save
        // itself returns a future. The schedule returned by save, not the merged input, is what
        // gets transformed into the result.
        return ldapDirectorySyncProfileService.getLdapDirectorySyncProfileToLdapSyncSchedule(tenantId, directoryConfigId)
                .thenCompose(ldapDirectorySyncProfileResult -> ldapSyncScheduleDataService.save(DirSyncScheduleUtil.populateLdapSyncSchedule(ldapDirectorySyncScheduleResult.getSyncSchedule(), ldapDirectorySyncProfileResult.getRight())))
                .thenApply(ldapDirectorySyncScheduleTransformer::transformToLdapDirectorySyncScheduleResult);
    }
}
