package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The context stored with an issued refresh or API token: the authentication context it was issued
 * for, and the salted hash of the token value that a later grant must match.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenContext {

  @JsonProperty("oAuth2AuthenticationContext")
  private OAuth2AuthenticationContext oAuth2AuthenticationContext;

  @JsonProperty("tokenHash")
  private String tokenHash;

  public OAuth2AuthenticationContext getoAuth2AuthenticationContext() {
    return oAuth2AuthenticationContext;
  }

  public void setoAuth2AuthenticationContext(OAuth2AuthenticationContext oAuth2AuthenticationContext) {
    this.oAuth2AuthenticationContext = oAuth2AuthenticationContext;
  }

  public TokenContext withOAuth2AuthenticationContext(OAuth2AuthenticationContext oAuth2AuthenticationContext) {
    setoAuth2AuthenticationContext(oAuth2AuthenticationContext);
    return this;
  }

  public String getTokenHash() {
    return tokenHash;
  }

  public void setTokenHash(String tokenHash) {
    this.tokenHash = tokenHash;
  }

  public TokenContext withTokenHash(String tokenHash) {
    setTokenHash(tokenHash);
    return this;
  }
}
