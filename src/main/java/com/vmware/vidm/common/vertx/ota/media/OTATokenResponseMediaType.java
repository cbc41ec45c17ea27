/*
 * Holds the reply of a claim request; its suite token is the only value the claim call reads from
 * it.
 */
package com.vmware.vidm.common.vertx.ota.media;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra properties in the reply are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OTATokenResponseMediaType {
  public static final String MEDIA_TYPE_NAME =
      "application/vnd.vmware.horizon.manager.ota.token.response+json";

  private String suiteToken;

  private OTATokenResponseMediaType() {

  }

  public OTATokenResponseMediaType(String suiteToken) {
    this.suiteToken = suiteToken;
  }

  public String getSuiteToken() {
    return suiteToken;
  }

  public void setSuiteToken(String suiteToken) {
    this.suiteToken = suiteToken;
  }
}
