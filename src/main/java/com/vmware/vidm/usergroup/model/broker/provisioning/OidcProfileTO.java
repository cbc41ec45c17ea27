/*
 * Holds OIDC settings for an identity provider: a map between OIDC user attributes and other
 * attributes, plus the attribute names used to identify a user on the OpenID side and on the
 * internal side. Fields are set by setters or chaining with methods that return this object. The
 * map is stored by reference and nothing is validated.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import java.util.Map;

public class OidcProfileTO {
    /**
     * String-to-string map kept by reference, so changes made later through the caller's map show
     * here; null until set.
     */
    private Map<String, String> oidcUserAttributeMapping;
    /**
     * Attribute name that identifies a user on the OpenID side; the internal counterpart is set
     * separately and nothing checks that both are present.
     */
    private String openIdUserIdentifierAttribute;
    private String internalUserIdentifierAttribute;

    public Map<String, String> getOidcUserAttributeMapping() {
        return oidcUserAttributeMapping;
    }

    public void setOidcUserAttributeMapping(Map<String, String> oidcUserAttributeMapping) {
        this.oidcUserAttributeMapping = oidcUserAttributeMapping;
    }

    public String getOpenIdUserIdentifierAttribute() {
        return openIdUserIdentifierAttribute;
    }

    public void setOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
        this.openIdUserIdentifierAttribute = openIdUserIdentifierAttribute;
    }

    public String getInternalUserIdentifierAttribute() {
        return internalUserIdentifierAttribute;
    }

    public void setInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        this.internalUserIdentifierAttribute = internalUserIdentifierAttribute;
    }

    public OidcProfileTO withOidcUserAttributeMapping(Map<String, String> oidcUserAttributeMapping) {
        this.setOidcUserAttributeMapping(oidcUserAttributeMapping);
        return this;
    }

    public OidcProfileTO withOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
        this.setOpenIdUserIdentifierAttribute(openIdUserIdentifierAttribute);
        return this;
    }

    public OidcProfileTO withInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        this.setInternalUserIdentifierAttribute(internalUserIdentifierAttribute);
        return this;
    }
}
