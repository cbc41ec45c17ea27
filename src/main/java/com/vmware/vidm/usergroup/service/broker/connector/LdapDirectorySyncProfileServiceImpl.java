/*
 * Reads and updates a directory's sync profile together with its sync schedule, with every step
 * chained on futures. Each lookup follows the same path: from directory configuration, to sync
 * profile found by that configuration's uuid, to schedule found by the profile's sync profile id.
 * A missing link at any point becomes a specific not-found exception that fails the returned
 * future. The steps after the configuration lookup are dispatched on the injected
 * business-operations executor.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.LdapDirectorySyncProfileDataService;
import com.vmware.vidm.usergroup.datastore.LdapSyncScheduleDataService;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapSyncScheduleNotFoundException;
import com.vmware.vidm.usergroup.transformers.LdapDirectorySyncProfileTransformer;
import com.vmware.vidm.usergroup.util.DirSyncProfileUtil;
import com.vmware.vidm.usergroup.util.DirSyncScheduleUtil;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Provides implementation for methods defined in the {@link LdapDirectorySyncProfileService} interface.
 */
@Service
public class LdapDirectorySyncProfileServiceImpl implements LdapDirectorySyncProfileService {
    private static final Logger log = LoggerFactory.getLogger(LdapDirectorySyncProfileServiceImpl.class);

    private final LdapDirectorySyncProfileDataService ldapDirectorySyncProfileDataService;
    /**
     * Injected as a lazy proxy, so the real bean is resolved on first use rather than at
     * construction.
     */
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final LdapDirectorySyncProfileTransformer ldapDirectorySyncProfileTransformer;
    private final LdapSyncScheduleDataService ldapSyncScheduleDataService;
    /**
     * Runs the asynchronous compose and apply steps that follow the configuration lookup.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public LdapDirectorySyncProfileServiceImpl(LdapDirectorySyncProfileDataService ldapDirectorySyncProfileDataService,
                                               @Lazy LdapDirectoryConfigService ldapDirectoryConfigService,
                                               LdapDirectorySyncProfileTransformer ldapDirectorySyncProfileTransformer,
                                               LdapSyncScheduleDataService ldapSyncScheduleDataService,
                                               @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.ldapDirectorySyncProfileDataService = ldapDirectorySyncProfileDataService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.ldapDirectorySyncProfileTransformer = ldapDirectorySyncProfileTransformer;
        this.ldapSyncScheduleDataService = ldapSyncScheduleDataService;
        this.executor = executor;
    }

    /**
     * The uuid is checked before the tenant id. Both problems are returned as failed futures
     * rather than thrown, so callers see them only through the future. A null, empty or
     * whitespace-only tenant id counts as blank.
     */
    @Override
    public CompletableFuture<Optional<LdapDirectorySyncProfile>> getByDirectoryUuid(String tenantId, UUID directoryUuid) {
        if(directoryUuid == null) {
            return CompletableFutures.failed(new IllegalArgumentException("Cannot fetch an ldap directory sync profile without a directoryUuid."));
        }
        if(StringUtils.isBlank(tenantId)) {
            return CompletableFutures.failed(new IllegalArgumentException("Cannot fetch an ldap directory sync profile without a tenant id."));
        }
        log.debug("Fetching ldap directory sync profile with directory id: {} and tenant id: {}", directoryUuid, tenantId);
        return ldapDirectorySyncProfileDataService.getByDirectoryUuid(tenantId, directoryUuid);
    }

    @Override
    public CompletableFuture<LdapDirectorySyncProfile> update(LdapDirectorySyncProfile ldapDirectorySyncProfile) {
        // Passes straight to the data service with no argument checks, unlike getByDirectoryUuid.
        return ldapDirectorySyncProfileDataService.update(ldapDirectorySyncProfile);
    }

    @Override
    public CompletableFuture<LdapDirectorySyncProfileResult> getDirectorySyncProfileByDirectoryConfigId(final String tenantId,
                                                                                                        final UUID directoryConfigId) {
        log.info("Fetching directory sync profile with directory configuration id {} and tenantId {}", directoryConfigId, tenantId);

        // Fails with the same not-found exceptions as
        // getLdapDirectorySyncProfileToLdapSyncSchedule. On success the transformer merges the
        // profile (left) and the schedule (right) into one result.
        return getLdapDirectorySyncProfileToLdapSyncSchedule(tenantId, directoryConfigId)
                .thenApply(fetchedDirectorySyncProfileAndSyncSchedule -> ldapDirectorySyncProfileTransformer.transformToLdapDirectorySyncProfileResult(fetchedDirectorySyncProfileAndSyncSchedule.getLeft(), fetchedDirectorySyncProfileAndSyncSchedule.getRight()));
    }

