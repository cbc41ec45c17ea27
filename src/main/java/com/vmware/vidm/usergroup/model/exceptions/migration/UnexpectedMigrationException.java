/*
 * Reports unexpected migration conditions around calculators: none found, a bad calculator time,
 * or a publishing calculator job already present. Each case is a key with no parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.migration;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class UnexpectedMigrationException extends FormattableRuntimeException {

  private static final String FOUND_PROVISIONING_CALCULATOR_JOB = "migration.state.transition.found.provisioning.calculator.job";

  public UnexpectedMigrationException(final String messageKey) {
    super(messageKey);
  }

  /**
   * Two factories write their key strings inline while the third uses a constant, so searching for
   * the constant finds only one of the three keys.
   */
  public static UnexpectedMigrationException forMissingCalculator() {
    return new UnexpectedMigrationException("migration.state.transition.missing.calculator");
  }

  public static UnexpectedMigrationException forBadCalculatorTime() {
    return new UnexpectedMigrationException("migration.state.transition.bad.calculator.time");
  }

  public static UnexpectedMigrationException forFoundPublishingCalculator() {
    return new UnexpectedMigrationException(FOUND_PROVISIONING_CALCULATOR_JOB);
  }
}
