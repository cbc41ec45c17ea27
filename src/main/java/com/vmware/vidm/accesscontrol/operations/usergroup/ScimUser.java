/*
 * Models a SCIM user for JSON binding with Jackson. Accessor annotations map SCIM keys such as
 * name, meta and the two workspace schema URNs onto the Java fields, and nested static classes
 * hold the complex attributes. The top-level class and every nested class ignore unknown
 * properties, so extra attributes from the service are dropped. All of them implement
 * Serializable, so a user can be serialized together with its parts.
 */
package com.vmware.vidm.accesscontrol.operations.usergroup;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A SCIM user as read from the user-group service. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimUser implements Serializable {

    /**
     * Used as the JSON keys of the two extension objects, so the payload carries the full schema
     * URN as the property name.
     */
    public static final String WORKSPACE_EXTENSION_SCHEMA = "urn:scim:schemas:extension:workspace:1.0";
    public static final String WORKSPACE_INTERNAL_EXTENSION_SCHEMA = "urn:scim:schemas:extension:workspace:internal:1.0";

    /**
     * Bound from the SCIM "id" string. Jackson's UUID parsing fails the whole read if the id is
     * not a UUID.
     */
    private UUID id;
    private String userName;
    private Boolean active;
    /**
     * Despite its name, this field holds the structured "name" object bound through the
     * annotations on its accessors, not a display-name string.
     */
    private Name displayName;
    /**
     * Unlike groups, this stays null when the payload has no emails, so callers must check for
     * null.
     */
    private List<ScimEmail> emails;
    // SCIM leaves "groups" out for a user of no group: that reads as no groups
    private List<ScimUserGroup> groups = new ArrayList<>();
    /**
     * Also null when the payload has no roles.
     */
    private List<ScimRole> roles;
    private ScimMetadata scimMetadata;
    private WorkspaceExtensions workspaceExtensions;
    private WorkspaceInternalExtensions workspaceInternalExtensions;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public ScimUser withId(UUID id) {
        this.setId(id);
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ScimUser withUserName(String userName) {
        this.setUserName(userName);
        return this;
    }

    /**
     * Null when the payload leaves "active" out.
     */
    @JsonProperty("active")
    public Boolean isActive() {
        // Jackson auto-detects is-getters only for primitive boolean. This annotation is therefore
        // what makes the Boolean wrapper serialize under "active".
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public ScimUser withActive(Boolean active) {
        this.setActive(active);
        return this;
    }

    /**
     * The SCIM "name" complex attribute.
     */
    @JsonProperty("name")
    public Name getDisplayName() {
        return displayName;
    }

    @JsonProperty("name")
    public void setDisplayName(Name displayName) {
        this.displayName = displayName;
    }

    public List<ScimEmail> getEmails() {
        return emails;
    }

    public void setEmails(List<ScimEmail> emails) {
        this.emails = emails;
    }

    public List<ScimUserGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ScimUserGroup> groups) {
        // Accepts null, which replaces the default empty list. A payload with an explicit
        // "groups": null therefore leaves groups null.
        this.groups = groups;
    }

    public List<ScimRole> getRoles() {
        return roles;
    }

    public void setRoles(List<ScimRole> roles) {
        this.roles = roles;
    }

    /**
     * Only lastModified survives from the "meta" object, because ScimMetadata ignores the other
     * keys.
     */
    @JsonProperty("meta")
    public ScimMetadata getScimMetadata() {
        return scimMetadata;
    }

    @JsonProperty("meta")
    public void setScimMetadata(ScimMetadata scimMetadata) {
        this.scimMetadata = scimMetadata;
    }

    public ScimUser withScimMetadata(ScimMetadata scimMetadata) {
        this.setScimMetadata(scimMetadata);
        return this;
    }

    /**
     * The same annotation sits on both getter and setter, so reading and writing use the same URN
     * key.
     */
    @JsonProperty(WORKSPACE_EXTENSION_SCHEMA)
    public WorkspaceExtensions getWorkspaceExtensions() {
        return workspaceExtensions;
    }

    @JsonProperty(WORKSPACE_EXTENSION_SCHEMA)
    public void setWorkspaceExtensions(WorkspaceExtensions workspaceExtensions) {
        this.workspaceExtensions = workspaceExtensions;
    }

    @JsonProperty(WORKSPACE_INTERNAL_EXTENSION_SCHEMA)
    public WorkspaceInternalExtensions getWorkspaceInternalExtensions() {
        return workspaceInternalExtensions;
    }

    @JsonProperty(WORKSPACE_INTERNAL_EXTENSION_SCHEMA)
    public void setWorkspaceInternalExtensions(WorkspaceInternalExtensions workspaceInternalExtensions) {
        this.workspaceInternalExtensions = workspaceInternalExtensions;
    }

    /**
     * The SCIM "name" attribute: given and family name.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Name implements Serializable {
        private String givenName;
        private String familyName;

        public String getGivenName() {
            return givenName;
        }

        public void setGivenName(String givenName) {
            this.givenName = givenName;
        }

        public Name withGivenName(String givenName) {
            this.setGivenName(givenName);
            return this;
        }

        public String getFamilyName() {
            return familyName;
        }

        public void setFamilyName(String familyName) {
            this.familyName = familyName;
        }

        public Name withFamilyName(String familyName) {
            this.setFamilyName(familyName);
            return this;
        }
    }

    /**
     * One entry of "emails"; only the address ("value") is kept.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScimEmail implements Serializable {
        private String email;

        @JsonProperty("value")
        public String getEmail() {
            return email;
        }

        @JsonProperty("value")
        public void setEmail(String email) {
            this.email = email;
        }

        public ScimEmail withEmail(String email) {
            this.setEmail(email);
            return this;
        }
    }

    /**
     * A group, either as an entry of a user's "groups" ("value", "display") or as a group resource
     * ("id", "displayName").
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScimUserGroup implements Serializable {
        private String groupId;
        private String groupName;
        private String domain;

        /**
         * On reading, either "value" or "id" fills groupId. On writing, only "value" is produced,
         * because JsonAlias affects deserialization only.
         */
        @JsonProperty("value")
        @JsonAlias("id")
        public String getGroupId() {
            return groupId;
        }

        @JsonProperty("value")
        @JsonAlias("id")
        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        /**
         * Likewise, "display" or "displayName" fills groupName on reading, but it is always
         * written as "display".
         */
        @JsonProperty("display")
        @JsonAlias("displayName")
        public String getGroupName() {
            return groupName;
        }

        @JsonProperty("display")
        @JsonAlias("displayName")
        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        /**
         * Has no annotation, so it binds from a plain "domain" key. UserGroupScimOperations fills
         * it from the group extension or from the business group's domain.
         */
        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }
    }

    /**
     * One entry of "roles"; the role name is the "value".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScimRole implements Serializable {
        private String role;

        @JsonProperty("value")
        public String getRole() {
            return role;
        }

        @JsonProperty("value")
        public void setRole(String role) {
            this.role = role;
        }
    }

    /**
     * The SCIM "meta" attribute; only the last modification time is kept.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScimMetadata implements Serializable {
        private Date lastModified;

        public Date getLastModified() {
            return lastModified;
        }

        public void setLastModified(Date lastModified) {
            this.lastModified = lastModified;
        }

        public ScimMetadata withLastModified(Date lastModified) {
            this.setLastModified(lastModified);
            return this;
        }
    }

    /**
     * The workspace user extension: domain, user principal name and directory type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WorkspaceExtensions implements Serializable {
        private String domain;
        /**
         * Unlike domain, these two fields have no with-method and are set through plain setters.
         */
        private String userPrincipalName;
        private String directoryType;

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public WorkspaceExtensions withDomain(String domain) {
            this.setDomain(domain);
            return this;
        }

        public String getUserPrincipalName() {
            return userPrincipalName;
        }

        public void setUserPrincipalName(String userPrincipalName) {
            this.userPrincipalName = userPrincipalName;
        }

        public String getDirectoryType() {
            return directoryType;
        }

        public void setDirectoryType(String directoryType) {
            this.directoryType = directoryType;
        }
    }

    /**
     * The internal workspace extension: the user's row id.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WorkspaceInternalExtensions implements Serializable {
        /**
         * UserGroupScimOperations.fromUserResource fills this from the internal user id of the
         * access-service extension. It is set only when that attribute survived trimming.
         */
        private String userRowId;

        public String getUserRowId() {
            return userRowId;
        }

        public void setUserRowId(String userRowId) {
            this.userRowId = userRowId;
        }
    }
}
