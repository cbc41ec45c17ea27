/*
 * Describes the health of one identity provider for the status listing: its name, protocol type,
 * status label, directory domain names and last successful login time. Jackson takes the JSON
 * names from the annotated fields and ignores unknown keys, while the plain getters and setters
 * carry no annotations. idp_type and idp_status are plain Strings, so the allowableValues in the
 * schema are documentation and are not checked here.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Set;

@Schema(description = "Represents a status of identity providers")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrokerIdentityProviderStatus {

    @JsonProperty("idp_name")
    @Schema(description = "The name of the identity provider",
            example = "example_idp_name"
    )
    private String idpName;

    @JsonProperty("idp_type")
    @Schema(description = "The protocol type to be used for the external and "
            + "internal identity provider",
            allowableValues = {"OIDC", "SAML", "LDAP"},
            example = "OIDC")
    private String idpType;

    /**
     * Documented as HEALTHY, UNHEALTHY or NOT_CONFIGURED, but any string is stored as given.
     */
    @JsonProperty("idp_status")
    @Schema(description = "The status of identity provider",
            allowableValues = {"HEALTHY", "UNHEALTHY", "NOT_CONFIGURED"},
            example = "HEALTHY")
    private String idpStatus;

    /**
     * A Set, so a domain name that appears more than once in the input is kept only once.
     */
    @JsonProperty("domains")
    @Schema(description = "Directory domain names", example = "[\"domain1\", \"domain2\"]")
    private Set<String> domains;

    /**
     * LocalDateTime holds no zone or offset, so the stored instant depends on the zone of whoever
     * produced it.
     */
    @JsonProperty("last_successful_login")
    @Schema(description = "The last successful login time", example = "2024-09-04 07:55:06.249")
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
