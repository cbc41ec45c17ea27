/*
 * Keeps one migration state record per tenant and target system, with a status and a history of
 * status changes. Every status change is checked by the transition validator before anything is
 * saved; the record is then created or updated in the data service. After an update, the
 * post-processor runs for the new status. The public async methods log any failure and rethrow it,
 * so callers still get a failed future. isReadyForNextStage only asks the validator and never
 * writes.
 */
package com.vmware.vidm.usergroup.service.migration;

import com.vmware.vidm.usergroup.datastore.migration.MigrationStateDataService;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationStateTransitionException;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStateTransition;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStateTransitionHistory;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStatus;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class MigrationStateService {
    private static final Logger log = LoggerFactory.getLogger(MigrationStateService.class);

    public static final boolean ALLOWED = true;
    public static final boolean NOT_ALLOWED = false;

    private final MigrationStateDataService migrationStateDataService;
    private final MigrationStateTransitionValidator migrationStateTransitionValidator;
    private final EntityFactory entityFactory;
    private final MigrationStateTransitionPostProcessor migrationStateTransitionPostProcessor;

    public MigrationStateService(final MigrationStateDataService migrationStateDataService,
                                 final MigrationStateTransitionValidator migrationStateTransitionValidator,
                                 final EntityFactory entityFactory,
                                 final MigrationStateTransitionPostProcessor migrationStateTransitionPostProcessor) {
        this.migrationStateDataService = migrationStateDataService;
        this.migrationStateTransitionValidator = migrationStateTransitionValidator;
        this.entityFactory = entityFactory;
        this.migrationStateTransitionPostProcessor = migrationStateTransitionPostProcessor;
    }

    public CompletableFuture<Optional<MigrationState>> getMigrationState(final String tenantId,
                                                                         final String targetSystemName) {
        // Inside a CompletableFuture the throwable is often already a CompletionException, so
        // runtime exceptions are rethrown as they are. Checked throwables are wrapped because the
        // lambda cannot throw them.
        return migrationStateDataService.getByTargetSystemName(tenantId, targetSystemName)
                .exceptionally(e -> {
                    log.error("Failed to get migration state", e);
                    throw (e instanceof RuntimeException) ?
                        (RuntimeException) e : new CompletionException(e);
                });
    }

    public CompletableFuture<MigrationState> initMigration(final String tenantId,
                                                           final String targetSystemName) {

        return getMigrationState(tenantId, targetSystemName).thenCompose(migrationStateOpt -> {
            // initMigration cannot be repeated: any stored record for the same tenant and target
            // system makes a second call fail with the duplicate-state exception.
            if (migrationStateOpt.isPresent()) {
                throw MigrationStateTransitionException.forDuplicateMigrationState();
            }

            // The new state is built in NONE and not saved yet, so the validator judges a NONE to
            // INIT move. doCreate then sets INIT on this same object.
            MigrationState currentMigrationState = entityFactory
                    .createMigrationState()
                    .withTenantId(tenantId)
                    .withTargetSystemName(targetSystemName)
                    .withStatus(MigrationStatus.NONE);

            // Creation is chained after validation, so a failed validation future skips doCreate
            // and goes straight to the exceptionally handler below.
            return migrationStateTransitionValidator
                    .validateTransition(tenantId, currentMigrationState, MigrationStatus.INIT)
                    .thenCompose(ignored -> doCreate(currentMigrationState));
        }).exceptionally(e -> {
            // This handler also catches the duplicate-state exception thrown above, because a
            // throw inside thenCompose fails the future rather than escaping the method.
            log.error("Failed to start migration", e);
            throw (e instanceof RuntimeException) ?
                (RuntimeException) e : new CompletionException(e);
        });
    }

    public CompletableFuture<MigrationState> transition(final String tenantId,
                                                        final String targetSystemName,
                                                        MigrationStatus newMigrationStatus) {

        return getMigrationState(tenantId, targetSystemName).thenCompose(migrationStateOpt -> {
            // Transitions need an existing record; initMigration must have run first for this
            // tenant and target system.
            if (migrationStateOpt.isEmpty()) {
                throw MigrationStateTransitionException.forMissingMigrationState();
            }

            MigrationState migrationState = migrationStateOpt.get();

            // Steps run in this order: validate, save the new status, then post-process. The
            // update is saved before post-processing runs, so a post-processing failure fails the
            // returned future while the new status stays stored.
            return migrationStateTransitionValidator
                    .validateTransition(tenantId, migrationState, newMigrationStatus)
                    .thenCompose(ignored -> doUpdate(migrationState, newMigrationStatus))
                    .thenCompose(updatedMigrationState ->
                            // Perform post-processing after migration state has been transitioned.
                            // Pass the new migration state being transitioned into.
                            migrationStateTransitionPostProcessor.process(tenantId, targetSystemName,
                                    updatedMigrationState.getStatus())
                                    .thenApply(ignored -> updatedMigrationState));
        }).exceptionally(e -> {
            // Logged at warn with only the message, unlike the error-level logging with stack
            // trace in the other two public methods.
            log.warn("Failed to transition target system [{}] to [{}] migration state: {}",
                    targetSystemName, newMigrationStatus, e.getMessage());
            throw (e instanceof RuntimeException) ?
                    (RuntimeException) e : new CompletionException(e);
        });
    }

    /**
     * Only PROVISIONING and MIGRATION_COMPLETE return true; every other status returns false. A
     * null status throws NullPointerException on equals.
     */
    public boolean doesMigrationStateAllowProvisioning(final MigrationStatus migrationStatus) {
        return migrationStatus.equals(MigrationStatus.PROVISIONING)
                || migrationStatus.equals(MigrationStatus.MIGRATION_COMPLETE);
    }

    public CompletableFuture<Boolean> isReadyForNextStage(final String tenantId,
                                                          final MigrationState currentMigrationState) {
        final CompletableFuture<Boolean> isTransitionAllowedFuture;
        // Each of three statuses has one next status to check. For example, a state in REPORTING
        // is ready only if the validator would accept PREPARE_AUTHN_SWITCH. Nothing is changed or
        // saved.
        switch (currentMigrationState.getStatus()) {
            case REPORTING:
                isTransitionAllowedFuture = isTransitionAllowed(
                        tenantId, currentMigrationState, MigrationStatus.PREPARE_AUTHN_SWITCH);
                break;
            case PREPARE_AUTHN_SWITCH:
                isTransitionAllowedFuture = isTransitionAllowed(
                        tenantId, currentMigrationState, MigrationStatus.AUTHENTICATION_SWITCHED);
                break;
            case PROVISIONING:
                isTransitionAllowedFuture = isTransitionAllowed(
                        tenantId, currentMigrationState, MigrationStatus.MIGRATION_COMPLETE
                );
                break;
            default:
                // Any status without a listed next step counts as ready, and the validator is not
                // called.
                isTransitionAllowedFuture = CompletableFuture.completedFuture(true);
        }
        return isTransitionAllowedFuture;
    }

    private CompletableFuture<Boolean> isTransitionAllowed(
            final String tenantId,
            final MigrationState currentMigrationState,
            final MigrationStatus newMigrationStatus) {

        // Validator success becomes true and any failure becomes false. The reason for the failure
        // is dropped, so callers cannot tell a rejected transition from a lookup error.
        return migrationStateTransitionValidator
                .validateTransition(tenantId, currentMigrationState, newMigrationStatus)
                .thenApply(ignored -> true)
                .exceptionally(throwable -> false);
    }

    private CompletableFuture<MigrationState> doCreate(final MigrationState migrationState) {
        // This mutates the object passed in and gives it a new history holding one NONE to INIT
        // entry, replacing any history it had.
        migrationState.setStatus(MigrationStatus.INIT);

        MigrationStateTransitionHistory migrationStateTransitionHistory =
                new MigrationStateTransitionHistory();
        addToMigrationStateTransitionHistory(migrationStateTransitionHistory,
                MigrationStatus.NONE, MigrationStatus.INIT);
        migrationState.setHistory(migrationStateTransitionHistory);

        return migrationStateDataService.create(migrationState);
    }

    private CompletableFuture<MigrationState> doUpdate(final MigrationState migrationState,
                                                       final MigrationStatus newMigrationStatus) {
        // The old status is read before it is overwritten, because the history entry needs both
        // the from and to values.
        MigrationStatus currentMigrationStatus = migrationState.getStatus();
        migrationState.setStatus(newMigrationStatus);
        addToMigrationStateTransitionHistory(migrationState.getHistory(), currentMigrationStatus,
                newMigrationStatus);
        return migrationStateDataService.update(migrationState);
    }

    private void addToMigrationStateTransitionHistory(
            final MigrationStateTransitionHistory currentStateTransitionHistory,
            final MigrationStatus from,
            final MigrationStatus to) {

        List<MigrationStateTransition> migrationStateTransitions =
                currentStateTransitionHistory.getMigrationStateTransitions();

        // If the same from/to pair is already in the history, that entry is given the current UTC
        // time through withTimestamp and no new entry is added. So moving REPORTING to
        // PREPARE_AUTHN_SWITCH twice leaves one entry; an unseen pair is appended.
        migrationStateTransitions.stream()
                .filter(migrationStateTransition ->
                        from.equals(migrationStateTransition.getFrom())
                        && to.equals(migrationStateTransition.getTo()))
                .findFirst().ifPresentOrElse(migrationStateTransition ->
                        migrationStateTransition.withTimestamp(LocalDateTime.now(Clock.systemUTC())),
                () -> currentStateTransitionHistory.addMigrationStateTransition(from, to));
    }
}
