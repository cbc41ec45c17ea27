/*
 * Ties an identity provider id to an optional OIDC or SAML attribute-mapping profile, for use as a
 * request body. The id is required. Each profile present is validated in cascade, and JSON keys
 * this class does not declare are ignored when reading.
 */
package com.vmware.vidm.usergroup.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

@Schema( description = "Represents the attribute mapping details for OIDC and SAML Identity Provider" )
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrokerIdentityProvider {
    private UUID idpId;
    private @Valid OidcProfile oidcProfile;
    private @Valid SamlProfile samlProfile;

    /**
     * A missing id fails validation with the message key shown.
     */
    @Schema( description = "The id of Identity Provider", example = "f4d49163-1cb3-4a8b-b966-3528c747097" )
    @NotNull( message = "required.identity.provider.id" )
    public UUID getIdpId() {
        return idpId;
    }

    public void setIdpId(UUID idpId) {
        this.idpId = idpId;
    }

    public OidcProfile getOidcProfile() {
        return oidcProfile;
    }

    public void setOidcProfile(OidcProfile oidcProfile) {
        this.oidcProfile = oidcProfile;
    }

    public SamlProfile getSamlProfile() {
        return samlProfile;
    }

    public void setSamlProfile(SamlProfile samlProfile) {
        this.samlProfile = samlProfile;
    }

    /**
     * The fluent with-methods delegate to the setters and return this, so they can be chained.
     */
    public BrokerIdentityProvider withIdpId(UUID idpId) {
        setIdpId(idpId);
        return this;
    }

    public BrokerIdentityProvider withOidcProfile(OidcProfile oidcProfile) {
        setOidcProfile(oidcProfile);
        return this;
    }

    public BrokerIdentityProvider withSamlProfile(SamlProfile samlProfile) {
        setSamlProfile(samlProfile);
        return this;
    }
}
