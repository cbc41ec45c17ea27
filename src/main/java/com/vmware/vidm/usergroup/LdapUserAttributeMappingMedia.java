/*
 * Carries one user attribute mapping: the user attribute name, the LDAP attribute that holds its
 * value, the owning directory configuration id and a required flag. Jackson fills it through the
 * setters and ignores unknown JSON properties, so extra fields in a payload do not fail
 * deserialization. No setter checks its input.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Maps one user attribute to the LDAP attribute of a directory configuration that holds its value.
 */
@Schema(description = "Represents a mapping of a user attribute to an LDAP attribute")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapUserAttributeMappingMedia {

    /**
     * Nothing in this class reads the media type, so callers must pass it themselves as the
     * Content-Type or Accept value.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapuserattributemapping+json";

    private Integer id;
    private String attrName;
    private String directoryName;
    private Integer directoryConfigId;
    /**
     * This is a primitive, so a payload that omits required reads as false rather than null.
     */
    private boolean required;

    /**
     * READ_ONLY only marks id in the generated schema. The setter still accepts any value,
     * including null.
     */
    @Schema(description = "Internal id of the mapping", accessMode = Schema.AccessMode.READ_ONLY)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Schema(description = "Name of the user attribute", example = "email")
    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    @Schema(description = "Name of the LDAP attribute that holds the value", example = "mail")
    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    @Schema(description = "Internal id of the LDAP directory configuration", accessMode = Schema.AccessMode.READ_ONLY)
    public Integer getDirectoryConfigId() {
        return directoryConfigId;
    }

    public void setDirectoryConfigId(Integer directoryConfigId) {
        this.directoryConfigId = directoryConfigId;
    }

    @Schema(description = "Whether the user attribute is required", example = "false")
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
