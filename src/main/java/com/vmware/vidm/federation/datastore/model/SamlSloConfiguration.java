/*
 * Holds a SAML single-logout URL and relay-state parameter name, plus an enabled flag that lives
 * only in memory. Jackson reads and writes the two strings under short keys, and the URL, when
 * set, must parse as a URL.
 */
package com.vmware.vidm.federation.datastore.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.hibernate.validator.constraints.URL;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlSloConfiguration {

    private String sloUrl;
    private String relayStateParam;
    /**
     * Starts as true on every construction path, including Jackson's use of the no-arg
     * constructor.
     */
    private Boolean enabled = true;

    public SamlSloConfiguration() {
        // Default constructor
    }

    public SamlSloConfiguration(String sloUrl,
                                String relayStateParam) {
        this();
        this.sloUrl = sloUrl;
        this.relayStateParam = relayStateParam;
    }

    @URL(message="idp.slo.url.invalid")
    @JsonProperty("slu")
    public String getSloUrl() {
        return sloUrl;
    }

    public void setSloUrl(String sloUrl) {
        this.sloUrl = sloUrl;
    }

    @JsonProperty("rsp")
    public String getRelayStateParam() {
        return relayStateParam;
    }

    public void setRelayStateParam(String relayStateParam) {
        this.relayStateParam = relayStateParam;
    }

    @JsonIgnore
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public SamlSloConfiguration withSloUrl(String sloUrl) {
        setSloUrl(sloUrl);
        return this;
    }

    public SamlSloConfiguration withRelayStateParam(String relayStateParam) {
        setRelayStateParam(relayStateParam);
        return this;
    }
}
