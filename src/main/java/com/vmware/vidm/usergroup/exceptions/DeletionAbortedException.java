package com.vmware.vidm.usergroup.exceptions;

/**
 * Should be thrown when tenant is marked for deletion. Used to fail-fast the calculation
 */
public class DeletionAbortedException extends AbortedCalculationException {
}
