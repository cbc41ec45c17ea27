/*
 * Models a group found in a directory: its name, DN, object GUID and base DN, plus its sync
 * source, a compliance flag and a validation result. The four-argument constructor fixes the
 * source to DIRECTORY, while the no-argument one leaves the source null for setters to fill.
 * toString prints every field for logging.
 */
package com.vmware.vidm.usergroup.model.broker.connector.group;

import com.vmware.vidm.usergroup.model.broker.connector.ValidationResult;

/**
 * Model class that represents a group detected in Directory.
 */
public class LdapMappedGroup {
    private String groupName;
    private String dn;
    private String objectGuid;
    private String groupBaseDN;
    private LdapDirectorySyncSourceType source;
    /**
     * Starts as TRUE, so a group counts as compliant until marked otherwise; being boxed, it can
     * still be set to null.
     */
    private Boolean isCompliant = Boolean.TRUE;
    private ValidationResult validationResult;

    /**
     * Leaves every field null except isCompliant, which stays TRUE.
     */
    public LdapMappedGroup() {
    }

    public LdapMappedGroup(String groupName, String dn, String objectGuid, String groupBaseDN) {
        // The source is always DIRECTORY here; a VIEW group needs setSource afterwards.
        this.source = LdapDirectorySyncSourceType.DIRECTORY;
        this.dn = dn;
        this.groupName = groupName;
        this.objectGuid = objectGuid;
        this.groupBaseDN = groupBaseDN;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    public String getGroupBaseDN() {
        return groupBaseDN;
    }

    public void setGroupBaseDN(String groupBaseDN) {
        this.groupBaseDN = groupBaseDN;
    }

    public LdapDirectorySyncSourceType getSource() {
        return source;
    }

    public void setSource(LdapDirectorySyncSourceType source) {
        this.source = source;
    }

    /**
     * Named getCompliant and setCompliant, so by bean convention the property is compliant, not
     * isCompliant.
     */
    public Boolean getCompliant() {
        return isCompliant;
    }

    public void setCompliant(Boolean compliant) {
        isCompliant = compliant;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(ValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    @Override
    public String toString() {
        // The validation result is printed under the label groupValidationResults, not its field
        // name.
        return "LdapMappedGroup{"
                + "groupName='" + groupName + '\''
                + ", dn='" + dn + '\''
                + ", objectGuid='" + objectGuid + '\''
                + ", groupBaseDN='" + groupBaseDN + '\''
                + ", source=" + source
                + ", isCompliant=" + isCompliant
                + ", groupValidationResults=" + validationResult
                + '}';
    }

}
