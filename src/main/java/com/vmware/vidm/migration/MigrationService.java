package com.vmware.vidm.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.vmware.vidm.accesscontrol.DeploymentType;
import com.vmware.vidm.accesscontrol.IReadOnlyInfoService;
import com.vmware.vidm.accesscontrol.IdentityBrokerPropertiesService;
import com.vmware.vidm.accesscontrol.JwksService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ReadOnlyInfoMedia;
import com.vmware.vidm.accesscontrol.ReadOnlyReasonTO;
import com.vmware.vidm.accesscontrol.ReadOnlyStatusTO;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.JwkTO;
import com.vmware.vidm.accesscontrol.auth.JwksMedia;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.broker.BrokerSystemRuleSets;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.ICryptoGatewayService;
import com.vmware.vidm.federation.IIdentityProviderService;
import com.vmware.vidm.migration.datastore.MigrationRunDataService;
import com.vmware.vidm.migration.datastore.entity.MigrationRunDb;
import com.vmware.vidm.migration.datastore.entity.MigrationSystemDetailsDb;
import com.vmware.vidm.migration.datastore.entity.SftpDetailsDb;
import com.vmware.vidm.migration.datastore.model.MigrationErrorType;
import com.vmware.vidm.migration.datastore.model.MigrationPayload;
import com.vmware.vidm.migration.datastore.model.MigrationRun;
import com.vmware.vidm.migration.datastore.model.MigrationStatus;
import com.vmware.vidm.migration.datastore.model.MigrationSystemDetails;
import com.vmware.vidm.migration.datastore.model.SftpDetails;
import com.vmware.vidm.migration.exception.MigrationException;
import com.vmware.vidm.migration.exception.MigrationExecutionException;
import com.vmware.vidm.migration.exception.MigrationNotFoundException;
import com.vmware.vidm.migration.exception.MigrationValidationException;
import com.vmware.vidm.migration.exception.RestClientException;
import com.vmware.vidm.migration.exception.SftpOperationException;
import com.vmware.vidm.migration.mapper.MigrationPayloadMapper;
import com.vmware.vidm.migration.mapper.SftpDetailsMapper;
import com.vmware.vidm.migration.services.BackupAndRestoreService;
import com.vmware.vidm.migration.services.ValidationServiceImpl;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.NoRouteToHostException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Coordinates a migration run between the embedded deployment and a target appliance. The steps
 * are read-only switching, backups to SFTP, restore and restart on the appliance, and a token
 * check; a cancel restores the appliance's own backup. Run state lives in MigrationRunDataService,
 * and the long steps block their executor thread while they poll.
 */
@Service
public class MigrationService {
    private static final Logger log = LoggerFactory.getLogger(MigrationService.class);
    /**
     * Shared by all threads. ObjectMapper is thread-safe once configured, and this class never
     * reconfigures it.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final BackupAndRestoreService backupAndRestoreService;
    private final ContextPassingExecutor executor;
    private final MigrationRunDataService migrationRunDataService;
    private final IdentityBrokerPropertiesService identityBrokerPropertiesService;
    private final IReadOnlyInfoService readOnlyInfoService;
    private final OAuth2ClientService oAuth2ClientService;
    private final MigrationExceptionResolver migrationExceptionResolver;
    private final JwksService jwksService;
    private final ICryptoGatewayService cryptoGatewayService;

    @Autowired
    private IIdentityProviderService identityProviderService;

    // flag to control the ongoing migration
    private volatile boolean migrationInProgress = true;

    public MigrationService(
            BackupAndRestoreService backupAndRestoreService,
            MigrationRunDataService migrationRunDataService,
            IdentityBrokerPropertiesService identityBrokerPropertiesService,
            IReadOnlyInfoService readOnlyInfoService, OAuth2ClientService oAuth2ClientService,
            MigrationExceptionResolver migrationExceptionResolver, JwksService jwksService,
            ICryptoGatewayService cryptoGatewayService,
            @Qualifier("businessOperationsExecutorMigration") ContextPassingExecutor executor) {

        this.backupAndRestoreService = backupAndRestoreService;
        this.migrationRunDataService = migrationRunDataService;
        this.identityBrokerPropertiesService = identityBrokerPropertiesService;
        this.readOnlyInfoService = readOnlyInfoService;
        this.oAuth2ClientService = oAuth2ClientService;
        this.executor = executor;
        this.migrationExceptionResolver = migrationExceptionResolver;
        this.jwksService = jwksService;
        this.cryptoGatewayService = cryptoGatewayService;
    }

    public CompletableFuture<MigrationInvocationResponseMedia> startMigration(final MigrationRequestMedia request) {
        // Steps run in order: duplicate check, request validation, prechecks, then storing a run
        // in BACKUP_IN_PROGRESS. A failure in any step fails the returned future before a run is
        // stored. The stored status is what makes checkForDuplicateRun reject further starts.
        return checkForDuplicateRun()
                .thenCompose(unused -> validateMigrationRequest(request))
                .thenCompose(migrationRequest -> preCheck(migrationRequest)
                        .thenCompose(precheckResponse -> validatePrecheckResponse(precheckResponse, migrationRequest)))
                .thenCompose(migrationRequest -> prepareMigrationRun(migrationRequest, null,
                        MigrationStatus.BACKUP_IN_PROGRESS))
                .thenCompose(migrationRunDataService::createMigrationRun)
                .thenApply(migrationRun -> {
                    MigrationInvocationResponseMedia migrationInvocationResponseMedia =
                            new MigrationInvocationResponseMedia();
                    migrationInvocationResponseMedia.setMigrationRunId(migrationRun.getRunId());
                    migrationInvocationResponseMedia
                            .setStatus(MigrationStatusMedia.valueOf(migrationRun.getStatus().toString()));

                    // The orchestration runs detached. The caller gets the run id and
                    // BACKUP_IN_PROGRESS at once and reads later progress through
                    // getMigrationStatus.
                    CompletableFuture.runAsync(() -> orchestrateMigration(migrationRun), executor);
                    return migrationInvocationResponseMedia;
                });
    }

    public CompletableFuture<MigrationCancelResponseMedia> cancelMigration(final String migrationRunId) {
        return CompletableFuture.supplyAsync(() -> validateMigrationRunId(migrationRunId), executor)
                .thenCompose(migrationRunDataService::getMigrationRunById)
                .thenApply(migrationRun -> migrationRun
                        .orElseThrow(() -> new MigrationNotFoundException(migrationRunId)))
                .thenApplyAsync(migrationRun -> {
                    MigrationCancelResponseMedia cancelResponseMedia = new MigrationCancelResponseMedia();

                    // A cancel is accepted only after a finished migration (SUCCESS) or a failed
                    // cancel (CANCEL_FAILED). It rolls the appliance back to its own backup.
                    if (MigrationStatus.SUCCESS.equals(migrationRun.getStatus())
                            || MigrationStatus.CANCEL_FAILED.equals(migrationRun.getStatus())) {
                        cancelResponseMedia.setMigrationRunId(migrationRun.getRunId());
                        cancelResponseMedia.setMsg("Migration cancel in progress.");
                        cancelResponseMedia.setStatus(
                                MigrationCancelResponseMedia.MigrationCancelStatus.CANCEL_IN_PROGRESS);

                        // The new status is saved before the background cancel starts, so a second
                        // request sees CANCEL_IN_PROGRESS and is rejected as a duplicate.
                        migrationRun.setStatus(MigrationStatus.CANCEL_IN_PROGRESS);
                        this.updateMigrationRun(migrationRun).join();

                        CompletableFuture.runAsync(() -> orchestrateCancelMigration(migrationRun), executor);
                    } else if (MigrationStatus.CANCEL_IN_PROGRESS.equals(migrationRun.getStatus())) {
                        throw MigrationValidationException.duplicateCancelRequest();
                    } else {
                        throw MigrationValidationException.invalidStateForCancelMigration();
                    }

                    return cancelResponseMedia;
                }, executor);
    }

    public CompletableFuture<MigrationRunStatusDetailsMedia> getMigrationStatus(final String migrationRunId) {
        // Order: pod restart check, then a refresh of a stale status from the appliance, then the
        // 45-minute timeout. A status the appliance can still confirm is refreshed before the run
        // is failed for idling.
        return this.isDeploymentTypeEmbedded()
                .thenCompose(isEmbedded -> getMigrationRunDefaultOrByRunId(migrationRunId)
                        .thenCompose(migrationRunDb ->
                                backupAndRestoreService.checkPodRestartStatus(migrationRunDb, !isEmbedded))
                        .thenCompose(migrationRun -> handleStaleStatus(migrationRun, isEmbedded))
                        .thenCompose(this::handleStaleMigration)
                        .thenCompose(migrationRun -> prepareMigrationRunStatusDetailsMedia(migrationRun, isEmbedded)));
    }

    public CompletableFuture<MigrationMetaDataMedia> getMetadata(final String migrationRunId) {
        return CompletableFuture.supplyAsync(() -> validateMigrationRunId(migrationRunId), executor)
                .thenCompose(migrationRunDataService::getMetaDataById)
                .thenApply(metaData -> metaData.orElseThrow(() -> new MigrationNotFoundException(migrationRunId)))
                .thenApplyAsync(metaData -> {
                    log.info("Found existing metadata entry {} for runId : {}", metaData.getMetaData(), migrationRunId);
                    MigrationMetaDataMedia migrationMetaDataMedia = new MigrationMetaDataMedia();
                    // Null stored metadata is returned as an empty map.
                    if (metaData.getMetaData() != null) {
                        migrationMetaDataMedia.setMetaDataFromJsonString(metaData.getMetaData());
                    } else {
                        migrationMetaDataMedia.setMetaData(new HashMap<>());
                    }

                    return migrationMetaDataMedia;
                }, executor);
    }

    public CompletableFuture<MigrationRun> updateMigrationRun(final MigrationRun migrationRun) {
        return migrationRunDataService.updateMigrationRun(migrationRun);
    }

    public void updateMigrationRunStatus(final MigrationRun migrationRun, final MigrationStatus migrationStatus) {
        migrationRun.setStatus(migrationStatus);
        updateMigrationRun(migrationRun).join();
    }

    public void updateMigrationRunStatusWithError(final MigrationRun migrationRun,
                                                  final MigrationStatus migrationStatus,
                                                  final Throwable ex) {
        // Only the first error is kept. A type or message already set, for example one copied from
        // the appliance response, is not overwritten by the later, more generic exception.
        if (migrationRun.getErrorType() == null) {
            migrationRun.setErrorType(migrationExceptionResolver.resolveErrorType(ex));
        }

        if (StringUtils.isBlank(migrationRun.getErrorMsg())) {
            migrationRun.setErrorMsg(migrationExceptionResolver.resolveErrorMessage(ex));
        }

        migrationRun.setStatus(migrationStatus);
        updateMigrationRun(migrationRun).join();
    }

    public CompletableFuture<MigrationMetaDataMedia> updateMetaData(final String migrationRunId,
            final MigrationMetaDataMedia migrationMetaDataMedia) {
        return CompletableFuture.supplyAsync(() -> validateMigrationRunId(migrationRunId), executor)
                .thenCompose(migrationRunDataService::getMetaDataById)
                .thenApply(metaData -> metaData.orElseThrow(() -> new MigrationNotFoundException(migrationRunId)))
                .thenComposeAsync(metaData -> {
                    // Replaces the whole stored metadata JSON; the response is built from the
                    // stored value.
                    metaData.setMetaData(migrationMetaDataMedia.getMetaDataJsonString());
                    return migrationRunDataService.updateMetaData(metaData);
                }, executor)
                .thenApply(updatedMetaData -> {
                    log.info("Successfully updated migration metadata entry with runId: {}",
                            updatedMetaData.getRunId());

                    if (updatedMetaData.getMetaData() != null) {
                        migrationMetaDataMedia.setMetaDataFromJsonString(updatedMetaData.getMetaData());
                    } else {
                        migrationMetaDataMedia.setMetaData(new HashMap<>());
                    }

                    return migrationMetaDataMedia;
                });
    }

    /**
     * Null and malformed ids both give the same validation error.
     */
    private UUID validateMigrationRunId(final String migrationRunId) {
        if (migrationRunId == null) {
            throw MigrationValidationException.migrationIdNotValid(migrationRunId);
        }

        try {
            return UUID.fromString(migrationRunId);
        } catch (IllegalArgumentException e) {
            throw MigrationValidationException.migrationIdNotValid(migrationRunId);
        }
    }

    /**
     * Local method to return migration run with default run if migration run id is null.
     *
     * @return future of the found MigrationRun
     */
    private CompletableFuture<MigrationRun> getMigrationRunDefaultOrByRunId(final String migrationRunId) {
        // Return default run when runId is null
        if (migrationRunId == null) {
            // A null id means the default run. If no run is stored, this throws
            // MigrationNotFoundException.
            return migrationRunDataService.getMigrationRunDefault()
                    .thenApply(migrationRun -> migrationRun.orElseThrow(MigrationNotFoundException::new));
        }
        return CompletableFuture.supplyAsync(() -> validateMigrationRunId(migrationRunId), executor)
                .thenCompose(migrationRunDataService::getMigrationRunById)
                .thenApply(migrationRun -> migrationRun
                        .orElseThrow(() -> new MigrationNotFoundException(migrationRunId)));
    }

    /**
     * Local method to know if identity broker deployment type is embedded
     * @return boolean
     */
    public CompletableFuture<Boolean> isDeploymentTypeEmbedded() {
        return identityBrokerPropertiesService.getIdentityBrokerProperties().thenApply(vidbPropertiesMedia ->
                vidbPropertiesMedia.getDeploymentType().equals(DeploymentType.EMBEDDED));
    }

    /**
     * Returns the remote path used for the SFTP write test under the given writable base path.
     *
     * @return String representing the base path
     */
    public String getPrecheckWriteTestPath(final String writableBasePath) {
        return backupAndRestoreService.getBaseRemotePath(writableBasePath);
    }

