package com.vmware.vidm.federation.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * POJO class that represents id of a user on an identity provider.
 */
@Schema(description = "Describes a user identifier with identifier value and the format it is bound to.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserIdentifierTO {

    private String value;
    private String name;

    public UserIdentifierTO () {
    }

    /**
     * Arguments are name then value, the reverse of field order, so they are easy to swap.
     */
    public UserIdentifierTO(final String name, final String value) {
        this();
        this.name = name;
        this.value = value;
    }

    /**
     * Represents the value of the identifier created by applying the identifier format to the user.
     */
    @Schema(description = "User identifier bound to a format.",
            example = "abc@example.com")
    @JsonProperty("val")
    public String getValue () {
        return value;
    }

    /**
     * Returns a new instance and leaves this one unchanged, unlike the with* methods on the other
     * types here.
     */
    public UserIdentifierTO withValue (final String value) {
        return new UserIdentifierTO(name, value);
    }

    /**
     * Attribute name is a representation of identifier format.
     */
    @Schema(description = "User scim attribute name that can be used as user identifier with value available in this model.")
    public String getName () {
        return name;
    }

    public UserIdentifierTO withName (final String name) {
        return new UserIdentifierTO(name, value);
    }
}
