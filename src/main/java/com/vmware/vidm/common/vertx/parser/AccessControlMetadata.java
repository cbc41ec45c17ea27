/*
 * Holds two access-control settings attached to a HandlerMetadata: whether the request body is
 * needed to evaluate rules, and the id of a resource info provider.
 */
package com.vmware.vidm.common.vertx.parser;

public class AccessControlMetadata {

  private boolean bodyRequiredForRules = false;
  private String resourceInfoProviderId;

  /**
   * The provider id is stored as given, null included, with no check.
   */
  public AccessControlMetadata(boolean bodyRequiredForRules, String resourceInfoProviderId) {
    setBodyRequiredForRules(bodyRequiredForRules);
    setResourceInfoProviderId(resourceInfoProviderId);
  }

  public boolean isBodyRequiredForRules() {
    return bodyRequiredForRules;
  }

  public void setBodyRequiredForRules(boolean bodyRequiredForRules) {
    this.bodyRequiredForRules = bodyRequiredForRules;
  }

  public String getResourceInfoProviderId() {
    return resourceInfoProviderId;
  }

  public void setResourceInfoProviderId(String resourceInfoProviderId) {
    this.resourceInfoProviderId = resourceInfoProviderId;
  }

}
