package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The subject token of an OIDC token exchange request: a JSON document carrying the external access
 * and ID tokens and the end user's user agent and IP address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectToken {

  private String accessToken;
  private String idToken;
  private String userAgent;
  private String ipAddress;

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getIdToken() {
    return idToken;
  }

  public void setIdToken(String idToken) {
    this.idToken = idToken;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }
}