    /**
     * Local method to identify the duplicate run of migration.
     */
    private CompletableFuture<Void> checkForDuplicateRun() {
        return migrationRunDataService.getMigrationRunDefault()
                .thenCompose(lastExecutedRunOptional -> {
                    if (lastExecutedRunOptional.isPresent()) {
                        MigrationRun lastExecutedRun = lastExecutedRunOptional.get();
                        // Only the default run is checked. These three statuses block a new start;
                        // the others, including BACKUP_SUCCESS, RESTORE_SUCCESS and
                        // CANCEL_IN_PROGRESS, do not.
                        if (MigrationStatus.BACKUP_IN_PROGRESS.equals(lastExecutedRun.getStatus())
                                || MigrationStatus.RESTORE_IN_PROGRESS.equals(lastExecutedRun.getStatus())
                                || MigrationStatus.SERVICE_RESTART_IN_PROGRESS.equals(lastExecutedRun.getStatus())) {
                            throw MigrationValidationException.duplicateMigrationException();
                        }
                    }
                    return CompletableFuture.completedFuture(null);
                });
    }

    /**
     * For embedded deployments, refreshes a migration run whose status has been idle for more than a minute.
     *
     * <p>If the run is at 99 percent progress, the token signature is validated, which marks the run as SUCCESS.
     * Otherwise, if the run is stuck in a backup success, restore or service restart state, the appliance
     * status is polled once and the run is updated accordingly.</p>
     */
    private CompletableFuture<MigrationRun> handleStaleStatus(final MigrationRun migrationRun,
                                                              final boolean isEmbedded) {
        if (isEmbedded) {

            MigrationStatus migrationStatus = migrationRun.getStatus();
            // The condition groups as idle for over a minute AND (one of the four listed statuses
            // OR progress at 99). A run at 99 percent is therefore rechecked only once it has been
            // idle for over a minute.
            if (this.hasStatusMaxIdleTimeExceeded(migrationRun)
                    && (MigrationStatus.RESTORE_IN_PROGRESS.equals(migrationStatus)
                        || MigrationStatus.RESTORE_SUCCESS.equals(migrationStatus)
                        || MigrationStatus.SERVICE_RESTART_IN_PROGRESS.equals(migrationStatus)
                        || MigrationStatus.BACKUP_SUCCESS.equals(migrationStatus)
                        || (migrationRun.getMigrationProgressPercent() == 99))) {

                // A new client is built from the stored target details, so no token cached by the
                // orchestration thread is reused here.
                ApplianceRestClient applianceRestClient = getApplianceRestClient(migrationRun);
                // At 99 percent only the token check is left. It either marks the run SUCCESS or
                // sends it through the failure handler.
                if (migrationRun.getMigrationProgressPercent() == 99) {
                    validateTokenSignature(migrationRun, applianceRestClient);
                } else {
                    try {
                        // Runs a single poll with rollback disabled. A failed appliance status
                        // still marks the run failed, turns read-only mode off and throws, which
                        // fails the status request future.
                        this.handleRestoreStatusPolling(migrationRun.getRunId().toString(),
                                applianceRestClient, migrationRun, false);
                    } catch (InterruptedException e) {
                        log.error("Stale status update failed due to thread interruption.", e);
                        Thread.currentThread().interrupt();
                    }

                }
            }

        }

        return CompletableFuture.completedFuture(migrationRun);
    }

    /**
     * Check if last modified is more than 45 mins current time.
     * It will automatically fail the latest migration run status if criteria  matches.
     */
    protected CompletableFuture<MigrationRun> handleStaleMigration(final MigrationRun migrationRun) {
        MigrationStatus migrationStatus = migrationRun.getStatus();

        if (this.hasMigrationMaxIdleTimeExceeded(migrationRun)) {
            log.info("Migration has exceeded max idle time.Will check for status to act upon");
            if (MigrationStatus.BACKUP_IN_PROGRESS.equals(migrationStatus)
                    || MigrationStatus.BACKUP_SUCCESS.equals(migrationStatus)) {

                log.error("Migration has exceeded max idle time with status in BACKUP_IN_PROGRESS");
                // Clearing the flag stops this instance's backup polling loops, so the
                // orchestration thread stops waiting on a run that is now failed.
                migrationInProgress = false;
                // In the backup stage no appliance restore has started yet, so the run is only
                // marked failed and no rollback is triggered.
                migrationRun.setStatus(MigrationStatus.BACKUP_FAILED);
                migrationRun.setErrorType(MigrationErrorType.STALE_MIGRATION_ERROR);
                migrationRun.setErrorMsg("Migration has exceeded max idle time");
                updateMigrationRun(migrationRun).join();
                log.error("Marked migration has failed due to max idle time exceeded");

            } else if (MigrationStatus.RESTORE_IN_PROGRESS.equals(migrationStatus)
                    || MigrationStatus.RESTORE_SUCCESS.equals(migrationStatus)
                    || MigrationStatus.SERVICE_RESTART_IN_PROGRESS.equals(migrationStatus)) {

                log.error("Migration has exceeded max idle time with status {}", migrationStatus);

                // RESTORE_IN_PROGRESS becomes RESTORE_FAILED. RESTORE_SUCCESS and
                // SERVICE_RESTART_IN_PROGRESS become SERVICE_RESTART_FAILED.
                if (MigrationStatus.RESTORE_IN_PROGRESS.equals(migrationStatus)) {
                    migrationRun.setStatus(MigrationStatus.RESTORE_FAILED);
                } else {
                    migrationRun.setStatus(MigrationStatus.SERVICE_RESTART_FAILED);
                }

                migrationInProgress = false;
                migrationRun.setErrorType(MigrationErrorType.STALE_MIGRATION_ERROR);
                migrationRun.setErrorMsg("Migration has exceeded max idle time");
                this.updateMigrationRun(migrationRun);
                // No executor is passed, so the appliance rollback runs on the common fork-join
                // pool. This method returns without waiting for it.
                CompletableFuture.runAsync(
                        () -> this.restoreApplianceOwnDbBackUp(migrationRun, this.getApplianceRestClient(migrationRun)));
                log.error("Marked migration has failed due to max idle time exceeded");

            } else if (MigrationStatus.CANCEL_IN_PROGRESS.equals(migrationStatus)) {
                // CANCEL_FAILED is one of the two statuses from which cancelMigration accepts a
                // new cancel request.
                this.updateMigrationRunStatus(migrationRun, MigrationStatus.CANCEL_FAILED);
            }

        }
        return CompletableFuture.completedFuture(migrationRun);
    }

    /**
     * Return true if last modified time is more than 45 mins compared to current time.
     */
    protected boolean hasMigrationMaxIdleTimeExceeded(final MigrationRun migrationRun) {
        return this.handMaxIdleTimeExceeded(migrationRun, 45);
    }

    /**
     * Return true if last modified time is more than 1 min compared to current time.
     */
    protected boolean hasStatusMaxIdleTimeExceeded(final MigrationRun migrationRun) {
        return this.handMaxIdleTimeExceeded(migrationRun, 1);
    }

    private boolean handMaxIdleTimeExceeded(final MigrationRun migrationRun, int maxTime) {
        LocalDateTime updatedOn = migrationRun.getLastModifiedTime();
        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(updatedOn, now);
        // toMinutes truncates, so with maxTime 45 the check turns true only from 46 whole minutes;
        // 45 min 59 s still counts as 45. With maxTime 1, two whole minutes are needed.
        return duration.toMinutes() > maxTime;
    }
    /**
     * prepare migration run status Media objects with overall status details and steps status details.
     *
     * @return MigrationRunStatusDetailsMedia
     */
    private CompletableFuture<MigrationRunStatusDetailsMedia> prepareMigrationRunStatusDetailsMedia(
            final MigrationRun migrationRun, final boolean isEmbedded) {
        MigrationRunStatusDetailsMedia migrationRunStatusDetailsMedia = new MigrationRunStatusDetailsMedia();
        migrationRunStatusDetailsMedia.setMigrationRunId(migrationRun.getRunId());
        migrationRunStatusDetailsMedia.setStatus(getOverAllStatusMedia(migrationRun.getStatus().toString(), isEmbedded));
        migrationRunStatusDetailsMedia.setSteps(getMigrationRunStepDetails(migrationRun, isEmbedded));
        return CompletableFuture.completedFuture(migrationRunStatusDetailsMedia);
    }

    /**
     * Gets the overall migration status media based on the given migration run status and deployment type.
     *
     * @param migrationRunStatus The string representation of the migration run status.
     * @param isEmbedded         A boolean flag indicating whether the migration using embedded deployment or not.
     * @return The corresponding {@code MigrationRunStatusMedia} for the overall migration status.
     */
    private MigrationRunStatusMedia getOverAllStatusMedia(final String migrationRunStatus, final boolean isEmbedded) {
        MigrationRunStatusMedia migrationRunStatusMedia;
        if (isEmbedded) {
            migrationRunStatusMedia = getOverAllStatusMediaEmbedded(migrationRunStatus);
        } else {
            // this is applicable for all the intermediate appliance status
            migrationRunStatusMedia = getStatusMediaFromMigrationStatus(migrationRunStatus);
        }

        return migrationRunStatusMedia;
    }

    private MigrationRunStatusMedia getOverAllStatusMediaEmbedded(final String migrationRunStatus) {
        MigrationRunStatusMedia migrationRunStatusMedia = null;
        // The SUCCESS statuses of the individual steps map to IN_PROGRESS here, because the
        // migration as a whole is still running.
        if (migrationRunStatus.equals(MigrationStatus.NOT_STARTED.toString())) {
            migrationRunStatusMedia = MigrationRunStatusMedia.NOT_STARTED;
        } else if (migrationRunStatus.equals(MigrationStatus.SUCCESS.toString())) {
            migrationRunStatusMedia = MigrationRunStatusMedia.SUCCESS;
        } else if (migrationRunStatus.equals(MigrationStatus.BACKUP_IN_PROGRESS.toString())
            || migrationRunStatus.equals(MigrationStatus.BACKUP_SUCCESS.toString())
            || migrationRunStatus.equals(MigrationStatus.RESTORE_IN_PROGRESS.toString())
            || migrationRunStatus.equals(MigrationStatus.RESTORE_SUCCESS.toString())
            || migrationRunStatus.equals(MigrationStatus.SERVICE_RESTART_IN_PROGRESS.toString())) {
            migrationRunStatusMedia = MigrationRunStatusMedia.IN_PROGRESS;
        } else if (migrationRunStatus.equals(MigrationStatus.BACKUP_FAILED.toString())
            || migrationRunStatus.equals(MigrationStatus.RESTORE_FAILED.toString())
            || migrationRunStatus.equals(MigrationStatus.SERVICE_RESTART_FAILED.toString())) {
            migrationRunStatusMedia = MigrationRunStatusMedia.FAILED;
        } else if (migrationRunStatus.toUpperCase().contains("CANCEL")) {
            // Cancel statuses are mapped by name, so MigrationRunStatusMedia needs a constant with
            // the same name or valueOf throws IllegalArgumentException. Statuses not listed map to
            // null.
            migrationRunStatusMedia = MigrationRunStatusMedia.valueOf(migrationRunStatus);
        }
        return migrationRunStatusMedia;
    }

    /**
     * Gets the {@code MigrationRunStatusMedia} corresponding to the given migration status string.
     *
     * @param migrationRunStatus The string representation of the migration status.
     * @return The corresponding {@code MigrationRunStatusMedia}.
     */
    private MigrationRunStatusMedia getStatusMediaFromMigrationStatus(final String migrationRunStatus) {
        MigrationRunStatusMedia migrationRunStatusMedia = null;
        if (migrationRunStatus.equals(MigrationStatus.NOT_STARTED.toString())) {
            migrationRunStatusMedia = MigrationRunStatusMedia.NOT_STARTED;
        } else if (migrationRunStatus.contains(MigrationRunStatusMedia.IN_PROGRESS.toString())) {
            migrationRunStatusMedia = MigrationRunStatusMedia.IN_PROGRESS;
        } else if (migrationRunStatus.contains(MigrationRunStatusMedia.SUCCESS.toString())) {
            migrationRunStatusMedia = MigrationRunStatusMedia.SUCCESS;
        } else if (migrationRunStatus.contains(MigrationRunStatusMedia.FAILED.toString())) {
            migrationRunStatusMedia = MigrationRunStatusMedia.FAILED;
        }
        return migrationRunStatusMedia;
    }

    /**
     * Retrieves and prepares the migration run step details based on the migration run and deployment type.
     *
     * @param migrationRun The MigrationRun object containing the current status and details of the migration run.
     * @param isEmbedded   A boolean indicating whether the migration using embedded deployment or not.
     * @return A list of MigrationRunStepDetailsMedia objects containing the details of each step in the migration run.
     * <p>
     * This method handles both embedded and appliance deployments and updates the steps accordingly.
     * </p>
     */
    private List<MigrationRunStepDetailsMedia> getMigrationRunStepDetails(final MigrationRun migrationRun,
                                                                          final boolean isEmbedded) {
        if (isEmbedded) {
            return getMigrationRunStepDetailsEmbedded(migrationRun);
        }
        // this is applicable for all the intermediate appliance status
        return getMigrationRunStepDetailsAppliance(migrationRun);
    }

    /**
     * Retrieves and prepares the migration run step details based on the migration run.
     *
     * @param migrationRun The MigrationRun object containing the current status and details of the migration run.
     * @return A list of MigrationRunStepDetailsMedia objects containing the details of each step in the migration run.
     * <p>
     * This method updates the steps based on the current status of the migration run, handling different statuses such as
     * NOT_STARTED, SUCCESS, BACKUP, RESTORE, SERVICE_RESTART and CANCEL.
     * </p>
     */

