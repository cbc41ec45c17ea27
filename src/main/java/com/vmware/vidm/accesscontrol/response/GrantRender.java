package com.vmware.vidm.accesscontrol.response;

/**
 * Response rendering the OAuth2 grant page (oauth2-grant.ftl).
 */
public class GrantRender extends RenderResponse {
  private static final String GRANT_PAGE = "oauth2-grant.ftl";

  public GrantRender() {
    super(GRANT_PAGE);
  }

  /**
   * Returns null, so consumers must cope with a missing message key.
   */
  @Override
  public String getMessageKey() {
    return null;
  }

}
