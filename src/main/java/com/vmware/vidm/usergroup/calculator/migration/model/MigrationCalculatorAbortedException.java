package com.vmware.vidm.usergroup.calculator.migration.model;

import com.vmware.vidm.usergroup.exceptions.AbortedCalculationException;

/**
 * Exception thrown when migration calculator is aborted.
 *
 * */
public class MigrationCalculatorAbortedException extends AbortedCalculationException
{
}
