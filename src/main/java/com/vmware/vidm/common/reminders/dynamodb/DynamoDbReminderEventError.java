/*
 * Holds one error for a reminder event (an optional HTTP status code, a key and a message) as a
 * DynamoDB document, so the mapper stores it as a map inside its parent item under the short err_*
 * attribute names rather than as a row of its own. When it is read from JSON, unknown properties
 * are skipped.
 */
package com.vmware.vidm.common.reminders.dynamodb;

import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.ATTRIBUTE_ERR_KEY;
import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.ATTRIBUTE_ERR_MESSAGE;
import static com.vmware.vidm.common.reminders.dynamodb.RemindersDynamoDbConstants.ATTRIBUTE_ERR_STATUS_CODE;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBDocument;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.reminders.ReminderEventError;

/**
 * The POJO for modeling DynamoDB attribute for errors.
 */
@DynamoDBDocument
@JsonIgnoreProperties(ignoreUnknown = true)
public class DynamoDbReminderEventError implements ReminderEventError {

    /**
     * Boxed Integer, so a missing status code stays null rather than becoming 0.
     */
    private Integer httpStatusCode;
    private String key;
    private String message;

    /**
     * The no-argument constructor and the setters let the DynamoDB mapper and Jackson build an
     * instance and fill it field by field.
     */
    public DynamoDbReminderEventError() {}

    /**
     * Stores all three values as given without checks, so null arguments stay null.
     */
    public DynamoDbReminderEventError(Integer httpStatusCode, String key, String message) {
        this.httpStatusCode = httpStatusCode;
        this.key = key;
        this.message = message;

    }

    /**
     * Attribute names sit on the getters only; the mapper pairs each unannotated setter with its
     * getter by property name.
     */
    @DynamoDBAttribute(attributeName = ATTRIBUTE_ERR_KEY)
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @DynamoDBAttribute(attributeName = ATTRIBUTE_ERR_STATUS_CODE)
    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    @DynamoDBAttribute(attributeName = ATTRIBUTE_ERR_MESSAGE)
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
