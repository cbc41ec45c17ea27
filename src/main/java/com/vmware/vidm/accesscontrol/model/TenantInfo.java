package com.vmware.vidm.accesscontrol.model;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

/**
 * A tenant as set up by tenant management: its id, the admin OAuth2 client created for it (id and
 * plain secret, returned once) and its domains.
 */
public class TenantInfo {

  private String tenantId;
  private String clientId;
  private String clientSecret;
  private List<String> domains;

  @NotBlank(message = "tenant.id.invalid")
  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public TenantInfo withTenantId(String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public TenantInfo withClientId(String clientId) {
    setClientId(clientId);
    return this;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public TenantInfo withClientSecret(String clientSecret) {
    setClientSecret(clientSecret);
    return this;
  }

  public List<String> getDomains() {
    return domains;
  }

  public void setDomains(List<String> domains) {
    this.domains = domains;
  }

  public TenantInfo withDomains(List<String> domains) {
    setDomains(domains);
    return this;
  }

  /**
   * Leaves the client secret out.
   */
  @Override
  public String toString() {
    return "TenantInfo{tenantId='" + tenantId + "', clientId='" + clientId + "', domains=" + domains + "}";
  }
}