    private List<MigrationRunStepDetailsMedia> getMigrationRunStepDetailsEmbedded(final MigrationRun migrationRun) {
        String currentStatus = migrationRun.getStatus().toString();

        List<MigrationRunStepDetailsMedia> migrationRunStepDetailsMedia = prepareMigrationRunStepDetailsMedia();
        if (currentStatus.equals(MigrationStatus.NOT_STARTED.toString())) {
            return migrationRunStepDetailsMedia;
        }
        // The later checks are substring tests. "SERVICE_RESTART" contains neither BACKUP nor
        // RESTORE, so each status reaches exactly one branch.
        if (currentStatus.equals(MigrationStatus.SUCCESS.toString())) {
            updateMigrationRunStepDetailsForSuccess(migrationRunStepDetailsMedia);
        } else if (currentStatus.contains(MigrationRunStepMedia.BACKUP.toString())) {
            updateMigrationRunStepDetailsForBackup(migrationRunStepDetailsMedia,
                    migrationRun, currentStatus);
        } else if (currentStatus.contains(MigrationRunStepMedia.RESTORE.toString())) {
            updateMigrationRunStepDetailsForRestore(migrationRunStepDetailsMedia,
                    migrationRun, currentStatus);
        } else if (currentStatus.contains(MigrationRunStepMedia.SERVICE_RESTART.toString())) {
            updateMigrationRunStepDetailsForServiceRestart(migrationRunStepDetailsMedia,
                    migrationRun, currentStatus);
        } else if (currentStatus.toUpperCase().contains("CANCEL")) {
            updateMigrationRunStepDetailsForCancel(migrationRunStepDetailsMedia);
        }
        return migrationRunStepDetailsMedia;
    }

    private void updateMigrationRunStepDetailsForSuccess(final List<MigrationRunStepDetailsMedia>
                                                                 migrationRunStepDetailsMedia) {
        // Indexes 0, 1 and 2 are backup, restore and service restart, in the order
        // prepareMigrationRunStepDetailsMedia builds them.
        MigrationRunStepDetailsMedia backUpStep = migrationRunStepDetailsMedia.get(0);
        updateMigrationRunStepDetailsMedia(backUpStep, MigrationRunStatusMedia.SUCCESS, 100);

        MigrationRunStepDetailsMedia restoreStep = migrationRunStepDetailsMedia.get(1);
        updateMigrationRunStepDetailsMedia(restoreStep, MigrationRunStatusMedia.SUCCESS, 100);

        MigrationRunStepDetailsMedia serviceRestartStep = migrationRunStepDetailsMedia.get(2);
        updateMigrationRunStepDetailsMedia(serviceRestartStep, MigrationRunStatusMedia.SUCCESS, 100);
    }

    private void updateMigrationRunStepDetailsForBackup(final List<MigrationRunStepDetailsMedia>
                                                                migrationRunStepDetailsMedia,
                                                        final MigrationRun migrationRun, final String currentStatus) {
        MigrationRunStepDetailsMedia backUpStep = migrationRunStepDetailsMedia.get(0);
        updateMigrationRunStepDetailsMedia(backUpStep, getStatusMediaFromMigrationStatus(currentStatus),
                migrationRun);
    }

    private void updateMigrationRunStepDetailsForRestore(final List<MigrationRunStepDetailsMedia>
                                                                 migrationRunStepDetailsMedia,
                                                         final MigrationRun migrationRun, final String currentStatus) {
        MigrationRunStepDetailsMedia backUpStep = migrationRunStepDetailsMedia.get(0);
        updateMigrationRunStepDetailsMedia(backUpStep, MigrationRunStatusMedia.SUCCESS, 100);

        MigrationRunStepDetailsMedia restoreStep = migrationRunStepDetailsMedia.get(1);
        updateMigrationRunStepDetailsMedia(restoreStep, getStatusMediaFromMigrationStatus(currentStatus),
                migrationRun);
    }

    private void updateStepDetailsSuccessForBackupAndRestore(final List<MigrationRunStepDetailsMedia>
                                                                     migrationRunStepDetailsMedia) {
        MigrationRunStepDetailsMedia backUpStep = migrationRunStepDetailsMedia.get(0);
        updateMigrationRunStepDetailsMedia(backUpStep, MigrationRunStatusMedia.SUCCESS, 100);

        MigrationRunStepDetailsMedia restoreStep = migrationRunStepDetailsMedia.get(1);
        updateMigrationRunStepDetailsMedia(restoreStep, MigrationRunStatusMedia.SUCCESS, 100);
    }

    private void updateMigrationRunStepDetailsForServiceRestart(
            final List<MigrationRunStepDetailsMedia> migrationRunStepDetailsMedia,
            final MigrationRun migrationRun, final String currentStatus) {
        updateStepDetailsSuccessForBackupAndRestore(migrationRunStepDetailsMedia);

        MigrationRunStepDetailsMedia serviceRestartStep = migrationRunStepDetailsMedia.get(2);
        updateMigrationRunStepDetailsMedia(serviceRestartStep, getStatusMediaFromMigrationStatus(currentStatus),
                migrationRun);
    }

    private void updateMigrationRunStepDetailsForCancel(final List<MigrationRunStepDetailsMedia>
                                                                migrationRunStepDetailsMedia) {
        // A cancel is accepted only after SUCCESS, so all three steps are shown as done while and
        // after the cancel runs.
        updateStepDetailsSuccessForBackupAndRestore(migrationRunStepDetailsMedia);

        MigrationRunStepDetailsMedia serviceRestartStep = migrationRunStepDetailsMedia.get(2);
        updateMigrationRunStepDetailsMedia(serviceRestartStep,
                MigrationRunStatusMedia.SUCCESS, 100);
    }

    /**
     * For appliance migration run, suppose we queried appliance during restore step and restore failed.
     * We would then populate the error code and error message from appliance's response and display to
     * user.
     */
    private List<MigrationRunStepDetailsMedia> getMigrationRunStepDetailsAppliance(final MigrationRun migrationRun) {
        String currentStatus = migrationRun.getStatus().toString();
        List<MigrationRunStepDetailsMedia> migrationRunStepDetailsMedia = new ArrayList<>();
        // The appliance view has a single entry. Its step name moves from BACKUP to RESTORE or
        // SERVICE_RESTART as the status changes.
        MigrationRunStepDetailsMedia stepDetailsMedia = new MigrationRunStepDetailsMedia();

        stepDetailsMedia.setStep(MigrationRunStepMedia.BACKUP);
        updateMigrationRunStepDetailsMedia(stepDetailsMedia, MigrationRunStatusMedia.NOT_STARTED, 0);
        migrationRunStepDetailsMedia.add(stepDetailsMedia);

        if (currentStatus.equals(MigrationStatus.NOT_STARTED.toString())) {
            return migrationRunStepDetailsMedia;
        }
        if (currentStatus.contains(MigrationRunStepMedia.RESTORE.toString())) {
            stepDetailsMedia.setStep(MigrationRunStepMedia.RESTORE);
        } else if (currentStatus.contains(MigrationRunStepMedia.SERVICE_RESTART.toString())) {
            stepDetailsMedia.setStep(MigrationRunStepMedia.SERVICE_RESTART);
        }
        updateMigrationRunStepDetailsMedia(stepDetailsMedia, getStatusMediaFromMigrationStatus(currentStatus),
                migrationRun);

        return migrationRunStepDetailsMedia;
    }

    /**
     * Prepared migration run status details for out bound api used in migration get/status api.
     * populates json object for overall and steps status.
     */
    private List<MigrationRunStepDetailsMedia> prepareMigrationRunStepDetailsMedia() {
        List<MigrationRunStepDetailsMedia> migrationRunStepDetailsMedia = new ArrayList<>();
        // backup
        MigrationRunStepDetailsMedia backUpStepDetailsMedia = new MigrationRunStepDetailsMedia();
        backUpStepDetailsMedia.setStep(MigrationRunStepMedia.BACKUP);
        updateMigrationRunStepDetailsMedia(backUpStepDetailsMedia, MigrationRunStatusMedia.NOT_STARTED, 0);
        migrationRunStepDetailsMedia.add(backUpStepDetailsMedia);

        // restore
        MigrationRunStepDetailsMedia restoreStepDetailsMedia = new MigrationRunStepDetailsMedia();
        restoreStepDetailsMedia.setStep(MigrationRunStepMedia.RESTORE);
        updateMigrationRunStepDetailsMedia(restoreStepDetailsMedia, MigrationRunStatusMedia.NOT_STARTED, 0);
        migrationRunStepDetailsMedia.add(restoreStepDetailsMedia);

        // service restart
        MigrationRunStepDetailsMedia serviceRestartStepDetailsMedia = new MigrationRunStepDetailsMedia();
        serviceRestartStepDetailsMedia.setStep(MigrationRunStepMedia.SERVICE_RESTART);
        updateMigrationRunStepDetailsMedia(serviceRestartStepDetailsMedia,
                MigrationRunStatusMedia.NOT_STARTED, 0);
        migrationRunStepDetailsMedia.add(serviceRestartStepDetailsMedia);

        return migrationRunStepDetailsMedia;
    }

    /**
     * Update migration run step status details. Accepts migration run step status and migration percentage
     */
    private void updateMigrationRunStepDetailsMedia(final MigrationRunStepDetailsMedia migrationRunStepDetailsMedia,
                                                    final MigrationRunStatusMedia statusMedia,
                                                    final int migrationPercent) {
        migrationRunStepDetailsMedia.setStatus(statusMedia);
        migrationRunStepDetailsMedia.setMigrationProgressPercent(migrationPercent);
    }

    /**
     * Update migration run steps details with status details. On status as failed,
     * populates error type and message.
     */
    private void updateMigrationRunStepDetailsMedia(final MigrationRunStepDetailsMedia migrationRunStepDetailsMedia,
                                                    final MigrationRunStatusMedia statusMedia,
                                                    final MigrationRun migrationRun) {
        // On FAILED the run's error is attached, with UNKNOWN_ERROR when no error type is stored.
        // valueOf requires MigrationErrorTypeMedia to share the MigrationErrorType names.
        if (statusMedia != null && MigrationRunStatusMedia.FAILED.toString().equalsIgnoreCase(statusMedia.toString())) {
            if (migrationRun.getErrorType() != null) {
                migrationRunStepDetailsMedia.setErrorType(MigrationErrorTypeMedia.valueOf(migrationRun
                        .getErrorType().toString()));
            } else {
                migrationRunStepDetailsMedia.setErrorType(MigrationErrorTypeMedia.UNKNOWN_ERROR);
            }
            migrationRunStepDetailsMedia.setErrorMessage(migrationRun.getErrorMsg());
        }
        migrationRunStepDetailsMedia.setStatus(statusMedia);
        // Progress comes from the run, not from the status, so a failed step keeps the percent it
        // had reached.
        migrationRunStepDetailsMedia.setMigrationProgressPercent(migrationRun.getMigrationProgressPercent());

    }

    /**
     * Validate migration request details and returns the validated request.
     */
    private CompletableFuture<MigrationRequestMedia> validateMigrationRequest(
            final MigrationRequestMedia migrationRequestMedia) {


        MigrationSystemDetailsMedia targetSystem = migrationRequestMedia.getTargetSystem();
        SftpDetailsMedia sftpDetailsMedia = migrationRequestMedia.getSftpDetails();

        // Checked before bean validation, so a missing target or SFTP section gets this specific
        // message.
        if (targetSystem == null || sftpDetailsMedia == null) {
            throw MigrationValidationException.mandatoryFieldsMissing(
                    "target_system or sftp_details cannot be blank"
            );
        }

        // Validate at DTO level
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        Set<ConstraintViolation<MigrationRequestMedia>> violations =
                validator.validate(migrationRequestMedia);

        // Collect all violation messages in one string
        if (!violations.isEmpty()) {
            // A Set has no fixed order, so the order of messages in the joined text can vary
            // between calls.
            String errorMsg = violations.stream()
                    .map(ConstraintViolation::getMessage)
                    .collect(Collectors.joining(", "));

            throw MigrationValidationException.mandatoryFieldsMissing(errorMsg);
        }

        return CompletableFuture.completedFuture(migrationRequestMedia);
    }

    /**
     * Validates the precheck response for migration validation failures.
     * @param precheckResponse The response from precheck validations
     * @throws MigrationValidationException if validation fails
     */
    CompletableFuture<MigrationRequestMedia> validatePrecheckResponse(final PrecheckResponseMedia
                                                                              precheckResponse,
                                                                      final MigrationRequestMedia migrationRequest) {
        if (precheckResponse == null || precheckResponse.getValidations() == null) {
            log.error("Precheck response or validations list is null");
            throw MigrationValidationException.precheckValidationFailed("Precheck response is invalid or null");
        }

        // A single FAILURE fails the whole start; every other validation status passes.
        List<PrecheckResponseMedia.MigrationValidationResult> failedValidations = precheckResponse.getValidations()
                .stream()
                .filter(validation ->
                        PrecheckResponseMedia.ValidationStatus.FAILURE.equals(validation.getValidation()))
                .collect(Collectors.toList());


        if (!failedValidations.isEmpty()) {

            // Collect all failed validation types
            String failedValidationTypes = failedValidations.stream()
                    .map(validation -> validation.getValidationType().toString())
                    .collect(Collectors.joining(", "));

            String errorMessage = String.format("Precheck validation failed for: %s", failedValidationTypes);
            log.error(errorMessage);
            throw MigrationValidationException.precheckValidationFailed(errorMessage);
        }

        log.info("All precheck validations passed successfully");
        return CompletableFuture.completedFuture(migrationRequest);
    }

