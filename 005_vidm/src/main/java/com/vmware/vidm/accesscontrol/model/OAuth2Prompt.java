package com.vmware.vidm.accesscontrol.model;

/**
 * Values of the OpenID Connect "prompt" parameter of an authorize request.
 */
public enum OAuth2Prompt {
  NONE("none"),
  LOGIN("login"),
  CONSENT("consent"),
  SELECT_ACCOUNT("select_account");

  private final String prompt;

  OAuth2Prompt(final String prompt) {
    this.prompt = prompt;
  }

  /**
   * The parameter value as sent in the request, e.g. "none".
   */
  @Override
  public String toString() {
    return prompt;
  }
}
