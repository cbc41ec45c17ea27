/*
 * Gives Spring Data JPA access to calculation jobs, with JPQL queries that drive their scheduling.
 * Some queries find jobs that need work: expired queue or executing states, high- and low-priority
 * candidates, retries after partial success, and long-running or delayed jobs. Others count queued
 * jobs or move a job's latest data-change time forward. The "idle" states used below are
 * NOT_STARTED, EXPIRED and COMPLETED, and the selection queries ignore a suspension once its
 * expiration has passed.
 */
package com.vmware.vidm.calculators.runtime.rds.repositories;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.runtime.ExpiredCalculationJob;
import com.vmware.vidm.calculators.runtime.rds.entities.CalculationJobDb;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CalculationJobRepository extends JpaRepository<CalculationJobDb, Integer> {

    /**
     * Returns every job of the tenant for the type whatever its id, so the tenant's own job and
     * its per-id jobs come back together.
     */
    @Query("FROM CalculationJob WHERE type = :type AND key.tenantId = :tenantId")
    List<CalculationJobDb> findByTypeAndTenantId(
            @Param("type") String type,
            @Param("tenantId") String tenantId
    );

    /**
     * A key without id (a tenant's job) matches the job whose id is null: an equality of the key would never match it.
     */
    @Query("FROM CalculationJob WHERE type = :type AND key.tenantId = :#{#key.tenantId}"
            + " AND coalesce(key.id, '') = coalesce(:#{#key.id}, '')")
    Optional<CalculationJobDb> findByTypeAndKey(@Param("type") String type, @Param("key") CalculationJobKey key);

    /**
     * Spring Data derives this query from the method name; unlike findByTypeAndKey, it does not
     * restrict the type and compares the key by plain equality.
     */
    Optional<CalculationJobDb> findByKey(CalculationJobKey key);

    /**
     * Selects IN_QUEUE or EXECUTING jobs whose expiration is unset or earlier than now. The
     * constructor expression builds ExpiredCalculationJob objects rather than managed entities, so
     * changing them writes nothing back.
     */
    @Query("SELECT NEW com.vmware.vidm.calculators.runtime.ExpiredCalculationJob(key, state, stateExpirationTime, execution.id) " +
            "FROM CalculationJob " +
            "WHERE type = :type " +
            "  AND state IN (" +
            "com.vmware.vidm.calculators.CalculationJobState.IN_QUEUE, " +
            "com.vmware.vidm.calculators.CalculationJobState.EXECUTING" +
            ") " +
            "  AND (stateExpirationTime IS NULL OR stateExpirationTime < :now)")
    List<ExpiredCalculationJob> findExpiredJobs(
            @Param("type") String type,
            @Param("now") LocalDateTime now
    );

    @Modifying
    @Query("UPDATE CalculationJob " +
            "SET latestDataChangeTime = :latestDataChangeTime " +
            "     WHERE type = :type AND key.tenantId = :tenantId " +
            "     AND (latestDataChangeTime IS NULL OR latestDataChangeTime < :latestDataChangeTime)")
    void setLatestDataChangeTime(
            @Param("type") String type,
            @Param("tenantId") String tenantId,
            @Param("latestDataChangeTime") LocalDateTime latestDataChangeTime
    );

    /**
     * Applies the same forward-only guard, but only to the one job whose whole key equals the
     * given key.
     */
    @Modifying
    @Query("UPDATE CalculationJob " +
            "SET latestDataChangeTime = :latestDataChangeTime " +
            "     WHERE type = :type AND key = :key " +
            "     AND (latestDataChangeTime IS NULL OR latestDataChangeTime < :latestDataChangeTime)")
    void setLatestDataChangeTime(
            @Param("type") String type,
            @Param("key") CalculationJobKey key,
            @Param("latestDataChangeTime") LocalDateTime latestDataChangeTime
    );

    /**
     * Counts IN_QUEUE jobs whose expiration lies after now. A null expiration fails the comparison
     * and is not counted, while findExpiredJobs treats it as expired.
     */
    @Query("SELECT COUNT(*) " +
            "FROM CalculationJob " +
            "WHERE type = :type " +
            "  AND state = com.vmware.vidm.calculators.CalculationJobState.IN_QUEUE " +
            "  AND stateExpirationTime > :now")
    int getInQueueCount(
            @Param("type") String type,
            @Param("now") LocalDateTime now
    );

    /**
     * Selects idle jobs that need work: never processed, data changed after the last processing,
     * or a last outcome outside the three success outcomes. Jobs whose last execution started
     * earliest, or that never ran, come first, and the Pageable caps how many are returned.
     */
    @Query("FROM CalculationJob " +
            "WHERE type = :type " +
            "  AND state IN (" +
            "com.vmware.vidm.calculators.CalculationJobState.NOT_STARTED, " +
            "com.vmware.vidm.calculators.CalculationJobState.EXPIRED, " +
            "com.vmware.vidm.calculators.CalculationJobState.COMPLETED)" +
            " AND (lastProcessedTime IS NULL OR latestDataChangeTime > lastProcessedTime " +
            "OR lastExecution.outcome NOT IN (" +
            "com.vmware.vidm.calculators.CalculationJobExecutionOutcome.SUCCESS," +
            "com.vmware.vidm.calculators.CalculationJobExecutionOutcome.SUCCESS_WITH_ERRORS," +
            "com.vmware.vidm.calculators.CalculationJobExecutionOutcome.SUCCESS_NO_OP)) " +
            "AND (isSuspended = false OR suspension.expiration < :now) " +
            "ORDER BY lastExecution.startedAt ASC NULLS FIRST")
    List<CalculationJobDb> getHighPriorityQualifiedJobs(
            @Param("type") String type,
            @Param("now") LocalDateTime now,
            Pageable pageable
    );

    /**
     * Selects retry candidates: idle jobs whose last run ended with SUCCESS_WITH_ERRORS before the
     * cutoff and that have no data change newer than their last processing. A null on either side
     * of that comparison excludes the row, and the earliest finish comes first.
     */
    @Query("FROM CalculationJob " +
            "WHERE type = :type " +
            "  AND state IN (" +
            "com.vmware.vidm.calculators.CalculationJobState.NOT_STARTED, " +
            "com.vmware.vidm.calculators.CalculationJobState.EXPIRED, " +
            "com.vmware.vidm.calculators.CalculationJobState.COMPLETED)" +
            " AND lastExecution.outcome = com.vmware.vidm.calculators.CalculationJobExecutionOutcome.SUCCESS_WITH_ERRORS" +
            " AND lastExecution.endedAt < :lastExecutionEndedBefore" +
            " AND latestDataChangeTime <= lastProcessedTime" +
            " AND (isSuspended = false OR suspension.expiration < :now) " +
            " ORDER BY lastExecution.endedAt ASC")
    List<CalculationJobDb> getSuccessWithErrorsForRetry(
            @Param("type") String type,
            @Param("lastExecutionEndedBefore") LocalDateTime lastExecutionEndedBefore,
            @Param("now") LocalDateTime now,
            Pageable pageable
    );

    /**
     * Selects idle jobs last processed before the threshold, oldest first. A null
     * lastProcessedTime fails the comparison, so never-processed jobs are left to
     * getHighPriorityQualifiedJobs, which matches them.
     */
    @Query("FROM CalculationJob " +
            "WHERE type = :type " +
            "  AND state IN (" +
            "com.vmware.vidm.calculators.CalculationJobState.NOT_STARTED, " +
            "com.vmware.vidm.calculators.CalculationJobState.EXPIRED, " +
            "com.vmware.vidm.calculators.CalculationJobState.COMPLETED)" +
            " AND lastProcessedTime < :threshold" +
            " AND (isSuspended = false OR suspension.expiration < :now) " +
            "ORDER BY lastProcessedTime ASC NULLS FIRST")
    List<CalculationJobDb> getLowPriorityQualifiedJobs(
            @Param("type") String type,
            @Param("now") LocalDateTime now,
            @Param("threshold") LocalDateTime threshold,
            Pageable pageable);

    /**
     * Selects EXECUTING jobs whose current execution started before startTimeBefore; the caller's
     * cutoff decides what counts as long running.
     */
    @Query("FROM CalculationJob " +
            "WHERE type = :type " +
            "  AND state IN (" +
            "com.vmware.vidm.calculators.CalculationJobState.EXECUTING)" +
            " AND execution.startedAt < :startTimeBefore")
    List<CalculationJobDb> findLongRunningJobsByType(
            @Param("type") String type,
            @Param("startTimeBefore") LocalDateTime startTimeBefore
    );

    /**
     * Selects non-executing, unsuspended jobs whose latest data change came more than
     * delayedByInMin minutes after their execution started. For example, with a 10:00 start and
     * 30, a change at 10:31 matches and one at 10:30 does not. Here even an expired suspension
     * excludes the job, and a null execution start makes the comparison fail.
     */
    @Query("FROM CalculationJob " +
            "WHERE type = :type " +
            "  AND state NOT IN (" +
            "com.vmware.vidm.calculators.CalculationJobState.EXECUTING)" +
            " AND isSuspended = false " +
            "AND latestDataChangeTime IS NOT NULL " +
            " AND latestDataChangeTime > TIMESTAMPADD(MINUTE, :delayedByInMin, execution.startedAt)")
    List<CalculationJobDb> findDelayedJobsByType(
            @Param("type") String type,
            @Param("delayedByInMin") long delayedByInMin
    );
}
