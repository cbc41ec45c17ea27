/*
 * Unlike the formattable exceptions, passes the error key straight through as the plain
 * RuntimeException message.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration;

public class MigrationCalculationException extends RuntimeException {

  public MigrationCalculationException(String errorKey) {
    super(errorKey);
  }
}
