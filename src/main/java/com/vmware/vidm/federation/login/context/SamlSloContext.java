/*
 * Holds a SAML session index for JSON storage under the key ind; a null index is left out of the
 * JSON and unknown keys are ignored when reading.
 */
package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlSloContext {

    private String sessionIndex;

    public SamlSloContext() {}

    public SamlSloContext(String sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    @JsonProperty("ind")
    public String getSessionIndex() {
        return sessionIndex;
    }

}
