package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.ServiceLink;

import java.net.URI;

/**
 * Stored form of one service link (rel and href), kept in the JSON links column of its service
 * metadata (see JpaServiceLinkConverter).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceLinkDb implements ServiceLink {

  private String rel;
  private URI href;

  public ServiceLinkDb() {
  }

  @Override
  public String getRel() {
    return rel;
  }

  @Override
  public void setRel(String rel) {
    this.rel = rel;
  }

  @Override
  public URI getHref() {
    return href;
  }

  @Override
  public void setHref(URI href) {
    this.href = href;
  }

}
