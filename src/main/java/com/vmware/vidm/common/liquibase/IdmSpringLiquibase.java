/*
 * Extends Spring's Liquibase bean so that, at startup, it opens one connection to list the
 * changelog's unrun changesets, may force-release a stale changelog lock, and then decides whether
 * to fail, skip or run the update. System properties are read first and override values given
 * through the setters. Read-only mode switches running off before any check. The database short
 * name found on the first connection is stored in a field and later used to filter pending
 * changesets. The update itself opens a second connection in runLiquibase.
 */
package com.vmware.vidm.common.liquibase;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.integration.spring.SpringResourceAccessor;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdmSpringLiquibase extends SpringLiquibase {
    private static final Logger log = LoggerFactory.getLogger(IdmSpringLiquibase.class);

    /**
     * Passed as the contexts argument to listUnrunChangeSets, so the unrun list is not narrowed by
     * context.
     */
    private static final Contexts NO_CONTEXT = null;

    /**
     * Passed as the label argument alongside NO_CONTEXT, so labels do not narrow the unrun list
     * either.
     */
    private static final LabelExpression NO_LABEL = null;

    public static final String PROPERTY_NAME_LIQUIBASE_VERIFY_CHANGESETS = "liquibase.verify.changesets";

    public static final String PROPERTY_NAME_LIQUIBASE_SHOULD_RUN = "liquibase.should.run";

    public static final String PROPERTY_NAME_LIQUIBASE_SKIP_ON_NO_PENDING_CHANGESETS =
            "liquibase.skip.when.no.pending.changesets";

    public static final String PROPERTY_NAME_LIQUIBASE_IDLE_LOCK_MAX_ALLOWED_MINUTES =
            "liquibase.idle.lock.max.allowed.minutes";

    /**
     * Zero turns lock release off, because afterPropertiesSet only calls
     * forceReleaseLockAfterTimeout when the timeout is above zero.
     */
    public static final int DEFAULT_IDLE_LOCK_MINUTES = 0;

    /**
     * Starts false. Only the setter or the liquibase.should.run property turns it on, and
     * read-only mode turns it off again.
     */
    private boolean runLiquibase;

    private boolean verifyChangesetsProperty;
    private boolean skipRunningLiquibaseWhenNoPendingChangesets;
    private int lockIdleTimeout;
    /**
     * Must be set before hasPendingLiquibaseChangeSetsForCurrentDatabase meets a changeset with a
     * non-empty DBMS set. Otherwise the method reference on a null receiver throws
     * NullPointerException.
     */
    private String databaseShortName;

    private boolean readOnlyService;

    private String changeLog;

    /* (non-Javadoc)
     * @see liquibase.integration.spring.SpringLiquibase#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws LiquibaseException {
        // Runs before the read-only check, so read-only mode wins even when
        // liquibase.should.run=true is given.
        setSystemProperties();

        if (readOnlyService) {
            log.info("This service node is in read-only mode. Liquibase changelogs will not be executed.");
            if (isRunLiquibase()) {
                setRunLiquibase(false);
            }
        }
        List<ChangeSet> unRunChangeSets;
        // try-with-resources closes this inspection connection before runLiquibase opens its own
        // for the update.
        try (Connection connection = dataSource.getConnection()) {

            // we did not call super.afterPropertiesSet(). but the following code did similar work as super.afterPropertiesSet() do.
            SpringResourceAccessor resourceAccessor = super.createResourceOpener();
            Liquibase liquibase =
                    new Liquibase(changeLog, resourceAccessor, createDatabase(connection, resourceAccessor));
            // Stored for hasPendingLiquibaseChangeSetsForCurrentDatabase, which runs after this
            // connection is closed.
            setDatabaseShortName(liquibase.getDatabase().getShortName());
            unRunChangeSets = getUnrunChangesets(liquibase);
            if (getLockIdleTimeout() > 0) {
                log.info("A lock timeout is set to {} by {} system property.",
                        lockIdleTimeout,
                        PROPERTY_NAME_LIQUIBASE_IDLE_LOCK_MAX_ALLOWED_MINUTES);
                // The stale-lock check happens here, before any update is attempted. A lock
                // released now no longer blocks the update that follows.
                forceReleaseLockAfterTimeout(liquibase);
            }
        } catch (SQLException e) {
            log.error("Cannot connect to database.");
            throw new LiquibaseException(e);
        }

        boolean hasPendingLiquibaseChangeSets = hasPendingLiquibaseChangeSetsForCurrentDatabase(unRunChangeSets);

        // Verification only applies when the update will not run. If the update will run, pending
        // changesets are simply applied. Example: run=false, verify=true and one pending changeset
        // for this database throws. A pending changeset only for another DBMS does not throw.
        if (!isRunLiquibase() && isVerifyChangesetsProperty()) {
            // If we shouldn't run the liquibase change sets, verify that there are no pending change sets that will cause
            // runtime errors.
            // If there are pending changes, but they are not applied to the current DB (they are only for other DBs),
            // allow continuing, but log warnings.
            if (hasPendingLiquibaseChangeSets) {
                throw new LiquibaseException("There are liquibase changes that have not been applied.");
            }
        }
        // This check applies whether or not running is enabled. With nothing pending it returns
        // early, and the "did not run" message in runLiquibase is not logged.
        if (isSkipRunningLiquibaseWhenNoPendingChangesets() && !hasPendingLiquibaseChangeSets) {
            log.info("Running Liquibase will be skipped due to no pending changesets and {} property set to true.",
                    PROPERTY_NAME_LIQUIBASE_SKIP_ON_NO_PENDING_CHANGESETS);
            return;
        }
        runLiquibase(runLiquibase);
    }

    /**
     * A changeset counts as pending when its DBMS set is null, empty, or contains the current
     * short name ignoring case. Example: with the short name "postgresql", a set of {"PostgreSQL"}
     * or {} counts, and {"oracle"} does not and is only logged. Returns false for an empty list
     * without logging.
     */
    public boolean hasPendingLiquibaseChangeSetsForCurrentDatabase(List<ChangeSet> unRunChangeSets) {
        if (unRunChangeSets.isEmpty()) {
            return false;
        }

        List<ChangeSet> pendingChangeSetsForDb = new ArrayList<>();
        for (ChangeSet changeSet : unRunChangeSets) {
            log.debug("ChangeSet is: {}", changeSet.getDbmsSet());
            if (changeSet.getDbmsSet() == null || changeSet.getDbmsSet().isEmpty() ||
                    changeSet.getDbmsSet().stream().anyMatch(databaseShortName::equalsIgnoreCase)) {
                pendingChangeSetsForDb.add(changeSet);
            } else {
                log.info(
                        "Changeset with Id: {} is NOT considered pending. Current database name: {} is not included " +
                        "in the changeset's DBMS set.",
                            changeSet.getId(), databaseShortName);
            }
        }

        if (pendingChangeSetsForDb.isEmpty()) {
            return false;
        } else {
            logPendingChangeSetInfoForCurrentDb(pendingChangeSetsForDb);
            return true;
        }
    }

    private List<ChangeSet> getUnrunChangesets(Liquibase liquibase) throws LiquibaseException {
        List<ChangeSet> unRunChangeSets = liquibase.listUnrunChangeSets(NO_CONTEXT, NO_LABEL);
        log.info("Unrun ChangeSets are: {}", unRunChangeSets.size());
        // Drops changesets that explicitly set failOnError to false, because their failure would
        // not stop startup. Null or true keeps the changeset. The count logged above is taken
        // before this removal.
        unRunChangeSets.removeIf(unRunChangeSet -> unRunChangeSet.getFailOnError() != null && !unRunChangeSet.getFailOnError());
        return unRunChangeSets;
    }

    private void logPendingChangeSetInfoForCurrentDb(List<ChangeSet> pendingChangeSetsForDb) {
        log.warn("Pending Liquibase changes:");
        for (ChangeSet changeSet : pendingChangeSetsForDb) {
            log.warn("Author: {}. Comments: {}. ID: {}",
                    changeSet.getAuthor(),
                    changeSet.getComments(),
                    changeSet.getId());
        }
    }

    /**
     * Runs the liquibase update, unless "shouldRunProperty" is set to false, in which case the changesets are
     * not executed.
     */
    public void runLiquibase(boolean shouldRunProperty) throws LiquibaseException {
        // False only logs. No connection is opened.
        if (!shouldRunProperty) {
            log.info("Liquibase did not run because 'liquibase.should.run' property was set to false");
        } else {
            Connection connection = null;
            Liquibase liquibase = null;

            try {
                connection = dataSource.getConnection();
                // Builds a fresh Liquibase through the superclass on this new connection, rather
                // than reusing the one from afterPropertiesSet, whose connection is already
                // closed.
                liquibase = super.createLiquibase(connection);
                super.performUpdate(liquibase);
            } catch (SQLException e) {
                // SQLException is wrapped in DatabaseException, a LiquibaseException subtype, so
                // callers see only the declared exception type.
                throw new DatabaseException(e);
            } finally {
                if (connection != null) {
                    try {
                        // A failure to close is only logged, so it never replaces an exception
                        // already thrown by the update.
                        connection.close();
                    } catch (SQLException e) {
                        log.error(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * @param readOnlyService
     *            if set to "true", liquibase will not be ran.
     */
    public void setReadOnlyService(boolean readOnlyService) {
        this.readOnlyService = readOnlyService;
    }

    /**
     * @return the changeLog
     */
    public String getChangeLog() {
        return changeLog;
    }

    /**
     * @param changeLog
     *            the changeLog to set
     */
    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public boolean isRunLiquibase() {
        return runLiquibase;
    }

    public void setRunLiquibase(boolean runLiquibase) {
        this.runLiquibase = runLiquibase;
    }

    public boolean isVerifyChangesetsProperty() {
        return verifyChangesetsProperty;
    }

    public void setVerifyChangesetsProperty(boolean verifyChangesetsProperty) {
        this.verifyChangesetsProperty = verifyChangesetsProperty;
    }

    public boolean isSkipRunningLiquibaseWhenNoPendingChangesets() {
        return skipRunningLiquibaseWhenNoPendingChangesets;
    }

    public void setSkipRunningLiquibaseWhenNoPendingChangesets(boolean skipRunningLiquibaseWhenNoPendingChangesets) {
        this.skipRunningLiquibaseWhenNoPendingChangesets = skipRunningLiquibaseWhenNoPendingChangesets;
    }

    public int getLockIdleTimeout() {
        return lockIdleTimeout;
    }

    public void setLockIdleTimeout(int lockIdleTimeout) {
        this.lockIdleTimeout = lockIdleTimeout;
    }

    public void setDatabaseShortName(String databaseShortName) {
        this.databaseShortName = databaseShortName;
    }

    /**
     * Reads values from system properties to configure liquibase parameters such as verify changes and run.
     *
     */
    private void setSystemProperties() {
        // A missing or empty property leaves the setter's value in place. Any other text is parsed
        // with Boolean.parseBoolean, so "TRUE" gives true but "yes" or "1" gives false.
        if (!StringUtils.isEmpty(System.getProperty(PROPERTY_NAME_LIQUIBASE_VERIFY_CHANGESETS))) {
            setVerifyChangesetsProperty(Boolean.parseBoolean(System.getProperty(PROPERTY_NAME_LIQUIBASE_VERIFY_CHANGESETS)));
        }
        if (!StringUtils.isEmpty(System.getProperty(PROPERTY_NAME_LIQUIBASE_SHOULD_RUN))) {
            setRunLiquibase(Boolean.parseBoolean(System.getProperty(PROPERTY_NAME_LIQUIBASE_SHOULD_RUN)));
        }
        if (!StringUtils.isEmpty(System.getProperty(PROPERTY_NAME_LIQUIBASE_SKIP_ON_NO_PENDING_CHANGESETS))) {
            setSkipRunningLiquibaseWhenNoPendingChangesets(
                    Boolean.parseBoolean(System.getProperty(PROPERTY_NAME_LIQUIBASE_SKIP_ON_NO_PENDING_CHANGESETS)));
        }
        // A non-numeric value falls back to 0, which disables lock release. A negative number
        // parses but also disables it, since the caller requires a value above zero.
        if (!StringUtils.isEmpty(System.getProperty(PROPERTY_NAME_LIQUIBASE_IDLE_LOCK_MAX_ALLOWED_MINUTES))) {
            try {
                setLockIdleTimeout(
                        Integer.parseInt(System.getProperty(PROPERTY_NAME_LIQUIBASE_IDLE_LOCK_MAX_ALLOWED_MINUTES)));
            } catch (NumberFormatException e) {
                log.warn("Invalid format for {}, using default value {}.",
                        PROPERTY_NAME_LIQUIBASE_IDLE_LOCK_MAX_ALLOWED_MINUTES,
                        DEFAULT_IDLE_LOCK_MINUTES);
                setLockIdleTimeout(DEFAULT_IDLE_LOCK_MINUTES);
            }
        }
    }

    /**
     * If liquibase lock times out, we will force release the lock.
     * <p>
     * Only when lockIdleTimeout is > 0, this function will be triggered.
     */
    private void forceReleaseLockAfterTimeout(Liquibase liquibase)
            throws LiquibaseException {
        LockServiceFactory lockServiceFactory = LockServiceFactory.getInstance();
        LockService lockService = lockServiceFactory.getLockService(liquibase.getDatabase());
        DatabaseChangeLogLock[] locks = lockService.listLocks();
        // An empty lock list means nothing is held, so nothing is released.
        if (locks.length > 0) {
            // Only the first lock is checked.
            DatabaseChangeLogLock lock = locks[0];
            Date lockedGranted = lock.getLockGranted();
            // Without a grant time there is nothing to measure the lock's age against, so the lock
            // is left alone.
            if (lockedGranted != null) {
                log.info("Liquibase lock is acquired. Currently locked by {} since {}.",
                        lock.getLockedBy(),
                        lock.getLockGranted());
                // The UTC zone does not affect the result, because Duration.between compares the
                // two instants.
                ZonedDateTime currentDatetime = Instant.now().atZone(ZoneOffset.UTC);
                // toMinutes truncates, so the age must exceed the limit by a full minute. Example:
                // a limit of 10 with a lock held for 10 min 59 s gives 10, which is not above 10,
                // so nothing happens. At 11 minutes the lock is released.
                if (Duration.between(lockedGranted.toInstant(), currentDatetime).toMinutes() > lockIdleTimeout) {
                    log.warn("Force releasing lock granted at {} as exceeds max lock time of {} min since {}.",
                            lockedGranted,
                            lockIdleTimeout,
                            currentDatetime);
                    // Releases the lock whatever node holds it. If that node is still migrating,
                    // it loses its lock.
                    liquibase.forceReleaseLocks();
                }
            } else {
                log.warn("No lockGranted date found for the current databasechangelog lock. Cannot release lock.");
            }
        }
    }

}
