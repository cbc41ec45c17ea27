/*
 * Describes a relying party: its issuer, where its public key is and the key itself, its
 * identifier, a capability string and creation and modification times. Bean Validation checks the
 * NotBlank getters, so issuer, public key URL and public key must each be non-null and contain a
 * non-whitespace character, and the message key names which one failed. Jackson maps the
 * snake_case names declared on the fields. Equality and hash code are built from the same four
 * fields plus superclass state, which keeps the two consistent.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.time.LocalDateTime;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(description = "Media for Relying party request.")
public class RelyingPartyMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party+json";
    private String issuer;
    @JsonProperty("public_key_url")
    private String publicKeyUrl;
    @JsonProperty("public_key")
    private String publicKey;
    @JsonProperty("relying_party_id")
    private UUID relyingPartyId;
    private String capability;

    /**
     * Protected, so subclasses and classes in this package can set the dates directly without
     * going through the setters.
     */
    @JsonProperty("created_date")
    protected LocalDateTime createdDate;
    @JsonProperty("modified_date")
    protected LocalDateTime modifiedDate;

    @NotBlank(message = "relying.party.issuer.invalid")
    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    @NotBlank(message = "relying.party.public.key.url.invalid")
    public String getPublicKeyUrl() {
        return publicKeyUrl;
    }

    public void setPublicKeyUrl(String publicKeyUrl) {
        this.publicKeyUrl = publicKeyUrl;
    }

    @NotBlank(message = "relying.party.public.key.invalid")
    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public UUID getRelyingPartyId() {
        return relyingPartyId;
    }

    public void setRelyingPartyId(UUID relyingPartyId) {
        this.relyingPartyId = relyingPartyId;
    }

    @Schema(description = "Indicates the created time of the relying party", example = "1716224522", accessMode = Schema.AccessMode.READ_ONLY)
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Schema(description = "Indicates the modified time of the relying party", example = "1716224522", accessMode = Schema.AccessMode.READ_ONLY)
    public LocalDateTime getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Compares only issuer, publicKeyUrl, capability, publicKey and the superclass state;
     * relyingPartyId and both dates are left out, so two parties differing only in id or
     * timestamps are equal. The exact class check means a subclass instance never equals an
     * instance of this type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
        {
            return true;
        }
        if (o == null || o.getClass() != this.getClass())
        {
            return false;
        }

        RelyingPartyMedia that = (RelyingPartyMedia) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(issuer, that.issuer)
                .append(publicKeyUrl, that.publicKeyUrl)
                .append(capability, that.capability)
                .append(publicKey, that.publicKey)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, seeded with 17 and multiplier 37, so equal
        // objects always hash equally.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(issuer)
                .append(publicKeyUrl)
                .append(capability)
                .append(publicKey)
                .toHashCode();
    }
}