    /**
     * Performs comprehensive migration precheck validations including source and target system validations.
     * <p>
     * This method initiates asynchronous validation processes for both source and target systems,
     * combines the results, and returns a unified precheck response.
     * </p>
     *
     * @param migrationRequestMedia The migration request containing source and target system details.
     * @return {@link PrecheckResponseMedia} containing all validation results.
     * @throws MigrationValidationException if migration request is null.
     */
    public CompletableFuture<PrecheckResponseMedia> preCheck(final MigrationRequestMedia migrationRequestMedia) {

        if (migrationRequestMedia == null) {
            throw MigrationValidationException.mandatoryFieldsMissing("Mandatory fields are missing.");
        }

        // A fallback service with no REST or SFTP client. It builds the failure results when a
        // real client cannot be created.
        ValidationServiceImpl defaultValidationService = new ValidationServiceImpl(identityProviderService, null,
                null, this, migrationExceptionResolver.getMessageSource());

        // Get futures for all validation operations
        List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> sourceValidationsFutures =
                sourceValidations(migrationRequestMedia.getSftpDetails(), defaultValidationService);
        List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> targetValidationsFutures =
                targetValidations(migrationRequestMedia, migrationRequestMedia.getTargetSystem(),
                        defaultValidationService);

        // Combine all futures into a single list
        List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> allFutures = new ArrayList<>();
        allFutures.addAll(sourceValidationsFutures);
        allFutures.addAll(targetValidationsFutures);

        // Wait for all validations to complete and combine results
        return CompletableFuture.allOf(allFutures.toArray(new CompletableFuture[0]))
                .thenApplyAsync(ignored -> {
                    List<PrecheckResponseMedia.MigrationValidationResult> validations = new ArrayList<>();

                    // Collect all validation results
                    for (CompletableFuture<PrecheckResponseMedia.MigrationValidationResult> future : allFutures) {
                        // allOf has already completed, so join does not block here. A failed
                        // validation future fails the combined response instead.
                        validations.add(future.join());
                    }

                    // Create and return the combined response
                    PrecheckResponseMedia response = new PrecheckResponseMedia();
                    response.setValidations(validations);
                    return response;
                }, executor);
    }

    /**
     * Validates source system and SFTP connectivity.
     *
     * @param sftpDetailsMedia        SFTP connection details
     * @param defaultValidationService Default validation service for fallback
     * @return List of CompletableFutures containing validation results
     */
    private List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> sourceValidations(
            SftpDetailsMedia sftpDetailsMedia,
            ValidationServiceImpl defaultValidationService) {

        if (sftpDetailsMedia == null) {
            return defaultValidationService.getSourceValidationsOnSFTPException(null);
        }

        // With a fingerprint given, validateAndPreserveFingerprint runs outside the try below. Its
        // SftpOperationException propagates out of preCheck rather than becoming a fallback
        // result.
        if (StringUtils.isBlank(sftpDetailsMedia.getFingerprint())) {
            // If fingerprint is not provided directly, try to retrieve it from known_hosts file
            defaultValidationService.getSourceValidationsOnSFTPException(
                    SftpOperationException.fingerprintMissing().getKey());
        } else {
            // Validate and store the fingerprint in known_hosts file
            validateAndPreserveFingerprint(sftpDetailsMedia.getHost(), sftpDetailsMedia.getPort(),
                    sftpDetailsMedia.getFingerprint());
        }

        log.info("Stored fingerprint in known_hosts for {}:{}", sftpDetailsMedia.getHost(),
                sftpDetailsMedia.getPort());

        // The SFTP client is closed when this block ends.
        try (SftpClient sftpClient = new SftpClient(sftpDetailsMedia.getHost(),
                sftpDetailsMedia.getPort(),
                sftpDetailsMedia.getUsername(), sftpDetailsMedia.getPassword())) {

            ValidationServiceImpl validationService = new ValidationServiceImpl(
                    identityProviderService, null, sftpClient, this,
                    migrationExceptionResolver.getMessageSource(), sftpDetailsMedia.getPath());

            return validationService.getSourceValidations();
        } catch (SftpOperationException e) {
            log.error("Precheck failed due to SFTP operation issue: ", e);
            return defaultValidationService.getSourceValidationsOnSFTPException(null);
        }
    }

    /**
     * Validates the SSH server's fingerprint by connecting to the server and comparing
     * the provided fingerprint with the server's actual host key fingerprint.
     * If the fingerprint matches, it is stored in the known_hosts file.
     *
     * @param host        SFTP host
     * @param port        SFTP port
     * @param fingerprint The expected fingerprint provided by the user
     */
    protected void validateAndPreserveFingerprint(String host, int port, String fingerprint) {
        // Ensure the known_hosts file exists before proceeding
        try {
            File knownHostsFile = getKnownHostsFile();
            File parentDir = knownHostsFile.getParentFile();

            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            if (!knownHostsFile.exists()) {
                // A false return from createNewFile is treated as a storage failure.
                if (!knownHostsFile.createNewFile()) {
                    log.error("Failed to create known_hosts file at {}",
                            "/opt/vmware/idm/accesscontrol/config/known_hosts");
                    throw SftpOperationException.fingerprintStorageFailure(
                            new IOException("Could not create known_hosts file.")
                    );
                }
            }

        } catch (IOException e) {
            log.error("Exception during known_hosts file creation.", e);
            throw SftpOperationException.fingerprintStorageFailure(e);
        }

        try {
            JSch jsch = new JSch();

            // The key is fetched from the server before known_hosts is loaded. The comparison
            // therefore uses what the server presents now, not a stored entry.
            HostKey hostKey = SftpClient.getHostKey(jsch, host, port);

            // configure known_hosts before validating
            jsch.setKnownHosts("/opt/vmware/idm/accesscontrol/config/known_hosts");

            // An exact, case-sensitive comparison with JSch's fingerprint text, so the caller must
            // supply the fingerprint in that format.
            if (!fingerprint.equals(hostKey.getFingerPrint(jsch))) {
                log.error("Provided fingerprint does not match the server's actual fingerprint.");
                throw SftpOperationException.fingerprintMismatch();
            }

            // Store the fingerprint in known_hosts
            jsch.getHostKeyRepository().add(hostKey, null);
            log.info("Fingerprint stored successfully in known_hosts file.");

        } catch (NoRouteToHostException e) {
            log.error("No route to host when validating fingerprint.", e);
            throw SftpOperationException.incorrectSftpHost(e);
        } catch (JSchException e) {
            log.error("Failed to store fingerprint in known_hosts file.", e);
            throw SftpOperationException.fingerprintStorageFailure(e);
        }
    }

    /**
     * Returns a File pointing to the known_hosts file.
     * Extracted for easier testing with mocks.
     *
     * @return File pointing to known_hosts
     */
    protected File getKnownHostsFile() {
        return new File("/opt/vmware/idm/accesscontrol/config/known_hosts");
    }


    /**
     * Validates target system and its connectivity.
     *
     * @param targetSystem             Target system details
     * @param defaultValidationService Default validation service for fallback
     * @return List of CompletableFutures containing validation results
     */
    private List<CompletableFuture<PrecheckResponseMedia.MigrationValidationResult>> targetValidations(
            MigrationRequestMedia migrationRequestMedia,
            MigrationSystemDetailsMedia targetSystem,
            ValidationServiceImpl defaultValidationService) {

        if (targetSystem == null) {
            return defaultValidationService.getTargetValidationsDefaultErrorResponse(
                    "Target system details are missing.");
        }

        try {
            // Creating ApplianceRestClient can throw RestClientException. Its key becomes the
            // message of the default target failure results.
            ValidationServiceImpl validationService = new ValidationServiceImpl(
                    identityProviderService,
                    new ApplianceRestClient(targetSystem.getUri(),
                            targetSystem.getClientId(),
                            targetSystem.getClientSecret()),
                    null, this, migrationExceptionResolver.getMessageSource());

            return validationService.getTargetValidations(migrationRequestMedia);
        } catch (RestClientException e) {
            log.error("Precheck failed due to SSL context issue: ", e);
            return defaultValidationService.getTargetValidationsDefaultErrorResponse(e.getKey());
        }
    }

    private CompletableFuture<MigrationRun> prepareMigrationRun(final MigrationRequestMedia migrationRequestMedia,
                                    final UUID migrationRunId,
                                    final MigrationStatus migrationStatus) {
        return CompletableFuture.supplyAsync(() -> {

            MigrationRun migrationRun = new MigrationRunDb().withStartTime();
            // The given id is reused; otherwise a random UUID is assigned.
            migrationRun.setRunId(Objects.requireNonNullElseGet(migrationRunId, UUID::randomUUID));
            migrationRun.setStatus(migrationStatus);

            MigrationPayload migrationPayload = MigrationPayloadMapper.INSTANCE.toMigrationPayload(migrationRequestMedia);
            migrationRun.setPayload(migrationPayload);

            // Returns an encrypted copy, not the object built above.
            return encryptNecessaryData(migrationRun);
        }, executor);
    }

    /**
     * Like prepareMigrationRun, but for backup and restore requests.
     */
    private CompletableFuture<MigrationRun> prepareMigrationRunForDbAction(final MigrationRequestMedia migrationRequestMedia,
                                                                    final UUID migrationRunId,
                                                                    final MigrationStatus migrationStatus) {
        return CompletableFuture.supplyAsync(() -> {

            MigrationRun migrationRun = new MigrationRunDb().withStartTime();
            migrationRun.setRunId(Objects.requireNonNullElseGet(migrationRunId, UUID::randomUUID));
            migrationRun.setStatus(migrationStatus);

            MigrationPayload migrationPayload = MigrationPayloadMapper.INSTANCE.toMigrationPayload(migrationRequestMedia);
            // The SFTP username, password and fingerprint are dropped before storing, so runs
            // created this way never store these credentials.
            if (migrationPayload != null && migrationPayload.getSftpDetails() != null) {
                migrationPayload.getSftpDetails().setUsername(null);
                migrationPayload.getSftpDetails().setPassword(null);
                migrationPayload.getSftpDetails().setFingerprint(null);

            }
            migrationRun.setPayload(migrationPayload);

            return encryptNecessaryData(migrationRun);
        }, executor);
    }

    /**
     * Verifies and stores the SFTP fingerprint, creates the run, then starts a backup or a
     * restore. The nested future is flattened, so the caller waits for performBackup or
     * performRestore, not only for the setup.
     */
    public CompletableFuture<MigrationInvocationResponseMedia> invokeBackupRestore(DBActionRequestMedia
                                                                                           dbActionRequestMedia) {
        // Run the fingerprint check and migration run creation on the executor
        return CompletableFuture.supplyAsync(() -> {
            MigrationRequestMedia migrationRequestMedia = new MigrationRequestMedia();
            // A fingerprint mismatch fails the request before any run is stored.
            validateAndPreserveFingerprint(
                    dbActionRequestMedia.getSftpDetails().getHost(),
                    dbActionRequestMedia.getSftpDetails().getPort(),
                    dbActionRequestMedia.getSftpDetails().getFingerprint()
            );
            migrationRequestMedia.setSftpDetails(dbActionRequestMedia.getSftpDetails());

            // Any action other than BACKUP is handled as a restore.
            if (dbActionRequestMedia.getAction() == DBActionRequestMedia.Action.BACKUP) {
                return prepareMigrationRunForDbAction(migrationRequestMedia, dbActionRequestMedia.getMigrationRunId(),
                        MigrationStatus.BACKUP_IN_PROGRESS)
                        .thenComposeAsync(migrationRunDataService::createMigrationRun, executor)
                        .thenComposeAsync(migrationRun -> backupAndRestoreService.performBackup(dbActionRequestMedia.
                                getSftpDetails(), migrationRun));
            } else {
                return prepareMigrationRunForDbAction(migrationRequestMedia, dbActionRequestMedia.getMigrationRunId(),
                        MigrationStatus.RESTORE_IN_PROGRESS)
                        .thenComposeAsync(migrationRunDataService::createMigrationRun, executor)
                        .thenComposeAsync(migrationRun -> backupAndRestoreService.performRestore(dbActionRequestMedia
                                .getSftpDetails(), migrationRun));
            }
        }, executor).thenCompose(future -> future);
    }

    public void orchestrateMigration(final MigrationRun migrationRun) {
        try {
            log.info("Migration orchestration started");
            ApplianceRestClient applianceRestClient = getApplianceRestClient(migrationRun);
            // The flag is volatile because other threads clear it: handleStaleMigration and
            // performCancelMigration do so from request or cancel threads. The backup and restore
            // polling loops on this instance then stop.
            this.migrationInProgress = true;
            this.createOauthClient(migrationRun, applianceRestClient);
            this.enableReadOnlyModeForEmbedded(migrationRun);
            // Embedded is switched first. If the appliance switch fails,
            // enableReadOnlyModeForAppliance turns embedded read-only mode off again.
            this.enableReadOnlyModeForAppliance(migrationRun, applianceRestClient);
            // Taken after both read-only switches, so the one-minute wait below also counts the
            // time spent in the backups. Example: backups taking 40 s leave a 20 s wait; backups
            // taking over a minute leave none.
            long readOnlyEnabledAt = System.currentTimeMillis();
            // Capture the original writable base path before the embedded backup step runs.
            // The appliance backup step uses it as its SFTP path.
            String originalWritableBasePath = migrationRun.getPayload().getSftpDetails() != null
                    ? migrationRun.getPayload().getSftpDetails().getPath() : null;
            // Both backups run only after read-only mode is on in both systems.
            this.invokeBackUpForEmbedded(migrationRun);
            this.invokeBackUpForAppliance(migrationRun, applianceRestClient, originalWritableBasePath);
            this.waitForReadOnlyPropagation(readOnlyEnabledAt);
            this.invokeRestoreForAppliance(migrationRun, applianceRestClient);
            // On success this marks the run 100 percent and SUCCESS. Cleanup runs only after that,
            // and a cleanup failure is logged without changing the status.
            this.validateTokenSignature(migrationRun, applianceRestClient);
            this.cleanUpEmbeddedSftpData(migrationRun);
            log.info("Migration orchestration completed");
        } catch (RuntimeException e) {
            // Nothing observes the future from runAsync in startMigration, so this log entry is
            // where orchestration failures show up. The failing step has already stored the run's
            // status.
            log.error("Migration orchestration failed: ", e);
            throw e;
        }
    }

    public void orchestrateCancelMigration(final MigrationRun migrationRun) {
        try {
            ApplianceRestClient applianceRestClient = getApplianceRestClient(migrationRun);
            this.performCancelMigration(migrationRun, applianceRestClient);
        } catch (RuntimeException ex) {
            log.error("Cancel migration orchestration failed: ", ex);
            throw ex;
        }
    }

