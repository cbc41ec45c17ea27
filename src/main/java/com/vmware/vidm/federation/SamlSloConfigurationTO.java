/*
 * Holds the single logout settings for a SAML provider: the logout request URL and an optional
 * relay state parameter. Jackson binds it through the no-argument constructor and setters,
 * ignoring unknown properties.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

@Schema(description = "SAML2 Single logout request configuration.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlSloConfigurationTO {

    private String sloUrl;
    private String relayStateParam;

    public SamlSloConfigurationTO() {
        super();
    }

    public SamlSloConfigurationTO(String sloUrl, String relayStateParam) {
        this.sloUrl = sloUrl;
        this.relayStateParam = relayStateParam;
    }

    /**
     * The URL is marked required only in the schema. Neither the constructor nor the setter checks
     * it, so it can still be null here.
     */
    @Schema(description = "Single Logout request URL.", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getSloUrl() {
        return sloUrl;
    }
    public void setSloUrl(String sloUrl) {
        this.sloUrl = sloUrl;
    }

    @Schema(description = "Relay state parameter that is passed to the SLO request URL.")
    public String getRelayStateParam() {
        return relayStateParam;
    }
    /**
     * Null is accepted and simply leaves the relay state unset.
     */
    public void setRelayStateParam(@Nullable String relayStateParam) {
        this.relayStateParam = relayStateParam;
    }
}
