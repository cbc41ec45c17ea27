/*
 * JPA entity for one calculation job row: its type and embedded key, its state with an expiry
 * time, an optional suspension, the current and last execution, a failure count, timestamps and an
 * optimistic-lock version. Every with method calls the matching setter and returns this, so values
 * can be set in a chain. Before each insert or update a hook caps the suspension cause at 200
 * characters and records in isSuspended whether a suspension is set. After each load a second hook
 * turns embedded objects back into null when their marker column is empty, so callers can test for
 * null instead of meeting objects whose fields are all empty.
 */
package com.vmware.vidm.calculators.runtime.rds.entities;

import com.vmware.vidm.calculators.CalculationJobExecution;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobLastExecution;
import com.vmware.vidm.calculators.CalculationJobState;
import com.vmware.vidm.calculators.CalculationJobSuspension;
import com.vmware.vidm.calculators.runtime.rds.coverters.JpaLocalDateTimeConverter;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PostLoad;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.LocalDateTime;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

@Entity(name = "CalculationJob")
@Table(name = "CALC_LIB_CalculationJob")
@SequenceGenerator(name = "idgen", sequenceName = "\"CALC_LIB_CalculationJob_seq\"", allocationSize = 51, initialValue = 51)
public class CalculationJobDb {

    /**
     * Null until the entity is first persisted, when it is drawn from the idgen sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    private Integer                                                       internalId;
    private String                                                        type;
    @Embedded
    private CalculationJobKey                                             key;
    /**
     * Column overrides give the suspension's fields a suspension_ prefix so they cannot clash with
     * other embedded columns in the same table.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "cause", column = @Column(name = "suspension_cause")),
            @AttributeOverride(name = "expiration", column = @Column(name = "suspension_expiration"))
    })
    private CalculationJobSuspension                                      suspension;
    /**
     * Saved by constant name, and a newly built job starts as NOT_STARTED.
     */
    @Enumerated(EnumType.STRING)
    private CalculationJobState                                           state            = CalculationJobState.NOT_STARTED;
    private LocalDateTime                                                 stateExpirationTime;
    /**
     * Written only on insert, so a later setLatestDataChangeTime on a loaded entity is not carried
     * into update statements.
     */
    @Column(updatable = false)
    private LocalDateTime                                                 latestDataChangeTime;
    /**
     * Has no setter; the pre-persist hook derives it, and the post-load hook uses it to tell a
     * real suspension from one built from empty columns.
     */
    @Column(name = "suspension_isSuspended")
    private boolean                                                       isSuspended      = false;
    /**
     * Each execution field gets an execution_ column prefix; a null execution_id marks the row as
     * having no current execution.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "id", column = @Column(name = "execution_id")),
            @AttributeOverride(name = "createdAt", column = @Column(name = "execution_createdAt")),
            @AttributeOverride(name = "executedAt", column = @Column(name = "execution_executedAt")),
            @AttributeOverride(name = "startedAt", column = @Column(name = "execution_startedAt")),
            @AttributeOverride(name = "endedAt", column = @Column(name = "execution_endedAt")),
            @AttributeOverride(name = "outcome", column = @Column(name = "execution_outcome")),
            @AttributeOverride(name = "status", column = @Column(name = "execution_status"))
    })
    private CalculationJobExecution                                       execution;
    private LocalDateTime                                                 lastProcessedTime;
    /**
     * A primitive, so a new job starts at 0 rather than null.
     */
    private int                                                           failureCount;
    @Embedded
    @AttributeOverrides({
            // The last_execution_ prefix keeps these columns apart from the current execution's,
            // and a null last_execution_id marks no last execution.
            @AttributeOverride(name = "id", column = @Column(name = "last_execution_id")),
            @AttributeOverride(name = "startedAt", column = @Column(name = "last_execution_startedAt")),
            @AttributeOverride(name = "endedAt", column = @Column(name = "last_execution_endedAt")),
            @AttributeOverride(name = "outcome", column = @Column(name = "last_execution_outcome")),
            @AttributeOverride(name = "executionState", column = @Column(name = "last_execution_state"))})
    private CalculationJobLastExecution                                   lastExecution;
    /**
     * The provider raises this on every update and rejects an update whose version no longer
     * matches the stored row.
     */
    @Version
    private long                                                          version;
    private LocalDateTime                                                 createdDate;

    public Integer getInternalId() {
        return internalId;
    }

    public void setInternalId(Integer internalId) {
        this.internalId = internalId;
    }

    public CalculationJobDb withInternalId(Integer internalId) {
        return fluentlySet(internalId, this::setInternalId);
    }

    public CalculationJobKey getKey() {
        return key;
    }

    public void setKey(CalculationJobKey key) {
        this.key = key;
    }

