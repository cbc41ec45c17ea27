package com.vmware.vidm.common.reminders.dynamodb;

/**
 * Constants used by reminders dynamo database implementation.
 */
public class RemindersDynamoDbConstants {
    /**
     * This class holds only constants and cannot be created. Attribute names are written into
     * every stored item, which is why they are short. Renaming one orphans data already stored
     * under the old name: those values then read back as null. The table suffixes are not full
     * table names. The mapper's table name override puts reminders.service.prefix in front of
     * them. For example, a prefix of "svc" gives "svc_Reminders_Job" and "svc_ReminderEvents". The
     * index names and key attributes must match what is defined on the table itself, since queries
     * name them directly. The error attribute names apply inside the nested error document, not at
     * the top level of the item.
     */
    private RemindersDynamoDbConstants() {
    }

    /**
     * The constant for reminders executor bean name.
     */
    public static final String DATASTORE_EXECUTOR_NAME = "remindersDbExecutor";

    /**
     * The bean name of the DynamoDBOperations instance needed for dynamo DB
     */
    public static final String DYNAMO_DB_OPERATIONS_NAME = "ReminderDynamoDBOperations";

    /**
     * The bean name of the DynamoDBMapper instance
     */
    public static final String DYNAMO_DB_MAPPER_BEAN_NAME = "ReminderDynamoDBMapper";

    /**
     * Suffix for the reminders table. Prefix with service name
     */
    public static final String REMINDERS_TABLE_SUFFIX = "_ReminderEvents";

    /**
     * Suffix for the reminders job table. Prefix with service name
     */
    public static final String REMINDERS_JOB_TABLE_SUFFIX = "_Reminders_Job";

    /**
     * The name of the attribute on the record that holds the use case for an event
     */
    public static final String ATTRIBUTE_USE_CASE = "usc";

    /**
     * The name of the attribute on the record that holds the tenant for an event
     */
    public static final String ATTRIBUTE_TENANT_ID = "tId";

    /**
     * ATTRIBUTE_REMINDER_ID refers to the partitionKey, unique id for every factory usecase reminder
     */
    public static final String ATTRIBUTE_REMINDER_ID = "rId";

    /**
     * The name of the attribute on the record that holds the last success reminder run start time
     */
    public static final String ATTRIBUTE_REMINDER_JOB_LAST_RUN_START_TIME = "lrst";

    /**
     * ATTRIBUTE_EXTERNAL_REMINDER_ID refers to the attribute key, unique id for every external application reminder
     */
    public static final String ATTRIBUTE_EXTERNAL_REMINDER_ID = "erId";

    /**
     * The name of the attribute on the record that holds the due date for an event
     */
    public static final String ATTRIBUTE_DUE_DATE = "dd";

    /**
     * The name of the attribute on the record that holds the timestamp for the last time a reminder for this event was
     * sent
     */
    public static final String ATTRIBUTE_LAST_REMINDER_SENT = "lrs";

    /**
     * The name of the attribute on the record that holds a flag indicating a last failure to send
     */
    public static final String ATTRIBUTE_LAST_FAILURE = "lf";

    /**
     * The name of the attribute on the record that holds the record ttl
     */
    public static final String ATTRIBUTE_RECORD_TTL = "ttl";

    /**
     * The name of the attribute on the record that holds the data for an event
     */
    public static final String ATTRIBUTE_DATA = "data";

    /**
     * The name of the attribute on the record that holds the last error received
     */
    public static final String ATTRIBUTE_LAST_ERROR = "err";

    /**
     * The name of the attribute on the record that holds the created date for the event
     */
    public static final String ATTRIBUTE_CREATED_DATE = "cd";

    /**
     * The name of the attribute on the record that holds the modified date of the record
     */
    public static final String ATTRIBUTE_MODIFIED_DATE = "md";

    /**
     * The name of the attribute on the record that holds the event version
     */
    public static final String ATTRIBUTE_VERSION = "ver";

    /**
     * The name of the attribute on the map that holds error information for the error request
     */
    public static final String ATTRIBUTE_ERR_MESSAGE = "err_msg";

    /**
     * The name of the attribute on the map that holds error key information for the error request
     */
    public static final String ATTRIBUTE_ERR_KEY = "err_key";

    /**
     * The name of the attribute on the map that holds error http status information for the error request
     */
    public static final String ATTRIBUTE_ERR_STATUS_CODE = "err_sts";

    /**
     * The name of the secondary index to query dynamo db table on usecase and due date
     */
    public static final String USE_CASE_AND_DUE_DATE_LOCAL_SECONDARY_INDEX = "UseCaseAndDueDate";

    /**
     * The name of the secondary index to query dynamodb table on usecase and last failure
     */
    public static final String USE_CASE_AND_LAST_FAILURE_LOCAL_SECONDARY_INDEX = "UseCaseAndLastFailure";
}
