/*
 * A JSON-mapped status record for one identity provider: its name, protocol type, health status,
 * directory domains and last successful login time, with Swagger schema metadata for the API docs.
 * Unknown JSON properties are ignored on read, and plain getters and setters let Jackson fill and
 * read every field.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.federation.IdPTypeTO;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Set;

@Schema(description = "Represents a status of identity providers")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrokerIdentityProviderStatus {
  @Schema(description = "The name of the identity provider",
      example = "example_idp_name")
  @JsonProperty("idp_name")
  private String idpName;
  @Schema(description = "The protocol type to be used for the external and internal identity provider",
      implementation = IdPTypeTO.class,
      example = "OIDC")
  private String idpType;
  /**
   * The allowable values appear only in the schema annotation; the setter accepts any String, so
   * nothing here rejects other values.
   */
  @Schema(description = "The status of identity provider",
      allowableValues = {"HEALTHY", "UNHEALTHY", "NOT_CONFIGURED"},
      example = "HEALTHY")
  private String idpStatus;

  @Schema(description = "Directory domain names",
      example = "[\"domain1\", \"domain2\"]")
  @JsonProperty("domains")
  private Set<String> domains;

  /**
   * LocalDateTime carries no zone or offset, so the value only means something against whatever
   * zone the producer used.
   */
  @Schema(description = "The last successful login time",
      example = "2024-09-04 07:55:06.249")
  @JsonProperty("last_successful_login")
  private LocalDateTime lastSuccessfulLogin;

  public String getIdpName() {
    return idpName;
  }

  public void setIdpName(String idpName) {
    this.idpName = idpName;
  }

  public String getIdpType() {
    return idpType;
  }

  public void setIdpType(String idpType) {
    this.idpType = idpType;
  }

  public String getIdpStatus() {
    return idpStatus;
  }

  public void setIdpStatus(String idpStatus) {
    this.idpStatus = idpStatus;
  }

  public LocalDateTime getLastSuccessfulLogin() {
    return lastSuccessfulLogin;
  }

  public void setLastSuccessfulLogin(LocalDateTime lastSuccessfulLogin) {
    this.lastSuccessfulLogin = lastSuccessfulLogin;
  }

  public Set<String> getDomains() {
    return domains;
  }

  public void setDomains(Set<String> domains) {
    this.domains = domains;
  }
}
