/*
 * Three possible outcomes recorded on a validation step: SUCCESS, FAILURE, NONE.
 */
package com.vmware.vidm.accesscontrol.model.testlogin;

public enum TestLoginValidationStepStatus {
  SUCCESS,
  FAILURE,
  NONE;
}
