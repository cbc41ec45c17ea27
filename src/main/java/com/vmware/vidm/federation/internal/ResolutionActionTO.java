/*
 * Lists the three actions a rule set evaluation can yield, each with a lowercase string form, and
 * parses such strings back into constants.
 */
package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolution action resulting from a rule set evaluation.
 */
@Schema(name = "ResolutionAction", description = "Resolution action of rule set evaluation")
@JsonIgnoreProperties(ignoreUnknown = true)
public enum ResolutionActionTO
{
    ALLOW("allow"),
    DENY("deny"),
    AUTH("auth");

    private String name;
    private ResolutionActionTO(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Rejects null, empty or whitespace-only input first, then scans values() comparing names
     * case-insensitively: "Deny" returns DENY, while "block" throws IllegalArgumentException with
     * "block is an invalid action."
     */
    public static ResolutionActionTO fromValue(String name)
    {
        if(StringUtils.isBlank(name))
        {
            throw new IllegalArgumentException("Action not provided.");
        }
        for(ResolutionActionTO resolutionActionTO : values())
        {
            if(resolutionActionTO.getName().equalsIgnoreCase(name))
            {
                return resolutionActionTO;
            }
        }
        throw new IllegalArgumentException(name + " is an invalid action.");
    }

    /**
     * Same string as getName.
     */
    public String value()
    {
        return name;
    }
}
