/*
 * Base class for reminder items saved through DynamoDBMapper, adding a version number and created
 * and modified timestamps to subclasses such as DynamoDbReminderJob. Because the class is a
 * DynamoDB document, its annotated getters are mapped as attributes of the subclass's item. The
 * version getter is the mapper's version attribute, used for optimistic locking on saves made
 * through the mapper. Both dates go through DynamoDbTimestampToLocalDateTimeConverter.
 */
package com.vmware.vidm.common.reminders.dynamodb;

import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.ATTRIBUTE_CREATED_DATE;
import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.ATTRIBUTE_MODIFIED_DATE;
import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.ATTRIBUTE_VERSION;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBDocument;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverted;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBVersionAttribute;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDbTimestampToLocalDateTimeConverter;
import com.vmware.vidm.common.reminders.Versioned;

import java.time.LocalDateTime;

/**
 * A versioned item that is persisted to the DynamoDB table
 */
@DynamoDBDocument
public abstract class VersionedItem<T extends Versioned<T>> implements Versioned<T> {

    /**
     * Boxed Long: the mapper treats a null version as a new item that must not exist yet, and
     * gives it version 1 on its first save.
     */
    private Long version;
    private LocalDateTime createdDate;
    private LocalDateTime modifiedDate;

    /**
     * The mapper reads and writes the version through this getter and setVersion, changing it on
     * each versioned save.
     */
    @DynamoDBVersionAttribute(attributeName = ATTRIBUTE_VERSION)
    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * DynamoDBMapper has no built-in mapping for LocalDateTime, so both dates need the timestamp
     * converter.
     */
    @DynamoDBAttribute(attributeName = ATTRIBUTE_CREATED_DATE)
    @DynamoDBTypeConverted(converter = DynamoDbTimestampToLocalDateTimeConverter.class)
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @DynamoDBAttribute(attributeName = ATTRIBUTE_MODIFIED_DATE)
    @DynamoDBTypeConverted(converter = DynamoDbTimestampToLocalDateTimeConverter.class)
    public LocalDateTime getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
