/*
 * Declares the Workspace extension schema for SCIM groups: the class-level @Schema and the
 * @Attribute on each field tell the UnboundID SCIM 2 library each attribute's mutability, when it
 * is returned, and that comparisons on it ignore case. Instances hold the attribute values, read
 * and written through the getters and setters. The static helper decides whether a full attribute
 * path falls under this extension's URI.
 */
package com.vmware.vidm.usergroup.scim2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.unboundid.scim2.common.annotations.Attribute;
import com.unboundid.scim2.common.annotations.Schema;
import com.unboundid.scim2.common.types.AttributeDefinition;

import org.apache.commons.lang3.StringUtils;

/**
 * SCIM group extension carrying Workspace-specific attributes; unknown JSON properties are ignored
 * when binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(id = WorkspaceGroupSchemaExtension.SCHEMA_URI_WORKSPACE_GROUP_EXTENSION,
        name = "WorkspaceGroupSchemaExtension",
        description = "WS1 Broker Group Schema")
public class WorkspaceGroupSchemaExtension {

    public static final String SCHEMA_URI_WORKSPACE_GROUP_EXTENSION = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group";

    /**
     * Case-insensitive prefix match on the full path, e.g.
     * "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain". A null path returns false.
     */
    public static boolean isWorkSpaceGroupExtensionSchema(final String fullAttributePath) {
        return StringUtils.startsWithIgnoreCase(fullAttributePath, SCHEMA_URI_WORKSPACE_GROUP_EXTENSION);
    }

    /**
     * Read-write and returned by default, so clients may set it and get it back in responses
     * unless they exclude it; isCaseExact false means comparisons on the value ignore case.
     */
    @Attribute(description = "The domain of the resource",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String domain;

    /**
     * Same settings as domain: clients may write it, it is returned by default, and comparisons
     * ignore case.
     */
    @Attribute(description = "The distinguished name of the resource",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String distinguishedName;

    @Attribute(description = "The description of the resource",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String description;

    /**
     * Read-only to clients, and Returned.REQUEST means it appears in a response only when the
     * request's attributes parameter names it.
     */
    @Attribute(description = "The directory uuid of the resource",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_ONLY,
            returned = AttributeDefinition.Returned.REQUEST,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String directoryUuid;

    /**
     * READ_ONLY together with Returned.NEVER means clients can't write it through the schema and
     * it never appears in a SCIM response.
     */
    @Attribute(description = "The id of the resource in UGS. This value is only set as part of "
            + "outbound provisioning and never returned as part of schema attributes. The value matches "
            + "the id of the entity in UGS.",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_ONLY,
            returned = AttributeDefinition.Returned.NEVER,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String idFromBroker;

    /**
     * Boxed so an unset value stays null instead of defaulting to false; unlike the status fields
     * below, clients may change it.
     */
    @Attribute(description = "Whether the group is active",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private Boolean active;

    /**
     * Read-only to clients but returned by default, so it shows in responses without being
     * settable through SCIM.
     */
    @Attribute(description = "The provisioning status of a group",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_ONLY,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String provisioningStatus;

    /**
     * Same rules as provisioningStatus: shown by default, not writable by clients.
     */
    @Attribute(description = "The full account identifier of a group",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_ONLY,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String acct;

    public String getDomain() {
        return domain;
    }

    /**
     * Returns this so setter calls can be chained.
     */
    public WorkspaceGroupSchemaExtension setDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    /**
     * Returns this, like setDomain; only the setters for domain, distinguishedName, description
     * and directoryUuid chain, and the rest return void.
     */
    public WorkspaceGroupSchemaExtension setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public WorkspaceGroupSchemaExtension setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDirectoryUuid() {
        return directoryUuid;
    }

    public WorkspaceGroupSchemaExtension setDirectoryUuid(String directoryUuid) {
        this.directoryUuid = directoryUuid;
        return this;
    }

    public String getIdFromBroker() {
        return idFromBroker;
    }

    public void setIdFromBroker(String idFromBroker) {
        this.idFromBroker = idFromBroker;
    }

    /**
     * May return null when active was never set, so callers unboxing it to boolean must check for
     * null first.
     */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getProvisioningStatus() {
        return provisioningStatus;
    }

    public void setProvisioningStatus(String provisioningStatus) {
        this.provisioningStatus = provisioningStatus;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(final String acct) {
        this.acct = acct;
    }
}
