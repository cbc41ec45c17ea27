/*
 * Signals that default attribute mappings could not be created for a broker directory. It carries
 * the directory name and the cause's message under one fixed message key.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DefaultAttributeMappingsCreationException extends FormattableRuntimeException {

  public static final String DEFAULT_ATTRIBUTE_MAPPINGS_CREATION_FAILED ="default.attribute.mapping.creation.failed";
  public static final String PARAM_BROKER_DIR_NAME = "name";
  public static final String PARAM_EX_MESSAGE = "exceptionMessage";

  /**
   * The constructor is private, so the factory below is the only way to create one, and both
   * parameters are always attached.
   */
  private DefaultAttributeMappingsCreationException(final String key) {
    super(key);
  }

  public static DefaultAttributeMappingsCreationException withBrokerDirectoryName(
      final String directoryName, final String exceptionMessage) {
    // Both parameters are added even when null; how a null is shown is left to the formattable
    // base class.
    return (DefaultAttributeMappingsCreationException) new DefaultAttributeMappingsCreationException(DEFAULT_ATTRIBUTE_MAPPINGS_CREATION_FAILED)
        .addParameter(PARAM_BROKER_DIR_NAME, directoryName)
        .addParameter(PARAM_EX_MESSAGE, exceptionMessage);
  }
}
