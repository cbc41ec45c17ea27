/*
 * Carries the two inputs for starting a client-secret rotation: the number of minutes until the
 * current primary secret retires, and the secondary secret that will replace it. Jackson reads and
 * writes both under snake_case names taken from the getters' annotations. The Bean Validation
 * constraints on the getters bound the duration and the secret length, but only when a validator
 * is run. The with-methods call the setters and return this for chaining. equals and hashCode
 * combine the parent's state with both fields.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.validator.constraints.Range;

/**
 * OAuth 2.0 client secret rotate starting media.
 * A separate request media type used specifically for the rotating secret request.
 */
@Schema(description = "Media for OAuth 2.0 client start secret rotation action.")
public class BrokerOAuth2ClientStartSecretRotationMedia extends AbstractMediaType {

    /**
     * Vendor JSON media type for this request body; clients send it as is, so changing the string
     * changes the wire contract.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager."
            + "accesscontrol.broker.oauth2client.secret.rotation+json";

    /**
     * Integer, so null means the caller gave no duration. The schema default of 1440 (24 × 60, one
     * day) is not filled in here, so an absent value stays null.
     */
    private Integer primarySecretAutoRetireDuration;
    private String secondarySecret;

    /**
     * The accepted range is 0 to 7 × 24 × 60 = 10080 minutes, matching the schema maximum, and 0
     * is allowed. The bound holds only when Bean Validation runs on this object.
     */
    @JsonProperty("primary_secret_auto_retire_duration")
    @Schema(description = "Indicates how long in minutes until primary secret will retire automatically. "
                    + "Default value if not specified is 1 day. Maximum value is 7 days."
                    + " The field is optional when starting a secret rotation and it is ignored when ending a rotation."
                    + " Notice there is a potential delay up to 1 hour for this auto retire to take effect."
                    + " For example, if you set auto retire after 10 minutes, it's possible that the primary secret"
                    + " will actually be retired up to 10 minutes plus 1 hour",
            example = "2880",
            defaultValue = "1440",
            minimum = "0",
            maximum = "10080",
            accessMode = Schema.AccessMode.WRITE_ONLY)
    @Range(min = 0, max = 7 * 24 * 60, message = "oauth2.client.primary.secret.auto.retire.duration.invalid")
    public Integer getPrimarySecretAutoRetireDuration() {
        return primarySecretAutoRetireDuration;
    }

    public void setPrimarySecretAutoRetireDuration(Integer primarySecretAutoRetireDuration) {
        this.primarySecretAutoRetireDuration = primarySecretAutoRetireDuration;
    }

    @JsonProperty("secondary_secret")
    @Schema(
            description = "An alternative secret to the client primary secret"
                    + " that will replace the existing primary secret when the secret rotation ends."
                    + " The field is mandatory when starting a secret rotation and it is ignored when ending a rotation.",
            example = "MySecret@#$",
            maxLength = AuthConstants.CLIENT_SECRET_MAX_LENGTH,
            accessMode = Schema.AccessMode.WRITE_ONLY)
    @Size(
            max = AuthConstants.CLIENT_SECRET_MAX_LENGTH,
            message = "oauth2.client.secondary.secret.invalid")
    public String getSecondarySecret() {
        return secondarySecret;
    }

    public void setSecondarySecret(String secondarySecret) {
        this.secondarySecret = secondarySecret;
    }

    public BrokerOAuth2ClientStartSecretRotationMedia withPrimarySecretAutoRetireDuration(
            Integer primarySecretAutoRetireDuration) {
        // Uses the setter rather than the field, so a subclass that overrides
        // setPrimarySecretAutoRetireDuration also changes this chained call.
        setPrimarySecretAutoRetireDuration(primarySecretAutoRetireDuration);
        return this;
    }

    public BrokerOAuth2ClientStartSecretRotationMedia withSecondarySecret(
            String secondarySecret) {
        setSecondarySecret(secondarySecret);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // base instance, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The class check above guarantees that this cast succeeds.
        BrokerOAuth2ClientStartSecretRotationMedia that = (BrokerOAuth2ClientStartSecretRotationMedia) o;
        // appendSuper folds in the parent's equality first, then both fields, including the
        // secret.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(primarySecretAutoRetireDuration, that.primarySecretAutoRetireDuration)
                .append(secondarySecret, that.secondarySecret)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires odd, non-zero seeds, and 17 and 37 are such values. The
        // appended fields match equals, so equal objects hash alike.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(primarySecretAutoRetireDuration)
                .append(secondarySecret)
                .toHashCode();
    }
}
