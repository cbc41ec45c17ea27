package com.vmware.vidm.common.reminders.dynamodb;

import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.ATTRIBUTE_REMINDER_JOB_LAST_RUN_START_TIME;
import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.ATTRIBUTE_USE_CASE;
import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.REMINDERS_JOB_TABLE_SUFFIX;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverted;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDbTimestampToLocalDateTimeConverter;
import com.vmware.vidm.common.reminders.ReminderJob;

import java.time.LocalDateTime;

/**
 * The POJO for modeling reminder job information for use cases <br>
 * Stores information about the last successful run start time for a particular use case
 * <p>
 * Every use case will have its own entry in this table with the use case and last run start time of the reminder job.
 */
@DynamoDBTable(tableName = REMINDERS_JOB_TABLE_SUFFIX)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamoDbReminderJob extends VersionedItem<ReminderJob> implements ReminderJob {

    /**
     * Both fields stay null until they are set. An unset lastRunStartTime means no successful run
     * has been recorded.
     */
    private String useCase;
    private LocalDateTime lastRunStartTime;

    /**
     * Creates empty reminder job for usecase with null values
     */
    public DynamoDbReminderJob() {}

    /**
     * The use case is the hash key, so the table holds at most one job row per use case. Saving a
     * job with an existing use case writes to that same row.
     */
    @Override
    @DynamoDBHashKey(attributeName = ATTRIBUTE_USE_CASE)
    public String getUseCase() {
        return this.useCase;
    }

    /**
     * Sets the usecase for this reminder job
     *
     * @param useCase
     *            name of the use case
     */
    public void setUseCase(String useCase) {
        this.useCase = useCase;
    }

    /**
     * The attribute name comes from this annotation, not from the field or getter name. The value
     * goes through the same timestamp converter as the created and modified dates.
     */
    @DynamoDBAttribute(attributeName = ATTRIBUTE_REMINDER_JOB_LAST_RUN_START_TIME)
    @DynamoDBTypeConverted(converter = DynamoDbTimestampToLocalDateTimeConverter.class)
    public LocalDateTime getLastSuccessfulRunStartTime() {
        return this.lastRunStartTime;
    }

    /**
     * Sets the last successful run start time for the use case of this reminder job
     *
     * @param lastRunStartTime
     *            local date time of the last successful run start time
     */
    public void setLastSuccessfulRunStartTime(LocalDateTime lastRunStartTime) {
        this.lastRunStartTime = lastRunStartTime;
    }

    /**
     * These fluent methods change this instance and return it, not a copy. Every holder of the
     * reference sees the new value.
     */
    @Override
    public DynamoDbReminderJob withUseCase(String useCase) {
        setUseCase(useCase);
        return this;
    }

    @Override
    public DynamoDbReminderJob withLastSuccessfulRunStartTime(LocalDateTime lastRunStartTime) {
        setLastSuccessfulRunStartTime(lastRunStartTime);
        return this;
    }

}