    /**
     * performs the cancel migration by restoring the appliance's own db backup,
     * then disables read only mode on embedded and appliance.
     *
     * @param migrationRun                    instance of the migration run.
     * @param applianceRestClient             instance of the ApplianceRestClient.
     */
    protected void performCancelMigration(final MigrationRun migrationRun,
                                          final ApplianceRestClient applianceRestClient) {
        try {
            this.restoreApplianceOwnDbBackUp(migrationRun, applianceRestClient);

            // The run is marked CANCEL_SUCCESS once the rollback has finished, before read-only
            // mode is lifted on both sides.
            this.updateMigrationRunStatus(migrationRun, MigrationStatus.CANCEL_SUCCESS);
            this.disableReadOnlyModeForEmbedded();
            this.disableReadOnlyModeForAppliance(applianceRestClient);

        } catch (MigrationExecutionException e) {
            log.error("Cancel migration failed: ", e);
            this.updateMigrationRunStatus(migrationRun, MigrationStatus.CANCEL_FAILED);
        }
        // Cleared on success and on failure alike, which stops any migration polling loops on this
        // instance.
        this.migrationInProgress = false;
    }

    public void createOauthClient(final MigrationRun migrationRun, final ApplianceRestClient applianceRestClient) {
        log.info("Starting the creation of oauth app");
        // Starts empty, so the log line below has a value when a failure happens before the id is
        // read.
        String clientId = "";
        try {
            String accessToken = applianceRestClient.getAccessToken();
            clientId = applianceRestClient.getClientId();
            JsonNode getClientResponse = applianceRestClient.getOauthClientFromAppliance(accessToken, clientId);
            BrokerOAuth2ClientMedia brokerOAuth2ClientMedia = OBJECT_MAPPER.
                    convertValue(getClientResponse, BrokerOAuth2ClientMedia.class);

            // The embedded client reuses the secret this rest client holds, so the same client id
            // and secret work against embedded.
            OAuth2Client client = convertToOAuth2Client(applianceRestClient.getSecret(), brokerOAuth2ClientMedia);
            OAuth2Client oAuth2Client = oAuth2ClientService.createOAuth2Client(client, false).join();
            String applianceClientId = getClientResponse.path("client_id").asText();
            // The comparison ignores case, and a null result skips the check.
            if (oAuth2Client != null && !oAuth2Client.getClientId().equalsIgnoreCase(applianceClientId)) {
                log.error("Oauth client id of newly created oauth app in embedded not matched with appliance " +
                        "client id given");
                log.error("Failing the migration in Oauth client creation due to client id mismatch");
                throw MigrationExecutionException.oauthClientCreationStepFailedForEmbedded();
            }
            log.info("Oauth client created successfully in embedded");
        } catch (RuntimeException e) {
            // join wraps failures in CompletionException. Unwrapping lets the already-exists case
            // be recognised.
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            // An existing client is accepted, so a repeated start does not fail at this step.
            if (!(ex instanceof OAuth2ClientAlreadyExistsException)) {
                log.error("Oauth client creation failed in embedded", e);
                updateMigrationRunStatusWithError(migrationRun, MigrationStatus.BACKUP_FAILED, ex);
                throw MigrationExecutionException.oauthClientCreationStepFailedForEmbedded(ex);
            } else {
                log.info("Oauth client with id: {} already exists, so skipping client creation", clientId);
            }
        }
    }

    /**
     * To enable read only mode for embedded shared db
     **/
    public void enableReadOnlyModeForEmbedded(final MigrationRun migrationRun) {
        log.info("Starting enable Read-Only mode for embedded");
        try {
            this.updateReadOnlyModeForEmbedded(ReadOnlyStatusTO.ON);
        } catch (RuntimeException e) {
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            log.error("Enable Read-Only step failed in embedded with error:", ex);
            updateMigrationRunStatusWithError(migrationRun, MigrationStatus.BACKUP_FAILED, ex);

            throw MigrationExecutionException.readOnlyToggleStepFailedForEmbedded(ex);
        }
    }

    /**
     * This method will disable read only mode for embedded shared db
     **/
    public void disableReadOnlyModeForEmbedded() {
        log.info("Starting disable Read-Only mode for embedded");
        try {
            this.updateReadOnlyModeForEmbedded(ReadOnlyStatusTO.OFF);
        } catch (RuntimeException e) {
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            log.error("Disable Read-Only step failed in embedded with error:", ex);

            throw MigrationExecutionException.readOnlyToggleStepFailedForEmbedded(ex);
        }
    }

    public void updateReadOnlyModeForEmbedded(final ReadOnlyStatusTO readOnlyStatus) {
        ReadOnlyInfoMedia readOnlyInfoMedia = new ReadOnlyInfoMedia()
                .withStatus(readOnlyStatus)
                .withReason(ReadOnlyReasonTO.MIGRATION);
        ReadOnlyInfoMedia updatedReadOnlyInfoMedia = readOnlyInfoService.createOrUpdateReadOnlyInfo(
                readOnlyInfoMedia).join();

        // The status returned for embedded must match the requested one, ignoring case.
        if (!updatedReadOnlyInfoMedia.getStatus().toString().equalsIgnoreCase(readOnlyStatus.toString())) {
            log.info("Read-Only status is not set to {} in embedded", readOnlyStatus);
            throw MigrationExecutionException.readOnlyToggleStepFailedForEmbedded();
        }

        log.info("Read-Only status is set to {} in embedded", readOnlyStatus);
    }


    /**
     * This method will enable read only mode for app shared db
     **/
    public void enableReadOnlyModeForAppliance(final MigrationRun migrationRun,
                                               final ApplianceRestClient applianceRestClient) {
        log.info("Starting enable Read-Only mode for appliance");
        try {
            this.updateReadOnlyModeForAppliance(applianceRestClient, ReadOnlyStatusTO.ON);
        } catch (RuntimeException e) {
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            log.error("Enable Read-Only step failed in appliance", ex);
            updateMigrationRunStatusWithError(migrationRun, MigrationStatus.BACKUP_FAILED, ex);
            // Undoes the embedded switch made just before, so a failed start does not leave
            // embedded in read-only mode.
            this.disableReadOnlyModeForEmbedded();
            throw MigrationExecutionException.readOnlyToggleStepFailedForAppliance(ex);
        }
    }

    /**
     * Waits until one minute has passed since readOnlyEnabledAt, which is captured right after read-only
     * mode was enabled on both embedded and appliance, so the read-only status can propagate to all pods
     * before the data migration proceeds.
     */
    private void waitForReadOnlyPropagation(long readOnlyEnabledAt) {
        long elapsedMs = System.currentTimeMillis() - readOnlyEnabledAt;
        // Example: 15000 ms elapsed leaves 60000 - 15000 = 45000 ms to sleep. 70000 ms elapsed
        // gives a negative remainder and no wait.
        long remainingMs = TimeUnit.MINUTES.toMillis(1) - elapsedMs;
        if (remainingMs <= 0) {
            log.info("Read-only propagation wait already satisfied ({}ms elapsed since enabling read-only), "
                            + "proceeding with data migration", elapsedMs);
            return;
        }
        log.info("Waiting {}ms (of 1 minute total) for read-only status to propagate across all pods "
                        + "({}ms already elapsed)", remainingMs, elapsedMs);
        try {
            Thread.sleep(remainingMs);
            log.info("Read-only propagation wait completed, proceeding with data migration");
        } catch (InterruptedException e) {
            // An interrupt shortens the wait but does not stop the migration. The flag is
            // restored, so the next sleep on this thread throws at once.
            Thread.currentThread().interrupt();
            log.warn("Read-only propagation wait was interrupted", e);
        }
    }

    /**
     * This method will disable read only mode for app shared db
     **/
    public void disableReadOnlyModeForAppliance(final ApplianceRestClient applianceRestClient) {
        log.info("Starting disable Read-Only mode for appliance");
        try {
            this.updateReadOnlyModeForAppliance(applianceRestClient, ReadOnlyStatusTO.OFF);
        } catch (RuntimeException e) {
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            log.error("Disable Read-Only step failed in appliance", ex);
            throw MigrationExecutionException.readOnlyToggleStepFailedForAppliance(ex);
        }
    }

