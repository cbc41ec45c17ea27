/*
 * Describes a tenant for the creation request: the tenant name checked by bean validation, the
 * OAuth 2.0 client credentials that the schema marks read-only, and an optional domain list.
 * Values are set through setters or the chaining with methods and read back through getters, which
 * also carry the JSON names and constraints. The class neither extends AbstractMediaType nor
 * overrides equals or hashCode, so instances compare by identity.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

/**
 * Tenant information Media Type.
 */
@Schema(name = "TenantInformationMedia",
        description = "Request information for tenant creation")
public class TenantInformationMedia {

    public static final String MEDIA_TYPE = "application/vnd"
                                            + ".vmware.vidm.accesscontrol.broker.tenant.information+json";

    private String tenantId;

    private String clientId;

    private String clientSecret;

    private List<String> domains;

    /**
     * Exposed in JSON as tenant_name though stored as tenantId. The constraints sit on the getter,
     * so validation reads this property and rejects null, empty or whitespace names as well as
     * values failing SafeSingleLineTextConstraint with max 63. Both checks report
     * tenant.id.invalid.
     */
    @JsonProperty("tenant_name")
    @NotBlank(message = "tenant.id.invalid")
    @SafeSingleLineTextConstraint(max = 63,
                                  message = "tenant.id.invalid")
    @Schema(description = "The ID or name of the tenant. Must start and end with a "
                          + "number or letter, can contain numbers, letters, and hyphens.",
            example = "vmware",
            minLength = 1,
            maxLength = 63,
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @JsonProperty("client_id")
    @Schema(description = "OAuth 2.0 Client identifier that the client uses to identify itself "
                          + "during the OAuth2 exchanges. The client identifier is "
                          + "auto-generated and returned when the tenant is initialized. The "
                          + "client identifier will not be returned in get/update API "
                          + "responses.",
            example = "tenant_admin_client",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * READ_ONLY is schema documentation only. Jackson still reads and writes client_id and
     * client_secret through these accessors, so keeping them out of a response is up to the code
     * that fills this object.
     */
    @JsonProperty("client_secret")
    @Schema(description = "OAuth 2.0 Client secret. The secret is auto-generated "
                          + "and returned when the tenant is initialized. For additional security,"
                          + " the secret will not be returned in get/update API responses.",
            example = "my-auth-grant-client1-secret",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public List<String> getDomains() {
        return domains;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public TenantInformationMedia withTenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    public TenantInformationMedia withClientId(String clientId) {
        setClientId(clientId);
        return this;
    }

    public TenantInformationMedia withClientSecret(String clientSecret) {
        setClientSecret(clientSecret);
        return this;
    }

    public TenantInformationMedia withDomains(List<String> domains) {
        setDomains(domains);
        return this;
    }
}
