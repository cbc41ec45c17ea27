package com.vmware.vidm.accesscontrol.model;

/**
 * The values of the OpenID Connect "prompt" parameter of an authorize request that this server
 * acts on: "none" (fail rather than ask the user) and "login" (force a new login).
 */
public enum OAuth2Prompt {
  NONE("none"),
  LOGIN("login");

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