    @Override
    public CompletableFuture<Pair<LdapDirectorySyncProfile, LdapSyncSchedule>> getLdapDirectorySyncProfileToLdapSyncSchedule(final String tenantId, final UUID directoryConfigId) {
        // The profile is looked up by the uuid of the fetched configuration, not by
        // directoryConfigId directly, so getByDirectoryUuid's argument checks also apply. The
        // stage that starts at the next thenApply returns a future of a future, and the final
        // thenCompose(Function.identity()) flattens it to the pair.
        return ldapDirectoryConfigService.get(tenantId, directoryConfigId)
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId))))
                .thenComposeAsync(fetchedDirectoryConfig -> getByDirectoryUuid(tenantId, fetchedDirectoryConfig.getUuid()), executor)
                .thenApply(fetchedLdapDirectorySyncProfileOptional -> {
                    // The profile-not-found exception carries the directory configuration id, not
                    // a profile id.
                    LdapDirectorySyncProfile ldapDirectorySyncProfile = fetchedLdapDirectorySyncProfileOptional.orElseThrow(() -> LdapDirectorySyncProfileNotFoundException.withId(String.valueOf(directoryConfigId)));

                    return ldapSyncScheduleDataService.findSyncScheduleBySyncProfileId(ldapDirectorySyncProfile.getIdSyncProfile())
                            .thenApply(ldapSyncSchedule -> Pair.of(ldapDirectorySyncProfile, ldapSyncSchedule.orElseThrow(() -> LdapSyncScheduleNotFoundException.withIdSyncProfile(ldapDirectorySyncProfile.getIdSyncProfile()))));
                })
                .thenCompose(Function.identity());
    }

    @Override
    public CompletableFuture<LdapDirectorySyncProfileResult> updateSyncProfile(final LdapDirectorySyncProfileResult ldapDirectorySyncProfileResult,
                                                                               final String tenantId,
                                                                               final UUID directoryConfigId) {
        log.info("Updating directory sync profile with directory configuration id {} and tenantId {}", directoryConfigId, tenantId);

        // Order: find the configuration, then the profile. DirSyncProfileUtil merges the incoming
        // result into the stored profile, which is then saved. Next the schedule is found by the
        // saved profile's id, the incoming schedule is merged into it, and that is saved too. The
        // profile is saved before the schedule is read, so a missing schedule fails the future
        // after the profile change has already been written.
        return ldapDirectoryConfigService.get(tenantId, directoryConfigId)
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional.orElseThrow(() -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId))))
                .thenComposeAsync(fetchedDirectoryConfig -> getByDirectoryUuid(tenantId, fetchedDirectoryConfig.getUuid()), executor)
                .thenApply(fetchedLdapDirectorySyncProfileOptional -> fetchedLdapDirectorySyncProfileOptional.orElseThrow(() -> LdapDirectorySyncProfileNotFoundException.withId(String.valueOf(directoryConfigId))))
                .thenComposeAsync(ldapDirectorySyncProfile -> ldapDirectorySyncProfileDataService.save(DirSyncProfileUtil.populateLdapDirectorySyncProfile(ldapDirectorySyncProfile, ldapDirectorySyncProfileResult))
                        .thenApplyAsync(updatedSyncProfile -> ldapSyncScheduleDataService.findSyncScheduleBySyncProfileId(updatedSyncProfile.getIdSyncProfile())
                                .thenApply(fetchedSyncScheduleOptional -> fetchedSyncScheduleOptional.orElseThrow(() -> LdapSyncScheduleNotFoundException.withTenantId(tenantId)))
                                .thenComposeAsync(syncSchedule -> ldapSyncScheduleDataService.save(DirSyncScheduleUtil.populateLdapSyncSchedule(ldapDirectorySyncProfileResult.getSyncSchedule(), syncSchedule))
                                        .thenApply(updatedSyncSchedule -> Pair.of(ldapDirectorySyncProfile, updatedSyncSchedule)), executor), executor), executor)
                .thenCompose(Function.identity())
                .thenApply(fetchedDirectorySyncProfileAndSyncSchedule -> ldapDirectorySyncProfileTransformer.transformToLdapDirectorySyncProfileResult(fetchedDirectorySyncProfileAndSyncSchedule.getLeft(), fetchedDirectorySyncProfileAndSyncSchedule.getRight()));
    }
}
