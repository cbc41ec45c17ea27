/*
 * Failure view that renders failure.ftl with an error code and description, and reports acsError
 * as its message key for translation.
 */
package com.vmware.vidm.accesscontrol.response;

/**
 * Basic response to render generic oauth failures and allow translations using message key
 */
public class FailureResponse extends RenderResponse {

  private static final String MESSAGE_KEY = "acsError";

  private static final String FAILURE_RENDER_PATH = "failure.ftl";

  private String error;

  private String errorDescription;

  /**
   * Leaves error and errorDescription null. The class has no setters, so they stay null.
   */
  public FailureResponse() {
    super(FAILURE_RENDER_PATH);
  }

  public FailureResponse(String error, String errorDescription) {
    super(FAILURE_RENDER_PATH);
    this.error = error;
    this.errorDescription = errorDescription;
  }

  @Override
  public String getMessageKey() {
    return MESSAGE_KEY;
  }

  public String getError() {
    return error;
  }

  public String getErrorDescription() {
    return errorDescription;
  }
}
