/*
 * Carries the body of a claim request: the one-time token and the resource path it is claimed for.
 */
package com.vmware.vidm.common.vertx.ota.media;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored on deserialization, and the no-argument constructor with
 * setters lets instances be built field by field; MEDIA_TYPE_NAME is sent as the content type of
 * the claim call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OTATokenRequestMediaType {
  public static final String MEDIA_TYPE_NAME =
      "application/vnd.vmware.horizon.manager.ota.token.request+json";

  private String ota;
  private String otaAffiliatedResource;

  public OTATokenRequestMediaType() {

  }

  public OTATokenRequestMediaType(String ota, String otaAffiliatedResource) {
    this.ota = ota;
    this.otaAffiliatedResource = otaAffiliatedResource;
  }

  public String getOta() {
    return ota;
  }

  public void setOta(String ota) {
    this.ota = ota;
  }

  public String getOtaAffiliatedResource() {
    return otaAffiliatedResource;
  }

  public void setOtaAffiliatedResource(String otaAffiliatedResource) {
    this.otaAffiliatedResource = otaAffiliatedResource;
  }

}
