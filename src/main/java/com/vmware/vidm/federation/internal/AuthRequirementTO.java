/*
 * Single-constant enum naming the extra authentication that a resolution can demand.
 * AppRuleSetResolutionTO holds a list of these in its authRequirements field.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "authenticationRequirement",
        description = "Identifies the authentication required, used to signal the required authentication to " +
                "perform an action")
@JsonIgnoreProperties(ignoreUnknown = true)
public enum  AuthRequirementTO {
    SHIFT_BASED_AUTH
}
