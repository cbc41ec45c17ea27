/*
 * Builds a runtime exception for a failed broker directory creation. It carries a fixed message
 * key plus two named parameters, the directory name and the underlying exception text.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class BrokerDirectoryCreationException extends FormattableRuntimeException {

  public static final String BROKER_DIR_CREATION_FAILED = "broker.dir.creation.failed";
  public static final String PARAM_BROKER_DIR_NAME = "name";
  public static final String PARAM_EX_MESSAGE = "exceptionMessage";

  private BrokerDirectoryCreationException(final String key) {
    super(key);
  }

  public static BrokerDirectoryCreationException withBrokerDirectoryName(
      final String directoryName, final String exceptionMessage) {
    // The cast narrows the result of the chained addParameter calls back to this type. Both values
    // end up on the same new instance.
    return (BrokerDirectoryCreationException) new BrokerDirectoryCreationException(BROKER_DIR_CREATION_FAILED)
        .addParameter(PARAM_BROKER_DIR_NAME, directoryName)
        .addParameter(PARAM_EX_MESSAGE, exceptionMessage);
  }
}
