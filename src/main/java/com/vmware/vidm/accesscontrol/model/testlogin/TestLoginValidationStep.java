/*
 * Model of one recorded validation outcome tied to a test login token by its numeric id, holding a
 * step type, a status, a message and free-form debug details. The with-methods set one field each
 * and return the same object, so a step can be filled in within a single expression.
 */
package com.vmware.vidm.accesscontrol.model.testlogin;

import com.vmware.vidm.accesscontrol.model.Versioned;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

@NotNull
public interface TestLoginValidationStep extends Versioned {

  Integer getId();

  void setId(Integer id);

  /**
   * Holds the token's id as a plain Integer rather than a TestLoginToken reference.
   */
  Integer getTestLoginTokenId();

  void setTestLoginTokenId(Integer testLoginTokenId);

  TestLoginValidationStepStatus getStatus();

  void setStatus(TestLoginValidationStepStatus status);

  TestLoginValidationStepType getStep();

  void setStep(TestLoginValidationStepType step);

  String getMessage();

  void setMessage(String message);

  /**
   * Typed as Object so any detail structure can be attached; a reader must know what was stored in
   * order to use it.
   */
  Object getDebugDetails();

  void setDebugDetails(Object debugDetails);

  @Override
  LocalDateTime getCreatedDate();

  @Override
  void setCreatedDate(LocalDateTime createdDate);

  default TestLoginValidationStep withTestLoginTokenId(Integer testLoginTokenId) {
    setTestLoginTokenId(testLoginTokenId);
    return this;
  }

  default TestLoginValidationStep withStatus(TestLoginValidationStepStatus status) {
    setStatus(status);
    return this;
  }

  default TestLoginValidationStep withStep(TestLoginValidationStepType step) {
    setStep(step);
    return this;
  }

  default TestLoginValidationStep withMessage(String message) {
    setMessage(message);
    return this;
  }

  default TestLoginValidationStep withDebugDetails(Object debugDetails) {
    setDebugDetails(debugDetails);
    return this;
  }
}
