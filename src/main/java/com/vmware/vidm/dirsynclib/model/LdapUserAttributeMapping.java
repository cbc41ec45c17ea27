/*
 * Mutable bean holding one attribute mapping of a directory: the attribute name, the directory it
 * belongs to by name and by id, a required flag and a SCIM attribute name.
 */
package com.vmware.vidm.dirsynclib.model;

public class LdapUserAttributeMapping {

    /**
     * Boxed, so it stays null until an id is assigned, as does directoryConfigId.
     */
    private Integer id;
    private String attrName;
    private String directoryName;
    private Integer directoryConfigId;
    /**
     * Defaults to false until setRequired is called.
     */
    private boolean required;
    private String scimAttributeName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public Integer getDirectoryConfigId() {
        return directoryConfigId;
    }

    public void setDirectoryConfigId(Integer directoryConfigId) {
        this.directoryConfigId = directoryConfigId;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getScimAttributeName() {
        return scimAttributeName;
    }

    public void setScimAttributeName(String scimAttributeName) {
        this.scimAttributeName = scimAttributeName;
    }
}
