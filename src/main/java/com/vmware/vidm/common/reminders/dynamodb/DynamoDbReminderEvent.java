/*
 * Maps one reminder event onto a row of the DynamoDB table through mapper annotations. The use
 * case is the hash key "usc" and "tenantId#reminderId" is the range key "rId". Due date and last
 * failure are the range keys of two local secondary indexes. Timestamps go through a timestamp
 * converter and data through an object-to-string converter. The with-methods set one field and
 * return this, so builders can chain them.
 */
package com.vmware.vidm.common.reminders.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIndexRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConverted;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDbObjectToStringConverter;
import com.vmware.vidm.common.persistence.datastore.dynamodb.DynamoDbTimestampToLocalDateTimeConverter;
import com.vmware.vidm.common.reminders.ReminderEvent;
import com.vmware.vidm.common.reminders.ReminderEventError;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Reminder Event model object implementation which uses Amazon DyanmoDb.
 *
 */
@DynamoDBTable(tableName = "_ReminderEvents")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamoDbReminderEvent extends VersionedItem<ReminderEvent> implements ReminderEvent {

  private String useCase;
  private String tenantId;
  private String reminderId;
  /**
   * Not derived from tenantId and reminderId here, so whoever builds the event must set it to
   * match them.
   */
  private String tenantIdAndReminderId;
  private LocalDateTime dueDate;
  private LocalDateTime lastReminderSent;
  private LocalDateTime lastFailure;
  private LocalDateTime recordTtl;
  private Object data;
  private DynamoDbReminderEventError error;

  @DynamoDBHashKey(attributeName = "usc")
  public String getUseCase() {
    return useCase;
  }

  public void setUseCase(String useCase) {
    this.useCase = useCase;
  }

  @DynamoDBAttribute(attributeName = "tId")
  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  @DynamoDBAttribute(attributeName = "erId")
  public String getReminderId() {
    return reminderId;
  }

  public void setReminderId(String reminderId) {
    this.reminderId = reminderId;
  }

  /**
   * The mapper needs both the hash key and this range key to load or save a row.
   */
  @NotNull
  @DynamoDBRangeKey(attributeName = "rId")
  public String getTenantIdAndReminderId() {
    return tenantIdAndReminderId;
  }

  public void setTenantIdAndReminderId(String tenantIdAndReminderId) {
    this.tenantIdAndReminderId = tenantIdAndReminderId;
  }

  /**
   * The data service's due-date query compares this attribute with epoch-second numbers on the
   * UseCaseAndDueDate index.
   */
  @DynamoDBIndexRangeKey(localSecondaryIndexName = "UseCaseAndDueDate", attributeName = "dd")
  @DynamoDBTypeConverted(converter = DynamoDbTimestampToLocalDateTimeConverter.class)
  public LocalDateTime getDueDate() {
    return dueDate;
  }

  public void setDueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
  }

  @DynamoDBAttribute(attributeName = "lrs")
  @DynamoDBTypeConverted(converter = DynamoDbTimestampToLocalDateTimeConverter.class)
  public LocalDateTime getLastReminderSent() {
    return lastReminderSent;
  }

  public void setLastReminderSent(LocalDateTime lastReminderSent) {
    this.lastReminderSent = lastReminderSent;
  }

  /**
   * Events with no last failure have no "lf" attribute, so they are absent from the
   * UseCaseAndLastFailure index that the failed-events query reads.
   */
  @DynamoDBIndexRangeKey(localSecondaryIndexName = "UseCaseAndLastFailure", attributeName = "lf")
  @DynamoDBTypeConverted(converter = DynamoDbTimestampToLocalDateTimeConverter.class)
  public LocalDateTime getLastFailure() {
    return lastFailure;
  }

  public void setLastFailure(LocalDateTime lastFailure) {
    this.lastFailure = lastFailure;
  }

  /**
   * Set by the data service to the due date plus the use case's configured record TTL.
   */
  @DynamoDBAttribute(attributeName = "ttl")
  @DynamoDBTypeConverted(converter = DynamoDbTimestampToLocalDateTimeConverter.class)
  public LocalDateTime getRecordTtl() {
    return recordTtl;
  }

  public void setRecordTtl(LocalDateTime recordTtl) {
    this.recordTtl = recordTtl;
  }

  /**
   * Held as a plain Object, and the converter turns it into a single string attribute.
   */
  @DynamoDBAttribute(attributeName = "data")
  @DynamoDBTypeConverted(converter = DynamoDbObjectToStringConverter.class)
  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }

  /**
   * The stored form of the last error. Because getLastError and setLastError are ignored by the
   * mapper, this is the only mapping for "err".
   */
  @Nullable
  @DynamoDBAttribute(attributeName = "err")
  public DynamoDbReminderEventError getDynamoDbReminderEventError() {
    return error;
  }

  @Nullable
  @DynamoDBAttribute(attributeName = "err")
  public void setDynamoDbReminderEventError(DynamoDbReminderEventError error) {
    this.error = error;
  }

  /**
   * An Optional view of the stored error, with no stored attribute of its own.
   */
  @DynamoDBIgnore
  public Optional<ReminderEventError> getLastError() {
    return Optional.ofNullable(getDynamoDbReminderEventError());
  }

  @DynamoDBIgnore
  public void setLastError(ReminderEventError error) {
    // A null error clears the stored error. Any other ReminderEventError implementation is
    // rejected, because only the DynamoDB type maps to "err".
    if (error == null) {
      setDynamoDbReminderEventError(null);
    } else if (error instanceof DynamoDbReminderEventError) {
      setDynamoDbReminderEventError((DynamoDbReminderEventError) error);
    } else {
      throw new IllegalArgumentException("Unexpected instance of ReminderEventError provided.");
    }
  }

  @Override
  public DynamoDbReminderEvent withLastError(ReminderEventError error) {
    setLastError(error);
    return this;
  }

  @Override
  public DynamoDbReminderEvent withUseCase(String useCase) {
    setUseCase(useCase);
    return this;
  }

  @Override
  public DynamoDbReminderEvent withTenantId(String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  @Override
  public DynamoDbReminderEvent withReminderId(String reminderId) {
    setReminderId(reminderId);
    return this;
  }

  /**
   * This method is not in ReminderEvent, so callers need the concrete type to use it.
   */
  public DynamoDbReminderEvent withTenantIdAndReminderId(String tenantIdAndReminderId) {
    setTenantIdAndReminderId(tenantIdAndReminderId);
    return this;
  }

  @Override
  public DynamoDbReminderEvent withDueDate(LocalDateTime dueDate) {
    setDueDate(dueDate);
    return this;
  }

  @Override
  public DynamoDbReminderEvent withData(Object data) {
    setData(data);
    return this;
  }

  @Override
  public DynamoDbReminderEvent withLastFailure(LocalDateTime lastFailure) {
    setLastFailure(lastFailure);
    return this;
  }

  @Override
  public DynamoDbReminderEvent withLastReminderSent(LocalDateTime lastReminderSent) {
    setLastReminderSent(lastReminderSent);
    return this;
  }

  @Override
  public DynamoDbReminderEvent withRecordTtl(LocalDateTime recordTtl) {
    setRecordTtl(recordTtl);
    return this;
  }
}
