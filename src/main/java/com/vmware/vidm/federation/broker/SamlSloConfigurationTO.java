/*
 * Holds the Single Logout settings that nest inside a SAML profile as its saml_slo_configuration
 * property. The URL constraint on slo_url runs when the enclosing profile is validated, because
 * that profile marks this object @Valid. The with* methods wrap the setters for chaining.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.validations.HttpUrlConstraint;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

@Schema(description = "SAML2 Single logout request configuration.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlSloConfigurationTO {

    /**
     * Supplies max = 300 to the URL constraint on slo_url; it must be a constant because it is
     * used inside an annotation.
     */
    public static final int MAX_SLO_URL_LENGTH = 300;

    private String sloUrl;
    private String relayStateParam;
    /**
     * Boolean wrapper, so an omitted enabled key stays null rather than false; the schema default
     * of true is not applied by this class.
     */
    private Boolean enabled;

    public SamlSloConfigurationTO() { }

    @JsonProperty("slo_url")
    @HttpUrlConstraint(max = MAX_SLO_URL_LENGTH, message = "idp.slo.url.invalid")
    @Schema(description = "Single Logout request URL. When the filed is null or blank, the SLO URL from the metadata is used.",
        example = "https://www.okta.com/slologout",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public String getSloUrl() {
        return sloUrl;
    }

    public void setSloUrl(String sloUrl) {
        this.sloUrl = sloUrl;
    }

    @JsonProperty("relay_state_param")
    @Schema(description = "Relay state parameter that is passed to the SLO request URL.",
        example = "param",
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public String getRelayStateParam() {
        return relayStateParam;
    }

    /**
     * Null is an accepted value for the relay state; the setter stores it without checking it.
     */
    public void setRelayStateParam(@Nullable String relayStateParam) {
        this.relayStateParam = relayStateParam;
    }

    @JsonProperty("enabled")
    @Schema(description = "Indicates if SLO is enabled. When set to false, the SLO configuration will be removed.",
        example = "true",
        defaultValue = "true",
        accessMode = Schema.AccessMode.WRITE_ONLY,
        extensions = @Extension(
            name = "x-patching",
            properties = {
                @ExtensionProperty(name = "patchable", value = "true")
            }))
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * These return this after calling the setter, so a chain mutates one shared instance.
     */
    public SamlSloConfigurationTO withSloUrl(String sloUrl) {
        setSloUrl(sloUrl);
        return this;
    }

    public SamlSloConfigurationTO withRelayStateParam(String relayStateParam) {
        setRelayStateParam(relayStateParam);
        return this;
    }

    public SamlSloConfigurationTO withEnabled(Boolean enabled) {
        setEnabled(enabled);
        return this;
    }

}