    /**
     * This method will update read only mode for app shared db
     **/
    public void updateReadOnlyModeForAppliance(final ApplianceRestClient applianceRestClient,
                                               final ReadOnlyStatusTO readOnlyStatus) {
        // Three attempts in total (i = 0..2), with 60 s between them, so up to 2 minutes of
        // waiting. Only RestClientException is caught for a retry.
        int maxRetries = 2;
        for (int i = 0; i <= maxRetries; i++) {
            try {
                String status = applianceRestClient.updateReadOnlyModeForAppliance(applianceRestClient.getAccessToken(),
                        readOnlyStatus.toString());

                // The appliance returns the resulting status. Anything other than the requested
                // value, ignoring case, counts as a failure.
                if (!status.equalsIgnoreCase(readOnlyStatus.toString())) {
                    log.info("Read-Only status is not set to {} in appliance", readOnlyStatus);
                    throw MigrationExecutionException.readOnlyToggleStepFailedForAppliance();
                }

                log.info("Read-Only status is set to {} in appliance", readOnlyStatus);
                return;

            } catch (RestClientException e) {
                log.info("Attempt {} to update Read-Only mode for appliance failed. Retrying in 1 minute...", i + 1, e);

                if (i < maxRetries) {
                    try {
                        sleep(60000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw MigrationExecutionException.readOnlyToggleStepFailedForAppliance(ie);
                    }
                } else {
                    log.error("Update Read-Only mode for appliance failed after {} attempts", maxRetries + 1, e);
                    throw MigrationExecutionException.readOnlyToggleStepFailedForAppliance(e);
                }
            }
        }
    }

    /**
     * This method will invoke backup in embedded
     **/
    public void invokeBackUpForEmbedded(final MigrationRun migrationRun) {
        try {
            log.info("Backup step invoked for embedded");
            migrationRun.setStatus(MigrationStatus.BACKUP_IN_PROGRESS);
            updateMigrationRun(migrationRun).join();
            // The cast requires the payload's SFTP details to be an SftpDetailsDb. Any other
            // implementation fails with ClassCastException.
            SftpDetailsMedia sftpDetailsMedia = SftpDetailsMapper.INSTANCE.toSftpDetailsMedia((SftpDetailsDb)
                    migrationRun.getPayload().getSftpDetails());
            // The returned future is not awaited. Progress is tracked only by polling the stored
            // run status below, once a second while it is BACKUP_IN_PROGRESS.
            backupAndRestoreService.performBackup(decryptSftpDetailsMedia(sftpDetailsMedia), migrationRun);

            // If migrationInProgress is cleared elsewhere, the loop ends and the step fails.
            while (migrationInProgress) {
                Optional<MigrationRun> migrationRunOptional = migrationRunDataService
                            .getMigrationRunById(migrationRun.getRunId()).join();

                if (migrationRunOptional.isEmpty()) {
                    log.info("Migration run not found during backup step for embedded");
                    throw new MigrationNotFoundException(migrationRun.getRunId().toString());
                } else if (MigrationStatus.BACKUP_IN_PROGRESS.toString().equalsIgnoreCase(migrationRunOptional
                        .get().getStatus().toString())) {
                    sleep(1000);
                } else if (MigrationStatus.BACKUP_SUCCESS.toString().equalsIgnoreCase(migrationRunOptional
                        .get().getStatus().toString())) {
                    log.info("Backup step completed for embedded");
                    break;
                } else if (MigrationStatus.BACKUP_FAILED.toString().equalsIgnoreCase(migrationRunOptional
                        .get().getStatus().toString())) {
                    log.info("Backup step failed for embedded");
                    throw MigrationExecutionException.backUpStepFailed();
                }
            }
            if (!migrationInProgress) {
                log.info("Backup step stopped for embedded");
                throw MigrationExecutionException.backUpStepFailed();
            }

        } catch (RuntimeException | InterruptedException e) {
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            log.info("Exception during backup step for embedded", ex);
            handleExceptionDuringMigration(getApplianceRestClient(migrationRun), ex, migrationRun,
                    MigrationStatus.BACKUP_FAILED);
        }
    }

    /**
     * This method will invoke backup in appliance
     **/
    public void invokeBackUpForAppliance(final MigrationRun migrationRun,
                                         final ApplianceRestClient applianceRestClient,
                                         final String originalWritableBasePath) {
        try {
            log.info("Backup step invoked for appliance");
            // In the embedded run the appliance backup counts as part of the restore step. Its
            // progress starts at 0 under RESTORE_IN_PROGRESS, and a failure is recorded as
            // RESTORE_FAILED.
            migrationRun.setStatus(MigrationStatus.RESTORE_IN_PROGRESS);
            migrationRun.setMigrationProgressPercent(0);
            updateMigrationRun(migrationRun).join();

            SftpDetails decryptedSftpDetails;
            decryptedSftpDetails = decryptSftpDetails(migrationRun.getPayload().getSftpDetails());
            // The appliance returns the id of its own run, and the status polls below use that id.
            String migrationRunId = applianceRestClient.invokeDbActionApiForAppliance(
                    decryptedSftpDetails, applianceRestClient.getAccessToken(), originalWritableBasePath,
                    DBActionRequestMedia.Action.BACKUP, null);
            log.info("Migration id got from appliance {}", migrationRunId);

            while (migrationInProgress) {
                Map<String, Object> migrationStatusMap =
                        getMigrationStatusFromAppliance(migrationRunId, applianceRestClient);
                if (migrationStatusMap.isEmpty()) {
                    log.info("Migration run not found during backup step for appliance");
                    throw new MigrationNotFoundException(migrationRun.getRunId().toString());
                } else if (MigrationStatus.BACKUP_IN_PROGRESS.toString()
                        .equalsIgnoreCase(migrationStatusMap.get("status").toString())) {
                    sleep(1000);
                } else if (MigrationStatus.BACKUP_SUCCESS.toString()
                        .equalsIgnoreCase(migrationStatusMap.get("status").toString())) {
                    log.info("Backup step completed for appliance");
                    break;
                } else if (MigrationStatus.BACKUP_FAILED.toString()
                        .equalsIgnoreCase(migrationStatusMap.get("status").toString())) {
                    log.error("Backup of appliance failed and putting status as restore_failed");
                    // The appliance's error type and message are copied first.
                    // updateMigrationRunStatusWithError then keeps them rather than the generic
                    // backup failure.
                    setErrorTypeAndMsgForMigrationRun(migrationRun, migrationStatusMap);
                    throw MigrationExecutionException.backUpStepFailed();
                }
            }
            if (!migrationInProgress) {
                log.info("Backup step stopped for appliance");
                throw MigrationExecutionException.backUpStepFailed();
            }
        } catch (RuntimeException | InterruptedException e) {
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            log.error("Exception during backup step for appliance", ex);
            handleExceptionDuringMigration(applianceRestClient, ex, migrationRun, MigrationStatus.RESTORE_FAILED);
        }
    }


    public void invokeRestoreForAppliance(final MigrationRun migrationRun,
                                          final ApplianceRestClient applianceRestClient) {
        try {
            log.info("Restore step invoked for appliance");
            migrationRun.setStatus(MigrationStatus.RESTORE_IN_PROGRESS);
            migrationRun.setMigrationProgressPercent(0);
            updateMigrationRun(migrationRun).join();

            SftpDetails sftpDetails = migrationRun.getPayload().getSftpDetails();

            //invoke restore and restart step by calling appliance api
            SftpDetails decryptedSftpDetails = decryptSftpDetails(sftpDetails);
            // Restore uses the SFTP path read from the payload now, after the embedded backup. The
            // appliance backup used the path captured before that step.
            String migrationRunId = applianceRestClient.invokeDbActionApiForAppliance(
                    decryptedSftpDetails, applianceRestClient.getAccessToken(), decryptedSftpDetails.getPath(),
                    DBActionRequestMedia.Action.RESTORE, migrationRun.getRunId().toString());
            log.info("Migration id got from appliance {}", migrationRunId);

            // Polls about once a second. It stops on SERVICE_RESTART_SUCCESS, on a REST failure
            // once the latest run is no longer in progress, on a thrown failure, or when
            // migrationInProgress is cleared.
            while (migrationInProgress
                    && !handleRestoreStatusPolling(migrationRunId, applianceRestClient, migrationRun, true)) {
                //block while status is RESTORE_SUCCESS or RESTORE_IN_PROGRESS or SERVICE_RESTART_IN_PROGRESS.
            }
        } catch (RestClientException e) {
            //Intentionally not invoking restoreApplianceOwnDbBackUp on exception.
            log.error("Appliance is unreachable. Check handleStaleStatus and handleStaleMigration " +
                    "output to complete the migration.", e);
        } catch (RuntimeException | InterruptedException e) {
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            log.error("Exception during restore step for appliance", ex);
            handleExceptionDuringMigration(applianceRestClient, ex, migrationRun, MigrationStatus.RESTORE_FAILED);
        }
    }

    /**
     * Method to poll and update status of restore and service restart step of appliance.
     * will return true if break is needed, else false.
     * @param migrationRunId migration id of appliance in question
     * @param applianceRestClient restclient for the appliance
     * @param embeddedMigrationRun embedded migration template to be populated here.
     * @param withRollBackOnFailure is rollback to be done on failure
     * @return true, if the execution will reach steady state.  will need break call on polling.
     * @throws InterruptedException if interrupted while sleeping between polls
     */
    protected boolean handleRestoreStatusPolling(final String migrationRunId,
                                                 final ApplianceRestClient applianceRestClient,
                                                 final MigrationRun embeddedMigrationRun,
                                                 boolean withRollBackOnFailure) throws InterruptedException {

        //  Poll if call is successful but is there are no restart in progress , success or failure just
        //  poll until steady state would reach. handle the failure exceptions too with a  try catch.
        boolean shouldBreak = false;
        try {
            Map<String, Object> applianceMigrationStatusMap =
                    getMigrationStatusFromAppliance(migrationRunId, applianceRestClient);

            if (applianceMigrationStatusMap.isEmpty()) {
                log.info("Migration run not found during restore step for appliance");
                throw new MigrationNotFoundException(embeddedMigrationRun.getRunId().toString());
            }

            String status = applianceMigrationStatusMap.get("status").toString();
            if (MigrationStatus.RESTORE_IN_PROGRESS.toString().equalsIgnoreCase(status)
                || MigrationStatus.SERVICE_RESTART_IN_PROGRESS.toString().equalsIgnoreCase(status)) {
                // Both in-progress states store the appliance's progress percent and then wait one
                // second before the next poll.
                handleRestoreInProgressAndServiceRestart(embeddedMigrationRun, applianceMigrationStatusMap);
                sleep(1000);
            } else if (MigrationStatus.RESTORE_SUCCESS.toString().equalsIgnoreCase(status)) {
                handleRestoreSuccess(embeddedMigrationRun);
                sleep(1000);
            } else if (MigrationStatus.SERVICE_RESTART_SUCCESS.toString().equalsIgnoreCase(status)) {
                handleServiceRestartSuccess(embeddedMigrationRun);
                shouldBreak = true;
            } else if (MigrationStatus.RESTORE_FAILED.toString().equalsIgnoreCase(status)
                    || MigrationStatus.SERVICE_RESTART_FAILED.toString().equalsIgnoreCase(status)) {
                // This call always throws, after marking the run failed, optionally rolling back
                // and lifting read-only mode.
                handleRestoreFailedAndServiceRestartFailed(embeddedMigrationRun,
                        applianceMigrationStatusMap, applianceRestClient, withRollBackOnFailure);
            }
        } catch (RestClientException e) {
            //Intentionally not invoking restoreApplianceOwnDbBackUp on exception.
            //We would poll, till the migration is in failed timeout state or success.
            log.error("Api invocation failed during appliance restore step: ", e);
            // REST failures are retried after one second while the latest run is still in
            // progress. Once handleStaleMigration fails the run after 45 idle minutes, the next
            // failure ends the polling.
            sleep(1000);

            if (!isLatestMigrationInRunningState()) {
                shouldBreak = true;
            }
        }

        return shouldBreak;
    }

    /**
     * Checking latest migration is in progress or not.
     */
    private boolean isLatestMigrationInRunningState() {
        // Looks at the latest run, which need not be the run being processed. Any status
        // containing IN_PROGRESS counts as running, including CANCEL_IN_PROGRESS. With no stored
        // run this throws MigrationNotFoundException.
        return getMigrationRunDefaultOrByRunId(null).join().getStatus().toString()
                .contains(MigrationRunStatusMedia.IN_PROGRESS.toString());
    }

    /**
     * Restores the appliance from its own db backup and tracks the status until the
     * service restart succeeds or the restore fails.
     * @param embeddedLastMigrationRun the migration of interest
     * @param applianceRestClient restclient for the appliance
     */
    public void restoreApplianceOwnDbBackUp(final MigrationRun embeddedLastMigrationRun,
                                            final ApplianceRestClient applianceRestClient) {
        // Forces a new token rather than reusing one this client cached before the failure.
        applianceRestClient.invalidateCachedToken();
        // Blocks until a token is obtained, or throws once the latest run is no longer in
        // progress.
        String accessToken = getAccessTokenWithRetry(applianceRestClient);
        try {
            SftpDetails decryptedSftpDetails;
            decryptedSftpDetails = decryptSftpDetails(embeddedLastMigrationRun.getPayload().getSftpDetails());
            applianceRestClient.invokeDbActionApiForAppliance(
                    decryptedSftpDetails, accessToken, null,
                    DBActionRequestMedia.Action.RESTORE, null);
        } catch (RestClientException e) {
            // A failure to start the rollback is only logged; the polling below decides the
            // outcome.
            log.error("RestClientException during invoke of cancel.");
        }
        boolean isBreak = false;
        // The loop ends in one of three ways: on SERVICE_RESTART_SUCCESS, on a REST failure once
        // the latest run is no longer in progress, or by an exception.
        // handleExceptionDuringMigration always throws, so its catch below also ends the loop.
        while (!isBreak) {
            try {
                sleep(1000);

                //exit point-> handleRestoreStatusPollingDuringApplianceRollback in polling or
                //timeout with isLatestMigrationInRunningState false.
                isBreak = handleRestoreStatusPollingDuringApplianceRollback(applianceRestClient,
                        embeddedLastMigrationRun);

            } catch (RestClientException e) {
                log.error("Api invocation failed during appliance restore from  its own backup step: ", e);
                if (!isLatestMigrationInRunningState()) {
                    log.error("Migration run is no longer in progress. It is marked failed or success " +
                            "from timeout loop. Exiting restore from db backup polling loop.");
                    return;
                }
            } catch (InterruptedException | MigrationException e) {
                log.error("Exception during restore from db backup step for appliance", e);
                // A null status leaves the run's status and error untouched, but read-only mode is
                // still lifted on both sides.
                handleExceptionDuringMigration(applianceRestClient, e, embeddedLastMigrationRun, null);
            } catch (RuntimeException e) {
                log.error("Runtime exception during restore from db backup step for appliance", e);
                throw e;
            }
        }
    }

    /**
     * Polls the appliance once during a rollback. Returns true on SERVICE_RESTART_SUCCESS and
     * false while the rollback is still running; it throws on a failed rollback or an empty
     * status.
     */
    private boolean handleRestoreStatusPollingDuringApplianceRollback(ApplianceRestClient applianceRestClient,
                                                                      MigrationRun embeddedMigrationRun) {

        Map<String, Object> migrationStatusMap =
                getMigrationStatusFromAppliance(embeddedMigrationRun.getRunId().toString(), applianceRestClient);
        if (!migrationStatusMap.isEmpty()) {
            // The rollback restore is started without a run id. If the appliance still reports the
            // embedded run's own id as its latest run, the rollback is treated as failed.
            if (migrationStatusMap.get("migration_run_id").equals(embeddedMigrationRun.getRunId().toString())) {
                throw MigrationExecutionException.applianceSelfRestoreStepFailed();
            }
            String applianceMigrationStatus = migrationStatusMap.get("status").toString();

            // NOT_STARTED counts as a waiting state together with the in-progress ones. On each of
            // these polls the embedded run is saved without changes.
            if (MigrationStatus.RESTORE_IN_PROGRESS.toString().equalsIgnoreCase(applianceMigrationStatus)
                    || MigrationStatus.SERVICE_RESTART_IN_PROGRESS.toString().
                    equalsIgnoreCase(applianceMigrationStatus)
                    || MigrationStatus.RESTORE_SUCCESS.toString().equalsIgnoreCase(applianceMigrationStatus)
                    || MigrationStatus.NOT_STARTED.toString().equalsIgnoreCase(applianceMigrationStatus)) {

                updateMigrationRun(embeddedMigrationRun).join();

            } else if (MigrationStatus.SERVICE_RESTART_SUCCESS.toString()
                    .equalsIgnoreCase(applianceMigrationStatus)) {
                log.info("Restore from db backup step completed for appliance");
                return true;

            } else {
                log.error("Restore of appliance with old data failed and putting status as restore_failed");
                throw MigrationExecutionException.applianceSelfRestoreStepFailed();
            }
        } else {
            log.info("Migration run not found during restore of db backup step for appliance");
            throw new MigrationNotFoundException();
        }
        return false;
    }

    /**
     * Retrieves the access token for the Appliance REST client, retrying every second
     * while the latest migration run is still in progress.
     */
    public String getAccessTokenWithRetry(ApplianceRestClient applianceRestClient) {

        // Retries once a second with no attempt limit. It ends only with a token, an interrupt, or
        // the latest run leaving its in-progress status.
        while (true) {
            try {
                return applianceRestClient.getAccessToken();
            } catch (RestClientException e) {
                log.warn("Could not fetch the token from cancel action.",e);
                log.info("Retry to fetch the token for cancel operation.");
                try {
                    sleep(1000);
                } catch (InterruptedException ie) {
                    log.error("Exception at token generation during appliance restore from its own backup", ie);
                    Thread.currentThread().interrupt();
                    throw MigrationExecutionException.executionStopped(ie);
                }

                if (!isLatestMigrationInRunningState()) {
                    log.error("Migration run is no longer in progress. It is marked failed or success " +
                            "from timeout loop. Exiting restore from db backup polling loop.");
                    throw MigrationExecutionException.applianceSelfRestoreStepFailed();
                }
            }
        }
    }

    /**
     * Method to get migration status from appliance undergoing migration.
     * for status like success or failed it will return the status and error type and message.
     */
    public Map<String, Object> getMigrationStatusFromAppliance(final String migrationRunId,
                                                                final ApplianceRestClient applianceRestClient) {
        JsonNode getMigrationStatusResponse =
                applianceRestClient.getMigrationStatusForAppliance(applianceRestClient.getAccessToken(), null);

        Map<String, Object> migrationStatusMap = new HashMap<>();
        JsonNode steps = getMigrationStatusResponse.path("steps");
        JsonNode migrationRunIdNode = getMigrationStatusResponse.get("migration_run_id");

        String migrationRunIdFromResponse = (migrationRunIdNode != null) ? migrationRunIdNode.asText() : null;
        // An absent or empty steps array leaves the map empty. Every caller treats an empty map as
        // the run not being found.
        if (!steps.isEmpty()) {
            migrationStatusMap.put("migration_run_id", migrationRunIdFromResponse);
            JsonNode step = steps.get(0);
            String stepName = step.get("step").asText();
            String stepStatus = step.get("status").asText();
            // For example, step "RESTORE" and status "IN_PROGRESS" give "RESTORE_IN_PROGRESS".
            // Callers compare that text, ignoring case, with the MigrationStatus names. Only the
            // first entry of steps is read.
            String finalStatus = stepName + "_" + stepStatus;
            migrationStatusMap.put("status", finalStatus);
            // asInt stores a boxed Integer, which handleRestoreInProgressAndServiceRestart casts
            // back.
            migrationStatusMap.put("migration_progress_percent", step.get("migration_progress_percent").asInt());
            // Error details are copied only when error_message is present in the step.
            if (step.get("error_message") != null) {
                migrationStatusMap.put("error_type", step.get("error_type").asText());
                migrationStatusMap.put("error_message", step.get("error_message").asText());
            }
        }
        return migrationStatusMap;
    }


    /**
     * Decrypts the client secret on every call. Each call returns a new client with its own token
     * cache.
     */
    public ApplianceRestClient getApplianceRestClient(MigrationRun migrationRun) {
        MigrationSystemDetails systemDetails = migrationRun.getPayload().getTargetSystem();
        MigrationSystemDetails decryptedSystemDetails = decryptMigrationSystemDetails(systemDetails);
        String hostUrl = decryptedSystemDetails.getUri();
        String clientId = decryptedSystemDetails.getClientId();
        String clientSecret = decryptedSystemDetails.getClientSecret();
        return new ApplianceRestClient(hostUrl, clientId, clientSecret);
    }

    /**
     * Validates the JWT token signature only, retrying on rest client failures.
     */
    protected void validateTokenSignature(final MigrationRun migrationRun,
                                          final ApplianceRestClient applianceRestClient) {
        log.info("Started validation of token signature");
        int maxRetries = 4;
        // Up to 5 attempts (i = 0..4), with 60 s between REST failures, so at most 4 minutes of
        // waiting. Any other runtime failure, such as a token that does not verify, goes to the
        // failure handler at once without a retry.
        for (int i = 0; i <= maxRetries; i++) {
            try {
                this.validateTokenWithRetry(migrationRun, applianceRestClient);
                return;
            } catch (RestClientException e) {
                // On the last attempt this calls the failure handler, which ends in
                // handleExceptionDuringMigration and throws.
                this.handleRetryableException(e, i, maxRetries, migrationRun, applianceRestClient);
            } catch (RuntimeException e) {
                this.handleValidateTokenSignatureException(migrationRun, applianceRestClient, e);
            }
        }
    }

    /**
     * This method validates the JWT token signature.
     * It retrieves the public keys of the customer tenant and checks if the token is valid.
     */
    protected void validateTokenWithRetry(final MigrationRun migrationRun,
                                          final ApplianceRestClient applianceRestClient) {
        // Drops the cached token, so the check uses a token issued by the appliance after the
        // restart.
        applianceRestClient.invalidateCachedToken();
        String token = applianceRestClient.getAccessToken();
        // The appliance's token must verify against the embedded CUSTOMER tenant's public keys.
        // This shows the appliance now signs with keys that embedded publishes.
        if (!this.isTokenValid(token)) {
            throw MigrationExecutionException.migrationTokenValidationFailed();
        }
        this.handleValidationSuccess(migrationRun);
    }

    /**
     * This method checks if the provided token is valid against the public keys of the customer tenant.
     */
    protected boolean isTokenValid(final String token) {
        JwksMedia jwksMedia = getPublicKeysForCustomerTenant();
        // A JWKS fetch or parse failure yields null here, which fails the validation without a
        // retry.
        if (jwksMedia == null || jwksMedia.getKeys() == null) {
            log.error("No public keys available for the customer tenant to validate the token");
            return false;
        }
        List<JwkTO> keys = jwksMedia.getKeys();
        for (JwkTO key : keys) {
            // The first key that verifies the token wins. Keys that cannot be turned into RSA keys
            // just return false.
            if (this.validateTokenForPublicKey(key, token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method handles the successful validation of the token.
     * It updates the migration run status and marks it as successful.
     */
    protected void handleValidationSuccess(final MigrationRun migrationRun) {
        migrationRun.setMigrationProgressPercent(100);
        migrationRun.setStatus(MigrationStatus.SUCCESS);
        updateMigrationRun(migrationRun).join();
        log.info("Completed validation of token signature");
    }

    /**
     * This method handles rest client failures during the token validation process.
     * It waits before the next attempt, or handles the failure once all attempts are used.
     */
    protected void handleRetryableException(final RestClientException e,
                                            final int attempt, final int maxRetries,
                                            final MigrationRun migrationRun,
                                            final ApplianceRestClient applianceRestClient) {
        log.info("Attempt {} to validate token signature failed. Retrying in 1 minute...", attempt + 1, e);
        if (attempt < maxRetries) {
            try {
                sleep(60000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw MigrationExecutionException.executionStopped(ie);
            }
        } else {
            // Unwraps one level, and only when the cause is itself a RestClientException.
            Throwable ex = e.getCause() instanceof RestClientException ? e.getCause() : e;
            log.error("Exception during token validation step after {} attempts", maxRetries + 1, ex);
            this.handleValidateTokenSignatureException(migrationRun, applianceRestClient, ex);
        }
    }

    /**
     * This method handles exceptions that occur during the token validation process.
     * It marks the migration run as failed and restores the appliance's own db backup.
     */
    protected void handleValidateTokenSignatureException(final MigrationRun migrationRun,
                                                         final ApplianceRestClient applianceRestClient,
                                                         final Throwable e) {
        Throwable ex = e instanceof CompletionException ? e.getCause() : e;
        log.error("Exception during token validation step", ex);
        // Set before calling the handler. updateMigrationRunStatusWithError keeps an error type
        // that is already present, so this type wins over the one resolved from the exception.
        migrationRun.setErrorType(MigrationErrorType.TOKEN_VALIDATION_STEP_FAILED_ERROR);
        // Only a run still restarting is rolled back, and it is marked failed first: the rollback
        // then stops waiting for an appliance it can't reach, and a token check that a status
        // request repeats on the failed run doesn't roll the appliance back again.
        boolean rollBack = MigrationStatus.SERVICE_RESTART_IN_PROGRESS.equals(migrationRun.getStatus());
        this.updateMigrationRunStatusWithError(migrationRun, MigrationStatus.SERVICE_RESTART_FAILED, ex);
        try {
            if (rollBack) {
                this.restoreApplianceOwnDbBackUp(migrationRun, applianceRestClient);
            }
        } finally {
            handleExceptionDuringMigration(applianceRestClient, ex, migrationRun,
                    MigrationStatus.SERVICE_RESTART_FAILED);
        }
    }

    /**
     * Validates the JWT token signature using the given public key.
     * <p>
     * This method attempts to build a {@code JwtParser} with the provided {@link RSAPublicKey}
     * and parses the given JWT string. If the token's signature is valid and the public key
     * can be converted to a valid format, the method returns {@code true}.
     * </p>
     *
     * @param jwk                      The JSON Web Key (JWK) containing the RSA public key.
     * @param jwtToken                 The signed JWT token to be verified.
     * @return {@code true} if the JWT signature is successfully validated; {@code false} otherwise.
     */
    public boolean validateTokenForPublicKey(final JwkTO jwk, final String jwtToken) {
        // JJWT throws runtime exceptions for bad signatures and for malformed or expired tokens,
        // so all of these count as invalid.
        try {
            RSAPublicKey publicKey = toPublicKey(jwk);
            // Use the parserBuilder to create a JwtParser with the public key
            Jwts.parserBuilder()
                    .setSigningKey(publicKey)
                    .build()
                    .parseClaimsJws(jwtToken).getBody();
            // JWT signature is valid
            log.info("JWT validation successfully done during migration");
            return true;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | RuntimeException e) {
            // Signature validation failed
            log.error("JWT signature verification failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Will clean up sftp data after migration complete.
     * @param migrationRunId migrationRunId associated
     */
    public CompletableFuture<SftpCleanUpResponseMedia> cleanUpSftpData(String migrationRunId, boolean isFullCleanup) {
        return CompletableFuture.supplyAsync(() -> validateMigrationRunId(migrationRunId), executor)
                .thenCompose(migrationRunDataService::getMigrationRunById)
                .thenApply(migrationRun -> migrationRun.orElseThrow(() -> new MigrationNotFoundException(migrationRunId)))
                .thenApplyAsync(migrationRun -> {
                    SftpDetails decryptedSftpDetails = decryptSftpDetails(migrationRun.getPayload().getSftpDetails());
                    SftpDetailsMedia decryptedSftpDetailsMedia = SftpDetailsMapper.INSTANCE
                            .toSftpDetailsMedia((SftpDetailsDb) decryptedSftpDetails);
                    // The base path is taken from the decrypted payload path.
                    String writableBasePath = BackupAndRestoreService.extractWritableBasePath(
                            decryptedSftpDetailsMedia.getPath());
                    backupAndRestoreService.cleanupMigrationBackup(decryptedSftpDetailsMedia, isFullCleanup,
                            writableBasePath);
                    SftpCleanUpResponseMedia sftpCleanUpResponseMedia = new SftpCleanUpResponseMedia();
                    sftpCleanUpResponseMedia.setMsg("Sftp cleanup is successful");
                    return sftpCleanUpResponseMedia;
                }, executor);
    }

    /**
     * Asynchronously fetches the SFTP server fingerprint from the given host and port.
     *
     * @param sftpDetailsMedia SFTP connection details including host and port.
     * @return A CompletableFuture containing the server's fingerprint.
     */
    public CompletableFuture<SftpFingerprintResponseMedia> getSftpFingerprintFuture(
            SftpDetailsMedia sftpDetailsMedia) {
        // No executor is passed, so this runs on the common fork-join pool.
        return CompletableFuture.supplyAsync(() -> getSftpFingerprint(sftpDetailsMedia));
    }

    /**
     * Retrieves the SFTP server fingerprint from the given host and port.
     *
     * <p>This method uses the {@link SftpClient#getServerFingerprint(String, int)}
     * utility method to extract the server's host key fingerprint.</p>
     *
     * @param sftpDetailsMedia SFTP connection details including host and port.
     * @return The response holding the server's fingerprint.
     * @throws SftpOperationException If an error occurs while obtaining the fingerprint.
     */
    protected SftpFingerprintResponseMedia getSftpFingerprint(SftpDetailsMedia sftpDetailsMedia) {

        // A blank host is rejected before any connection is attempted.
        if (sftpDetailsMedia == null || StringUtils.isBlank(sftpDetailsMedia.getHost())) {
            throw MigrationValidationException.mandatoryFieldsMissing("Sftp details cannot be blank");
        } else {
            try {
                String fingerprint = SftpClient.getServerFingerprint(
                        sftpDetailsMedia.getHost(),
                        sftpDetailsMedia.getPort());

                SftpFingerprintResponseMedia response = new SftpFingerprintResponseMedia();
                response.setFingerprint(fingerprint);
                return response;

            } catch (NoRouteToHostException e) {
                log.error("No route to SFTP host: {}", sftpDetailsMedia.getHost(), e);
                throw SftpOperationException.incorrectSftpHost(e);
            } catch (JSchException e) {
                log.error("Failed to get SFTP server fingerprint", e);
                throw SftpOperationException.sftpValidationFailed(e);
            }
        }
    }

    /**
     * Encrypts the target client secret and the SFTP username, password and fingerprint with the
     * CUSTOMER tenant. A run without a payload is returned unchanged, and null fields are skipped.
     */
    public MigrationRun encryptNecessaryData(final MigrationRun migrationRun) {
        // Works on a copy, so the caller's run keeps its plain values.
        MigrationRun migrationRunClone = new MigrationRunDb(migrationRun);
        MigrationPayload payload = migrationRunClone.getPayload();

        if (payload == null) {
            return migrationRunClone;
        }

        MigrationSystemDetails migrationSystemDetails = payload.getTargetSystem();
        SftpDetails sftpDetails = payload.getSftpDetails();

        if (migrationSystemDetails != null && migrationSystemDetails.getClientSecret() != null) {
            String encryptedClientSecret =
                    cryptoGatewayService.encryptText("CUSTOMER",
                            migrationSystemDetails.getClientSecret()).join();
            // The encrypted text is URL-encoded before storing. The decrypt methods URL-decode
            // before decrypting, so both sides must change together.
            migrationSystemDetails.setClientSecret(URLEncoder.encode(encryptedClientSecret, StandardCharsets.UTF_8));
        }

        if (sftpDetails != null) {
            if (sftpDetails.getUsername() != null) {
                String encryptedSftpUsername = cryptoGatewayService.encryptText("CUSTOMER", sftpDetails.getUsername())
                        .join();
                sftpDetails.setUsername(URLEncoder.encode(encryptedSftpUsername, StandardCharsets.UTF_8));
            }
            if (sftpDetails.getPassword() != null) {
                String encryptedSftpPassword = cryptoGatewayService.encryptText("CUSTOMER", sftpDetails.getPassword())
                        .join();
                sftpDetails.setPassword(URLEncoder.encode(encryptedSftpPassword, StandardCharsets.UTF_8));
            }
            if (sftpDetails.getFingerprint() != null) {
                String encryptedFingerprint = cryptoGatewayService.encryptText("CUSTOMER", sftpDetails.getFingerprint())
                        .join();
                sftpDetails.setFingerprint(URLEncoder.encode(encryptedFingerprint, StandardCharsets.UTF_8));
            }
        }
        return migrationRunClone;
    }

    public MigrationSystemDetails decryptMigrationSystemDetails(final MigrationSystemDetails migrationSystemDetails) {
        // Returns a copy holding the plain secret; the object passed in keeps the encrypted value.
        MigrationSystemDetails migrationSystemDetailsClone = new MigrationSystemDetailsDb(migrationSystemDetails);
        if (migrationSystemDetails.getClientSecret() != null) {
            String decryptedClientSecret =
                    cryptoGatewayService.decryptText("CUSTOMER",
                            URLDecoder.decode(migrationSystemDetails.getClientSecret(), StandardCharsets.UTF_8)).join();
            migrationSystemDetailsClone.setClientSecret(decryptedClientSecret);
        }
        return migrationSystemDetailsClone;
    }

    /**
     * Reverses encryptNecessaryData for the three SFTP fields on a copy; null fields stay null.
     */
    public SftpDetailsMedia decryptSftpDetailsMedia(final SftpDetailsMedia sftpDetails) {
        SftpDetailsMedia sftpDetailsClone = new SftpDetailsMedia(sftpDetails);

        if (sftpDetails.getUsername() != null) {
            String decryptedSftpUsername = cryptoGatewayService.decryptText("CUSTOMER",
                    URLDecoder.decode(sftpDetails.getUsername(), StandardCharsets.UTF_8)).join();
            sftpDetailsClone.setUsername(decryptedSftpUsername);
        }
        if (sftpDetails.getPassword() != null) {
            String decryptedSftpPassword = cryptoGatewayService.decryptText("CUSTOMER",
                    URLDecoder.decode(sftpDetails.getPassword(), StandardCharsets.UTF_8)).join();
            sftpDetailsClone.setPassword(decryptedSftpPassword);
        }
        if (sftpDetails.getFingerprint() != null) {
            String decryptedFingerprint = cryptoGatewayService.decryptText("CUSTOMER",
                    URLDecoder.decode(sftpDetails.getFingerprint(), StandardCharsets.UTF_8)).join();
            sftpDetailsClone.setFingerprint(decryptedFingerprint);
        }
        return sftpDetailsClone;
    }

    public SftpDetails decryptSftpDetails(final SftpDetails sftpDetails) {
        // Requires an SftpDetailsDb instance. The details are mapped to media form, decrypted
        // there, and mapped back.
        SftpDetailsMedia sftpDetailsMedia = SftpDetailsMapper.INSTANCE.toSftpDetailsMedia((SftpDetailsDb) sftpDetails);
        SftpDetailsMedia decryptedSftpDetailsMedia = decryptSftpDetailsMedia(sftpDetailsMedia);
        return SftpDetailsMapper.INSTANCE.toSftpDetails(decryptedSftpDetailsMedia);
    }

    /**
     * This method will clean the embedded data inside backup folder
     */
    public void cleanUpEmbeddedSftpData(MigrationRun migrationRun) {
        try {
            log.info("Started cleanup of sftp data for embedded");
            SftpDetails sftpDetails = migrationRun.getPayload().getSftpDetails();
            SftpDetailsMedia sftpDetailsMedia = SftpDetailsMapper.INSTANCE.toSftpDetailsMedia((SftpDetailsDb)
                    sftpDetails);
            // Only the username, password and fingerprint are encrypted, so the path can be read
            // without decrypting.
            String writableBasePath = BackupAndRestoreService.extractWritableBasePath(sftpDetails.getPath());
            backupAndRestoreService.cleanupMigrationBackup(decryptSftpDetailsMedia(sftpDetailsMedia), false,
                    writableBasePath);
            log.info("Successfully cleanup sftp data for embedded");
        } catch (RuntimeException e) {
            // A cleanup failure is only logged. Cleanup runs after the run is already SUCCESS and
            // leaves that status unchanged.
            log.error("Exception during cleanup of sftp data", e);
        }
    }

    /**
     * Cleans up SFTP credentials for a given migration run ID.
     * This method is asynchronous and will complete when the cleanup operation is finished.
     *
     * @param runId The unique identifier of the migration run for which SFTP credentials need to be cleaned up.
     * @return A CompletableFuture that completes when the cleanup operation is finished.
     */
    public CompletableFuture<Void> cleanupSftpCredentials(String runId) {
        return CompletableFuture.supplyAsync(() -> validateMigrationRunId(runId), executor)
                .thenCompose(migrationRunDataService::getMigrationRunById)
                .thenApply(migrationRun -> migrationRun
                        .orElseThrow(() -> new MigrationNotFoundException(runId)))
                .thenAcceptAsync(backupAndRestoreService::cleanupSftpCredentials, executor);
    }

    /**
     * Retrieves the JSON Web Key Set (JWKS) for the CUSTOMER tenant and converts it into a {@link JwksMedia} object.
     * If an error occurs during the fetch or conversion process, it is logged and {@code null} is returned.
     *
     * @return the {@link JwksMedia} object containing the JWKS for the CUSTOMER tenant, or {@code null} on error.
     */
    private JwksMedia getPublicKeysForCustomerTenant() {
        JwksMedia jwksResponse = null;
        try {
            String jwkString = jwksService.getJwks("CUSTOMER").join();
            jwksResponse = OBJECT_MAPPER.readValue(jwkString, JwksMedia.class);
        } catch (RuntimeException | JsonProcessingException e) {
            Throwable ex = e instanceof CompletionException ? e.getCause() : e;
            log.error("Exception during get of public keys", ex);
        }

        return jwksResponse;
    }

    /**
     * Converts a given {@link JwkTO} (JSON Web Key) to an {@link RSAPublicKey}.
     *
     * <p>This method takes a {@link JwkTO} object, which contains the modulus and exponent
     * of an RSA public key, and converts it into an {@link RSAPublicKey} object.</p>
     *
     * @param jwk the {@link JwkTO} object containing the modulus and exponent of the RSA public key.
     * @return the {@link RSAPublicKey} object created from the given {@link JwkTO}.
     *
     */
    private RSAPublicKey toPublicKey(final JwkTO jwk)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        // Decode modulus and exponent from Base64URL
        byte[] modulusBytes  = Decoders.BASE64URL.decode(jwk.getModulus());
        byte[] exponentBytes = Decoders.BASE64URL.decode(jwk.getExponent());

        // Convert to BigIntegers (positive numbers)
        BigInteger modulus  = new BigInteger(1, modulusBytes);
        // Signum 1 reads the bytes as unsigned, for both modulus and exponent. Example: the single
        // byte 0x80 gives 128, not -128, so a modulus with its top bit set stays positive.
        BigInteger exponent = new BigInteger(1, exponentBytes);

        // Create RSAPublicKeySpec
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);

        // Generate the public key
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return (RSAPublicKey) publicKey;
    }

    /**
     * Handles the state when the restore process is in progress or when the service restart is in progress.
     * It updates the migration run with the current progress and status.
     *
     * @param migrationRun The current migration run details.
     * @param migrationStatusMap The status of the migration from the appliance.
     */
    private void handleRestoreInProgressAndServiceRestart(final MigrationRun migrationRun,
                                                          final Map<String, Object> migrationStatusMap) {
        String status = migrationStatusMap.get("status").toString();
        // Only the move into service restart changes the status; RESTORE_IN_PROGRESS leaves the
        // stored status as it is.
        if (MigrationStatus.SERVICE_RESTART_IN_PROGRESS.toString().equalsIgnoreCase(status)
                && !migrationRun.getStatus().toString().equalsIgnoreCase(MigrationStatus.SERVICE_RESTART_IN_PROGRESS.
                toString())) {
            migrationRun.setStatus(MigrationStatus.SERVICE_RESTART_IN_PROGRESS);
        }
        // The cast relies on getMigrationStatusFromAppliance storing the percent as an Integer.
        migrationRun.setMigrationProgressPercent(
                (Integer) migrationStatusMap.get("migration_progress_percent"));
        updateMigrationRun(migrationRun).join();
    }

    /**
     * Handles the successful completion of the restore process.
     * It updates the migration run with the progress and status to indicate success.
     *
     * @param migrationRun The current migration run details.
     */
    private void handleRestoreSuccess(final MigrationRun migrationRun) {
        // The restore has finished, but the appliance services still restart. The embedded run
        // therefore moves to SERVICE_RESTART_IN_PROGRESS, with progress counted from 0 again.
        migrationRun.setMigrationProgressPercent(0);
        migrationRun.setStatus(MigrationStatus.SERVICE_RESTART_IN_PROGRESS);
        updateMigrationRun(migrationRun).join();
        log.info("Restore step completed for appliance");
    }

    /**
     * Handles the successful completion of the service restart process.
     * It updates the migration run with the progress and status to indicate success.
     *
     * @param migrationRun The current migration run details.
     */
    private void handleServiceRestartSuccess(final MigrationRun migrationRun) {
        // The value is 99, not 100: the run stays SERVICE_RESTART_IN_PROGRESS until
        // validateTokenSignature sets 100 and SUCCESS. handleStaleStatus treats 99 as the signal
        // to retry that token check.
        migrationRun.setMigrationProgressPercent(99);
        migrationRun.setStatus(MigrationStatus.SERVICE_RESTART_IN_PROGRESS);
        updateMigrationRun(migrationRun).join();
        log.info("Service Restart step completed for appliance");
    }

    /**
     * Handles the failure of the restore process or service restart process.
     * It updates the migration run with the failure status and error details.
     *
     * @param migrationRun The current migration run details.
     * @param migrationStatusMap The status of the migration from the appliance.
     * @param applianceRestClient The REST client to communicate with the appliance.
     * @param withRollback Whether rollback is enabled.
     */
    private void handleRestoreFailedAndServiceRestartFailed(final MigrationRun migrationRun,
                                                            final Map<String, Object> migrationStatusMap,
                                                            final ApplianceRestClient applianceRestClient,
                                                            final boolean withRollback) {
        String status = migrationStatusMap.get("status").toString();
        setErrorTypeAndMsgForMigrationRun(migrationRun, migrationStatusMap);

        if (MigrationStatus.RESTORE_FAILED.toString().equalsIgnoreCase(status)) {
            log.error("Restore of appliance failed, hence putting status as restore_failed");
            this.updateMigrationRunStatus(migrationRun, MigrationStatus.RESTORE_FAILED);
        } else {
            log.error("Service restart of appliance failed , hence putting status as " +
                    "service_restart_failed");
            this.updateMigrationRunStatus(migrationRun, MigrationStatus.SERVICE_RESTART_FAILED);
        }
        // Rollback runs only on the orchestration path. The one-off status refresh from
        // handleStaleStatus passes false.
        if (withRollback) {
            this.restoreApplianceOwnDbBackUp(migrationRun, applianceRestClient);
        }
        // Read-only mode is lifted on both sides whether or not a rollback ran.
        this.disableReadOnlyModeForEmbedded();
        this.disableReadOnlyModeForAppliance(applianceRestClient);
        throw MigrationExecutionException.restoreStepFailed();
    }

    private OAuth2Client convertToOAuth2Client(final String secret,
                                               final BrokerOAuth2ClientMedia brokerOAuth2ClientMedia) {
        OAuth2Client oAuth2Client = new OAuth2ClientDb();
        oAuth2Client.setClientId(brokerOAuth2ClientMedia.getClientId());
        oAuth2Client.setTenantId("CUSTOMER");
        oAuth2Client.setSecret(secret);
        oAuth2Client.setGrantTypes(joinValues(brokerOAuth2ClientMedia.getGrantTypes()));
        oAuth2Client.setScopes(joinValues(brokerOAuth2ClientMedia.getScope()));
        oAuth2Client.setRefreshTokenTTL(brokerOAuth2ClientMedia.getRefreshTokenTTL());
        oAuth2Client.setRedirectUri(joinValues(brokerOAuth2ClientMedia.getRedirectUris()));
        oAuth2Client.setPostLogoutRedirectUri(joinValues(brokerOAuth2ClientMedia.getPostLogoutRedirectUris()));
        oAuth2Client.setRuleSetIds(convertRuleSetNamesToIds(brokerOAuth2ClientMedia.getRuleSetNames()));
        return oAuth2Client;
    }

    /**
     * Converts the rule set names passed to the corresponding UUIDs of the rule sets
     * @param ruleSetNames the rule set names array
     * @return the list of UUIDs that match with the rule set names
     * @throws RuleSetInvalidException when a rule set name passed uses an invalid value
     */
    private List<UUID> convertRuleSetNamesToIds(final String[] ruleSetNames) {
        // Null gives an empty list. A single unknown name fails the whole conversion with
        // RuleSetInvalidException.
        return Optional.ofNullable(ruleSetNames)
                .map(ruleSetNamesArray -> Arrays.stream(ruleSetNamesArray)
                        .map(this::tryConvertToSystemRuleSetUuid)
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    /**
     * Resolves the passed value as a system rule set and returns the corresponding UUID
     * @param ruleSetName the rule set name to be resolved
     * @return the rule set UUID
     * @throws RuleSetInvalidException if the rule set name is not part of the system rule sets enum
     */
    private UUID tryConvertToSystemRuleSetUuid(final String ruleSetName) {
        // Names are matched against the BrokerSystemRuleSets constant names, ignoring case.
        return Arrays.stream(BrokerSystemRuleSets.values())
                .filter(systemRule -> StringUtils.equalsIgnoreCase(systemRule.name(), ruleSetName))
                .map(BrokerSystemRuleSets::getUuid)
                .findAny()
                .orElseThrow(() -> new RuleSetInvalidException().withInvalidName(ruleSetName));
    }

    private String joinValues(final String[] values) {
        // Joined with spaces, so ["openid","email"] becomes "openid email"; null stays null.
        return values == null ? null : String.join(" ", values);
    }

    /**
     * method to set error type and message for migration run.
     * it collect error type and message present in migration status call only.
     */
    private void setErrorTypeAndMsgForMigrationRun(final MigrationRun migrationRun,
                                                   final Map<String, Object> migrationStatusMap) {
        if (migrationStatusMap.get("error_type") != null) {
            // valueOf throws IllegalArgumentException if the appliance sends an error type name
            // that MigrationErrorType lacks.
            migrationRun.setErrorType(MigrationErrorType.valueOf(
                    migrationStatusMap.get("error_type").toString()));
        }
        if (migrationStatusMap.get("error_message") != null) {
            migrationRun.setErrorMsg(migrationStatusMap.get("error_message").toString());
        }
    }

    /**
     * Overridable so that tests can skip the real waits.
     */
    protected void sleep(long milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
    }

    /**
     * This is the handler function needs to be invoked in the exception handling block of all the steps
     * which can throw run time error, especially encryption/decryption methods.
     * it will handle the migration run error handling also having capability to stop the execution.
     */
    protected void handleExceptionDuringMigration(ApplianceRestClient applianceRestClient,
                                                  final Throwable ex, final MigrationRun migrationRun,
                                                  final MigrationStatus status) {
        // With a null status the run is not updated. With a null run the appliance's read-only
        // mode is left unchanged.
        if (migrationRun != null && status != null) {
            log.error("Migration execution failed and put status to {}", status);
            this.updateMigrationRunStatusWithError(migrationRun, status, ex);
        }
        this.disableReadOnlyModeForEmbedded();
        if (migrationRun != null) {
            this.disableReadOnlyModeForAppliance(applianceRestClient);
        }
        // Restores the interrupt flag, which was cleared when the InterruptedException was thrown.
        if (ex instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        // This always throws, so callers can treat the call as the end of their step.
        throw MigrationExecutionException.executionStopped(ex);
    }
}
