/*
 * Activation token carried as JSON under the short keys ota, url and tid, with tid mapped to
 * tenantId. Null fields are left out when writing, and unknown keys are ignored when reading.
 */
package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivationToken {
    @JsonProperty("ota")
    String ota;
    @JsonProperty("url")
    String url;
    @JsonProperty("tid")
    String tenantId;

    @JsonCreator
    public ActivationToken(@Nonnull @JsonProperty("ota") final String ota,
                           @Nonnull @JsonProperty("url") final String url,
                           @Nonnull @JsonProperty("tid") final String tenantId) {
        this.ota = ota;
        this.url = url;
        this.tenantId = tenantId;
    }

    public String getOta() {
        return ota;
    }

    public void setOta(String ota) {
        this.ota = ota;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
