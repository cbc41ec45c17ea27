/*
 * Describes one identity provider by UUID, with optional OIDC and SAML profiles. Each field has a
 * getter, a setter and a chaining with method. Nothing stops both profiles, or neither, from being
 * set.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import java.util.UUID;

public class BrokerIdentityProviderTO {
    private UUID idpId;
    /**
     * Independent of samlProfile; both may be null at once.
     */
    private OidcProfileTO oidcProfile;
    private SamlProfileTO samlProfile;

    public UUID getIdpId() {
        return idpId;
    }

    public void setIdpId(UUID idpId) {
        this.idpId = idpId;
    }

    public OidcProfileTO getOidcProfile() {
        return oidcProfile;
    }

    public void setOidcProfile(OidcProfileTO oidcProfile) {
        this.oidcProfile = oidcProfile;
    }

    public SamlProfileTO getSamlProfile() {
        return samlProfile;
    }

    public void setSamlProfile(SamlProfileTO samlProfile) {
        this.samlProfile = samlProfile;
    }

    public BrokerIdentityProviderTO withIdpId(UUID idpId) {
        this.setIdpId(idpId);
        return this;
    }

    public BrokerIdentityProviderTO withOidcProfile(OidcProfileTO oidcProfile){
        this.setOidcProfile(oidcProfile);
        return this;
    }

    public BrokerIdentityProviderTO withSamlProfile(SamlProfileTO samlProfile) {
        this.setSamlProfile(samlProfile);
        return this;
    }
}
