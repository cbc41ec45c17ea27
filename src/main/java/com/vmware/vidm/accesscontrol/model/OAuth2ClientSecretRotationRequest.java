package com.vmware.vidm.accesscontrol.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import org.hibernate.validator.constraints.Range;

/**
 * This class represents a POJO to hold the rotation request for the oauth2 client's
 * secret.
 */
public class OAuth2ClientSecretRotationRequest {
    /**
     * The duration after which the primary secret should auto retire.
     */
    private Integer primarySecretAutoRetireDuration;

    /**
     * The secondary OAuth2 client secret.
     */
    private String secondarySecret;


    /**
     * @return Primary secret auto retire duration.
     */
    @Range(min = 0L, max = 10080L, message = "oauth2.client.primary.secret.auto.retire.duration.invalid")
    public Integer getPrimarySecretAutoRetireDuration() {
        // The range is inclusive, 0 through 10080, and Bean Validation treats null as valid, so an
        // absent duration passes.
        return primarySecretAutoRetireDuration;
    }

    /**
     * @param primarySecretAutoRetireDuration primary secret auto retire
     *                                        duration.
     */
    public void setPrimarySecretAutoRetireDuration(Integer primarySecretAutoRetireDuration) {
        this.primarySecretAutoRetireDuration = primarySecretAutoRetireDuration;
    }

    /**
     * @return the secondary OAuth2 client secret.
     */
    @Size(min = 1, max = 4096, message = "oauth2.client.secondary.secret.invalid")
    @NotBlank(message = "oauth2.client.secondary.secret.invalid")
    public String getSecondarySecret() {
        // NotBlank rejects null, empty and whitespace-only secrets, and Size caps the length at
        // 4096 characters; both report the same message key.
        return secondarySecret;
    }

    /**
     * @param secondarySecret the secondary OAuth2 client secret.
     */
    public void setSecondarySecret(String secondarySecret) {
        this.secondarySecret = secondarySecret;
    }

    /**
     * Converts the seconds to whole minutes, rounding up, and writes the same field as
     * setPrimarySecretAutoRetireDuration, so the getter's range check applies to this value too.
     */
    public OAuth2ClientSecretRotationRequest withPrimarySecretAutoRetireDurationInSeconds(final Integer primarySecretAutoRetireDurationInSeconds) {
        this.setPrimarySecretAutoRetireDuration(primarySecretAutoRetireDurationInSeconds == null ? null
                : (int) Math.ceil(primarySecretAutoRetireDurationInSeconds / 60.0));
        return this;
    }

    public OAuth2ClientSecretRotationRequest withSecondarySecret(final String secondarySecret) {
        this.setSecondarySecret(secondarySecret);
        return this;
    }
}
