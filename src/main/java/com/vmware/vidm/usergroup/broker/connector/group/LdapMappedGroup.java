/*
 * Describes one directory group: its name, DN, unique object identifier, base DN and the sync
 * source it came from, plus a compliance verdict reported back to the client. Name, DN and object
 * identifier carry not-empty constraints that fire only when a bean validator checks the object,
 * for instance through the cascading @Valid in LdapMappedGroupData. The compliance flag and
 * validation result are read-only to Jackson, so clients see them in responses but cannot set them
 * in a request body.
 */
package com.vmware.vidm.usergroup.broker.connector.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.usergroup.broker.connector.ValidationResult;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;

@Schema(name = "LdapMappedGroup",
        description = "Represents information about a group in the base DN")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapMappedGroup implements Serializable {

    // Validation key messages
    private static final String KEY_GROUP_NAME_REQUIRED = "group.name.required.field";
    private static final String KEY_GROUP_DN_REQUIRED = "group.dn.required.field";
    private static final String KEY_GROUP_OBJECTGUID_REQUIRED = "group.objectid.required.field";

    @NotEmpty(
            message = KEY_GROUP_NAME_REQUIRED)
    private String groupName;

    @NotEmpty(
            message = KEY_GROUP_DN_REQUIRED)
    private String dn;

    @NotEmpty(
            message = KEY_GROUP_OBJECTGUID_REQUIRED)
    private String objectGuid;

    /**
     * Carries no constraint, so a missing base DN simply stays null.
     */
    private String groupBaseDN;

    /**
     * Starts as TRUE and, being read-only to Jackson, stays TRUE after deserialization unless
     * server code calls setCompliant; a client sending isCompliant false is ignored.
     */
    private Boolean compliant = Boolean.TRUE;

    private ValidationResult validationResult;

    /**
     * Defaults to DIRECTORY when the property is absent, but an explicit JSON null goes through
     * setSource and leaves the field null.
     */
    private LdapDirectorySyncSource source = LdapDirectorySyncSource.DIRECTORY;


    @Schema(description = "The name of the group",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "groupName")
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Schema(description = "Group DN",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "dc=lab,dc=example")
    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    @Schema(description = "ObjectGuid is a unique value of the group",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED,
            example = "dfd3c968-0b6d-4750-a66e-405d4c04c245")
    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    @Schema(description = "Base DN",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED,
            example = "CN=Users,DC=lab,DC=example")
    public String getGroupBaseDN() {
        return groupBaseDN;
    }

    public void setGroupBaseDN(String groupBaseDN) {
        this.groupBaseDN = groupBaseDN;
    }

    @Schema(description = "Enum to identify the source of Directory sync",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED,
            example = "DIRECTORY")
    public LdapDirectorySyncSource getSource() {
        return source;
    }

    public void setSource(LdapDirectorySyncSource source) {
        this.source = source;
    }

    @Schema(description = "Validation results of the LDAP Object, available when isCompliant is false",
            accessMode = Schema.AccessMode.READ_ONLY)
    @JsonProperty(value = "validationResult", access = JsonProperty.Access.READ_ONLY)
    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(ValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    /**
     * Serialized under the name isCompliant rather than the compliant that the getter name would
     * otherwise produce.
     */
    @Schema(description = "Is Field Valid and compliant with attributes validation")
    @JsonProperty(value = "isCompliant", access = JsonProperty.Access.READ_ONLY)
    public Boolean getCompliant() {
        return compliant;
    }

    public void setCompliant(Boolean compliant) {
        this.compliant = compliant;
    }
}
