/*
 * Renders oauth2-validation-error.ftl for OAuth2 validation errors, carrying the error and
 * description exactly as given, and reports oauthValidationError as its message key.
 */
package com.vmware.vidm.accesscontrol.response;

/**
 * Response for oauth2 validation errors handled by ACS
 */
public class OAuth2ValidationRenderResponse extends RenderResponse {

  private static final String MESSAGE_KEY = "oauthValidationError";

  private static final String OAUTH2_VALIDATION_RENDER_PATH = "oauth2-validation-error.ftl";

  private String errorDescription;

  private String error;

  /**
   * This class has no empty constructor and no setters, so both values are fixed when the object
   * is created.
   */
  public OAuth2ValidationRenderResponse(final String error, final String errorDescription) {
    super(OAUTH2_VALIDATION_RENDER_PATH);
    this.error = error;
    this.errorDescription = errorDescription;
  }

  @Override
  public String getMessageKey() {
    return MESSAGE_KEY;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public String getError() {
    return error;
  }
}
