/*
 * Carries the broker's SAML service-provider metadata as a JSON response body under its own vendor
 * media type. It holds the assertion consumer URL and binding, entity ID, signing requirement,
 * logout response URL and certificates. Every property is documented as read-only, and equality is
 * left entirely to AbstractMediaType.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents the response information for "
        + "Identity Broker SAML Service Provider metadata details.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlSpMetadataMedia extends AbstractMediaType {

    /**
     * The vendor JSON content type under which this body is exchanged.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.federation.broker.samlspmetadata.details+json";

    private String acsUrl;

    private String acsBinding;

    private String entityId;

    /**
     * Primitive boolean, so it is false until setWantAssertionSigned(true) is called, and Jackson
     * picks up isWantAssertionSigned under the name wantAssertionSigned.
     */
    private boolean wantAssertionSigned;

    private String sloResponseUrl;

    private SamlCertificates certificates;

    @Schema(description = "Assertion Consumer Service / Single sign-on URL",
        example = "https://example.com/federation/auth/response/saml",
        accessMode = Schema.AccessMode.READ_ONLY)
    public String getAcsUrl() {
        return acsUrl;
    }

    public void setAcsUrl(String acsUrl) {
        this.acsUrl = acsUrl;
    }

    @Schema(description = "Assertion Consumer Service (ACS) Binding",
        example = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST",
        accessMode = Schema.AccessMode.READ_ONLY)
    public String getAcsBinding() {
        return acsBinding;
    }

    public void setAcsBinding(String acsBinding) {
        this.acsBinding = acsBinding;
    }

    @Schema(description = "The ID of the entity",
        example = "https://example.com/federation/saml-sp-metadata/xml",
        accessMode = Schema.AccessMode.READ_ONLY)
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Schema(description = "Whether SAML response assertion must be signed by identity provider",
        example = "true",
        accessMode = Schema.AccessMode.READ_ONLY)
    public boolean isWantAssertionSigned() {
        return wantAssertionSigned;
    }

    public void setWantAssertionSigned(boolean wantAssertionSigned) {
        this.wantAssertionSigned = wantAssertionSigned;
    }

    @Schema(description = "URL where responses to single logout requests can be posted by identity provider",
        example = "https://example.com/federation/auth/slo/response/saml",
        accessMode = Schema.AccessMode.READ_ONLY)
    public String getSloResponseUrl() {
        return sloResponseUrl;
    }

    public void setSloResponseUrl(String sloResponseUrl) {
        this.sloResponseUrl = sloResponseUrl;
    }

    @Schema(description = "The public certificates of the service provider",
        accessMode = Schema.AccessMode.READ_ONLY)
    public SamlCertificates getCertificates() {
        return certificates;
    }

    public void setCertificates(SamlCertificates certificates) {
        this.certificates = certificates;
    }

    /**
     * Both equals and hashCode delegate to AbstractMediaType, so the fields declared here affect
     * equality only as far as that base implementation reads them.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
