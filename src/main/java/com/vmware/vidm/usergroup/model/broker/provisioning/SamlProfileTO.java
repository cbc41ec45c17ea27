/*
 * Groups SAML profile settings into one mutable transfer object: a string map for the name-id user
 * attribute mapping, a nested SamlIdentityAttributeTO for the identity attribute mapping, and two
 * string settings. Every setter stores the given reference directly, and every with-method
 * delegates to its setter and returns this, so an outer profile and its nested attribute object
 * can each be built with chained calls and then joined through
 * withSamlIdentityUserAttributeMapping.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import java.util.Map;

public class SamlProfileTO {
    /**
     * Keys and values are strings; the map is kept by reference rather than copied, and is null
     * when never set.
     */
    private Map<String, String> samlNameIdUserAttributeMapping;
    /**
     * Held by reference, so later edits made through the nested object's own setters are seen
     * through this profile's getter.
     */
    private SamlIdentityAttributeTO samlIdentityUserAttributeMapping;
    private String jitGroupMembershipAttrName;
    private String requestNameIdFormatType;

    public Map<String, String> getSamlNameIdUserAttributeMapping() {
        return samlNameIdUserAttributeMapping;
    }

    public void setSamlNameIdUserAttributeMapping(Map<String, String> samlNameIdUserAttributeMapping) {
        this.samlNameIdUserAttributeMapping = samlNameIdUserAttributeMapping;
    }

    public SamlIdentityAttributeTO getSamlIdentityUserAttributeMapping() {
        return samlIdentityUserAttributeMapping;
    }

    public void setSamlIdentityUserAttributeMapping(SamlIdentityAttributeTO samlIdentityUserAttributeMapping) {
        this.samlIdentityUserAttributeMapping = samlIdentityUserAttributeMapping;
    }

    public String getJitGroupMembershipAttrName() {
        return jitGroupMembershipAttrName;
    }

    public void setJitGroupMembershipAttrName(String jitGroupMembershipAttrName) {
        this.jitGroupMembershipAttrName = jitGroupMembershipAttrName;
    }

    public String getRequestNameIdFormatType() {
        return requestNameIdFormatType;
    }

    public void setRequestNameIdFormatType(String requestNameIdFormatType) {
        this.requestNameIdFormatType = requestNameIdFormatType;
    }

    public SamlProfileTO withSamlNameIdUserAttributeMapping(Map<String, String> samlNameIdUserAttributeMapping){
        this.setSamlNameIdUserAttributeMapping(samlNameIdUserAttributeMapping);
        return this;
    }

    public SamlProfileTO withSamlIdentityUserAttributeMapping(SamlIdentityAttributeTO samlIdentityUserAttributeMapping){
        this.setSamlIdentityUserAttributeMapping(samlIdentityUserAttributeMapping);
        return this;
    }

    public SamlProfileTO withJitGroupMembershipAttrName(String jitGroupMembershipAttrName){
        this.setJitGroupMembershipAttrName(jitGroupMembershipAttrName);
        return this;
    }

    public SamlProfileTO withRequestNameIdFormatType(String requestNameIdFormatType){
        this.setRequestNameIdFormatType(requestNameIdFormatType);
        return this;
    }

    /**
     * Static nested class, so it can be created without an enclosing SamlProfileTO and attached
     * later through withSamlIdentityUserAttributeMapping.
     */
    public static class SamlIdentityAttributeTO {
        private String samlAttributeFormat;
        private String samlAttributeName;
        private String idmAttribute;

        public String getSamlAttributeFormat() {
            return samlAttributeFormat;
        }

        public void setSamlAttributeFormat(String samlAttributeFormat) {
            this.samlAttributeFormat = samlAttributeFormat;
        }

        public String getSamlAttributeName() {
            return samlAttributeName;
        }

        public void setSamlAttributeName(String samlAttributeName) {
            this.samlAttributeName = samlAttributeName;
        }

        public String getIdmAttribute() {
            return idmAttribute;
        }

        public void setIdmAttribute(String idmAttribute) {
            this.idmAttribute = idmAttribute;
        }
        /**
         * The parameter name differs from the field, but its value goes unchanged into
         * samlAttributeFormat.
         */
        public SamlIdentityAttributeTO withSamlAttributeFormat(String samlAttributeNameSpace ){
            this.setSamlAttributeFormat(samlAttributeNameSpace);
            return this;
        }
        public SamlIdentityAttributeTO withSamlAttributeName(String samlAttrName ){
            this.setSamlAttributeName(samlAttrName);
            return this;
        }

        /**
         * Each with-method of the nested class returns this, so format, name and idm attribute can
         * be set in one chained expression.
         */
        public SamlIdentityAttributeTO withIdmAttribute(String idmAttribute ){
            this.setIdmAttribute(idmAttribute);
            return this;
        }

    }
}
