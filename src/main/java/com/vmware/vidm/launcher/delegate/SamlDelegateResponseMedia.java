/*
 * Carries a SAML delegation response (the SAML response, relay state, launch POST URL and target)
 * as a mutable bean built on AbstractMediaType. Fields can be filled through plain setters or
 * through the with-methods, which assign the value and return the same instance for chaining. No
 * value is validated, so null is stored as given.
 */
package com.vmware.vidm.launcher.delegate;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Swagger annotation that names and describes this model in generated OpenAPI documentation.
 */
@Schema(
  name = "SamlDelegateResponseMedia",
  description = "Response media for SAML delegation"
)
public class SamlDelegateResponseMedia extends AbstractMediaType {
  /**
   * Vendor-specific JSON media type string that identifies this response payload.
   */
  public static final String MEDIA_TYPE_NAME = 
      "application/vnd.vmware.horizon.manager.launch.delegate.saml.response+json";
  private String samlResponse;
  private String relayState;
  private String launchPostUrl;
  private String target;
  
  /**
   * @return the samlResponse
   */
  public String getSamlResponse() {
    return samlResponse;
  }
  /**
   * @param samlResponse the samlResponse to set
   */
  public void setSamlResponse(String samlResponse) {
    this.samlResponse = samlResponse;
  }

  /**
   * @return the relayState
   */
  public String getRelayState() {
    return relayState;
  }
  /**
   * @param relayState the relayState to set
   */
  public void setRelayState(String relayState) {
    this.relayState = relayState;
  }

  /**
   * @return the launchPostUrl
   */
  public String getLaunchPostUrl() {
    return launchPostUrl;
  }
  /**
   * @param launchPostUrl the launchPostUrl to set
   */
  public void setLaunchPostUrl(String launchPostUrl) {
    this.launchPostUrl = launchPostUrl;
  }

  /**
   * @return the target
   */
  public String getTarget() {
    return target;
  }
  /**
   * @param target the target to set
   */
  public void setTarget(String target) {
    this.target = target;
  }
  
  /**
   * Assigns the field and returns this, so new
   * SamlDelegateResponseMedia().withSamlResponse(r).withTarget(t) yields one object holding both
   * values.
   */
  public SamlDelegateResponseMedia withSamlResponse(String samlResponse) {
    this.samlResponse = samlResponse;
    return this;
  }
  
  /**
   * Uses the same chaining pattern as withSamlResponse, for the relay state.
   */
  public SamlDelegateResponseMedia withRelayState(String relayState) {
    this.relayState = relayState;
    return this;
  }
  
  public SamlDelegateResponseMedia withLaunchPostUrl(String launchPostUrl) {
    this.launchPostUrl = launchPostUrl;
    return this;
  }
  
  public SamlDelegateResponseMedia withTarget(String target) {
    this.target = target;
    return this;
  }
}