    public CalculationJobDb withKey(CalculationJobKey key) {
        return fluentlySet(key, this::setKey);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public CalculationJobDb withType(String type) {
        return fluentlySet(type, this::setType);
    }

    public CalculationJobSuspension getSuspension() {
        return suspension;
    }

    public void setSuspension(CalculationJobSuspension suspension) {
        this.suspension = suspension;
    }

    public CalculationJobDb withSuspension(CalculationJobSuspension suspension) {
        return fluentlySet(suspension, this::setSuspension);
    }

    public CalculationJobState getState() {
        return state;
    }

    /**
     * Reflects the last persist, update or load rather than the current suspension field, so after
     * setSuspension on a new entity this still returns false until the entity is flushed.
     */
    public boolean isSuspended() {
        return isSuspended;
    }

    public void setState(CalculationJobState state) {
        this.state = state;
    }

    public CalculationJobDb withState(CalculationJobState state) {
        return fluentlySet(state, this::setState);
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getStateExpirationTime() {
        return stateExpirationTime;
    }

    public void setStateExpirationTime(LocalDateTime stateExpirationTime) {
        this.stateExpirationTime = stateExpirationTime;
    }

    public CalculationJobDb withStateExpirationTime(LocalDateTime stateExpirationTime) {
        return fluentlySet(stateExpirationTime, this::setStateExpirationTime);
    }

    public void setLatestDataChangeTime(final LocalDateTime latestDataChangeTime) {
        this.latestDataChangeTime = latestDataChangeTime;
    }

    public CalculationJobDb withLatestDataChangeTime(final LocalDateTime latestDataChangeTime) {
        return fluentlySet(latestDataChangeTime, this::setLatestDataChangeTime);
    }

    public CalculationJobExecution getExecution() {
        return execution;
    }

    public void setExecution(CalculationJobExecution execution) {
        this.execution = execution;
    }

    public CalculationJobDb withExecution(CalculationJobExecution execution) {
        return fluentlySet(execution, this::setExecution);
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getLastProcessedTime() {
        return lastProcessedTime;
    }

    public void setLastProcessedTime(LocalDateTime lastProcessedTime) {
        this.lastProcessedTime = lastProcessedTime;
    }

    public CalculationJobDb withLastProcessedTime(final LocalDateTime lastProcessedTime) {
        return fluentlySet(lastProcessedTime, this::setLastProcessedTime);
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public CalculationJobDb withFailureCount(int failureCount) {
        return fluentlySet(failureCount, this::setFailureCount);
    }

    public CalculationJobLastExecution getLastExecution() {
        return lastExecution;
    }

    public void setLastExecution(final CalculationJobLastExecution lastExecution) {
        this.lastExecution = lastExecution;
    }

    public CalculationJobDb withLastExecution(final CalculationJobLastExecution lastExecution) {
        return fluentlySet(lastExecution, this::setLastExecution);
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(final long version) {
        this.version = version;
    }

    public CalculationJobDb withVersion(final long version) {
        return fluentlySet(version, this::setVersion);
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getLatestDataChangeTime() {
        return latestDataChangeTime;
    }

    /**
     * Shared by all with methods: hands the value to the setter, so any rule a setter keeps also
     * applies to the chained form, then returns this; primitive arguments pass through boxing and
     * back.
     */
    private <T> CalculationJobDb fluentlySet(T value, Consumer<T> setter) {
        setter.accept(value);
        return this;
    }

    /**
     * One method serves both hooks, so the cap and the flag hold for inserts as well as updates.
     */
    @PrePersist
    @PreUpdate
    public void truncateSuspensionCauseInNeeded() {
        if (suspension != null) {
            // StringUtils.length counts a null cause as 0, so null causes are left alone; a
            // 250-character cause is replaced by a new suspension holding its first 200 characters
            // with the same expiration.
            if (StringUtils.length(suspension.getCause()) > 200) {
                suspension = new CalculationJobSuspension(
                        StringUtils.truncate(suspension.getCause(), 200),
                        suspension.getExpiration());
            }
        }

        // Set whether or not truncation happened, so an entity whose suspension was cleared is
        // stored with the flag false and comes back without a suspension.
        isSuspended = suspension != null;
    }

    /**
     * Runs after each load, when the provider may have built embedded objects from all-empty
     * columns.
     */
    @PostLoad
    public void clearEmptyEmbeddedAttributes() {
        // An execution without an id counts as absent.
        if (execution != null && execution.getId() == null) {
            execution = null;
        }

        // A suspension is kept only when the stored flag says one was set.
        if (suspension != null && !isSuspended) {
            suspension = null;
        }

        // Same rule as for the current execution: no id means no last execution.
        if (lastExecution != null && lastExecution.getId() == null) {
            lastExecution = null;
        }
    }

    @Override
    public String toString() {
        // Shows only type and key, for example CalculationJob[Type: t,Key: k], and leaves out
        // state and execution details.
        return String.format("CalculationJob[Type: %s,Key: %s]", type, key);
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    public CalculationJobDb withCreatedDate(LocalDateTime createdDate) {
        return fluentlySet(createdDate, this::setCreatedDate);
    }
}
