/*
 * Explains why retrying a directory configuration's migration was refused: either its migration
 * status is empty, or its provisioning change has already completed. Both factories attach the
 * configuration's UUID under "directoryConfigId", so the message for either key can name it.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class RetryMigratingStatusException extends FormattableRuntimeException {

  public static final String EMPTY_DIRECTORY_CONFIG_MIGRATION_STATUS = "empty.directory.config.migration.status";
  public static final String CAN_NOT_RETRY_WHEN_PROVISIONING_CHANGE_COMPLETED = "can.not.retry.when.provisioning.change.completed";
  public static final String DIRECTORY_CONFIG_ID_PARAM = "directoryConfigId";

  /**
   * The public constructor accepts any key. An instance built this way has no directory config id
   * parameter unless the caller adds one.
   */
  public RetryMigratingStatusException(String message) {
    super(message);
  }

  public static RetryMigratingStatusException withEmptyMigratingStatusForDirectoryConfigId(
      final UUID directoryConfigId) {
    return (RetryMigratingStatusException) new RetryMigratingStatusException(EMPTY_DIRECTORY_CONFIG_MIGRATION_STATUS)
        .addParameter(DIRECTORY_CONFIG_ID_PARAM, directoryConfigId);
  }

  public static RetryMigratingStatusException withProvisioningChangeCompletedForDirectoryConfigId(
      final UUID directoryConfigId) {
    return (RetryMigratingStatusException) new RetryMigratingStatusException(CAN_NOT_RETRY_WHEN_PROVISIONING_CHANGE_COMPLETED)
        .addParameter(DIRECTORY_CONFIG_ID_PARAM, directoryConfigId);
  }
}
