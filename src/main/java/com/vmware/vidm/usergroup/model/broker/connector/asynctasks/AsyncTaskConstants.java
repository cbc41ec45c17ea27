/*
 * Holds shared constants for the DTR task types: string keys, a client batch size, a fixed
 * executing-user string and the set of task types the DTR group covers. The private constructor
 * keeps this a static-only holder.
 */
package com.vmware.vidm.usergroup.model.broker.connector.asynctasks;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class AsyncTaskConstants {

    private AsyncTaskConstants() { }

    /**
     * Built once at class load from a UUID and kept as its string form.
     */
    public static final String DTR_TASK_EXECUTING_USER = new UUID(0, 0).toString();
    public static final String DTR_TASK_KEY_DELETED_RESOURCES = "deletedResources";
    public static final String DTR_TASK_KEY_IDPS = "idp_ids";
    public static final String DTR_TASK_KEY_DIRECTORIES = "directories";
    public static final String DTR_TASK_KEY_CLIENTS = "client_ids";
    public static final String DTR_TASK_KEY_TOKEN_IDS = "token_ids";

    public static final int DTR_CLIENT_BATCH_SIZE = 10;

    /**
     * Membership set for DTR task types; DELETE_DIRECTORY and DELETE_TENANT are not in it, so
     * contains returns false for them.
     */
    public static final Set<AsyncTaskType> DTR_TASK_TYPES = EnumSet.of(
            AsyncTaskType.DELETE_TENANT_RESOURCES,
            AsyncTaskType.DELETE_API_CLIENTS,
            AsyncTaskType.DELETE_EMERGENCY_CLIENTS,
            AsyncTaskType.DELETE_API_TOKENS
    );
}
