/*
 * Possible outcomes of a single test-login step, or of the overall test login.
 */
package com.vmware.vidm.accesscontrol.testlogin;

public enum TestLoginValidationStepStatus {
    SUCCESS,
    FAILURE,
    NONE
}
