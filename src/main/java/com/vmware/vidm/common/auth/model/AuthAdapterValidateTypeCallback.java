package com.vmware.vidm.common.auth.model;

import javax.annotation.Nonnull;

/**
 * Validate the data type
 */
public interface AuthAdapterValidateTypeCallback {
  /**
   * Validate the data
   * @param value Data to validate.
   * @return True if this is a valid data type.
   */
  boolean isValidType(@Nonnull final String value);
}
