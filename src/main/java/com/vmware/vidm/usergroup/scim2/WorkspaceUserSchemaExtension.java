/*
 * Declares the workspace user extension schema for the UnboundID SCIM 2 SDK. It carries directory
 * identity values such as domain, distinguished name and principal name; read-only status data
 * such as last login time, a rule-set flag and provisioning status; and a free-form map of custom
 * attributes. The Attribute annotations give the SDK each value's mutability and when it is
 * returned, but the class itself enforces none of this. A static helper tests by URN prefix
 * whether an attribute path belongs to this extension, and unknown JSON properties are ignored on
 * deserialization.
 */
package com.vmware.vidm.usergroup.scim2;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.unboundid.scim2.common.annotations.Attribute;
import com.unboundid.scim2.common.annotations.Schema;
import com.unboundid.scim2.common.types.AttributeDefinition;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(id = WorkspaceUserSchemaExtension.SCHEMA_URI_WORKSPACE_USER_EXTENSION,
        name = "WorkspaceUserSchemaExtension",
        description = "WS1 Broker User Schema")
public class WorkspaceUserSchemaExtension {

    public static final String WORKSPACE_USER_RESOURCE = "Workspace User Resource";
    /**
     * Also serves as the schema id in the class annotation and as the prefix that
     * isUserWorkspaceExtensionSchema matches.
     */
    public static final String SCHEMA_URI_WORKSPACE_USER_EXTENSION = "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User";

    /**
     * Case-insensitive prefix test. "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain"
     * matches in any letter case, but the access extension URN "...:ws1b:services:access:2.0:User"
     * does not, because it differs after "ws1b:". A null path returns false rather than throwing.
     */
    public static boolean isUserWorkspaceExtensionSchema(final String fullAttributePath) {
        return StringUtils.startsWithIgnoreCase(fullAttributePath,
                                                SCHEMA_URI_WORKSPACE_USER_EXTENSION);
    }

    /**
     * The first four fields (domain, distinguishedName, userPrincipalName and adSourceAnchor) are
     * the only read-write ones; the rest are read-only. Every field compares case-insensitively
     * and none is declared unique.
     */
    @Attribute(description = "The domain of the resource",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String domain;

    @Attribute(description = "The distinguished name of the resource",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String distinguishedName;

    @Attribute(description = "The user principal name of the resource",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String userPrincipalName;

    @Attribute(description = "Source Anchor attribute applicable for Azure AD. "
            + "Attribute is used for identifying user in WS-Fed flows.",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String adSourceAnchor;

    /**
     * Returned only on request, so default SCIM responses omit it.
     */
    @Attribute(description = "The directory uuid of the resource",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_ONLY,
            returned = AttributeDefinition.Returned.REQUEST,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String directoryUuid;

    /**
     * Returned is NEVER, so SCIM responses always leave it out, even though it can be set and read
     * in code.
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
     * A boxed Boolean that starts as false. setHasRuleSet accepts null, after which isHasRuleSet
     * returns null instead of false.
     */
    @Attribute(description = "Used to indicate if a user has an associated ruleset.",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_ONLY,
            returned = AttributeDefinition.Returned.REQUEST,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private Boolean hasRuleSet = false;

    /**
     * java.sql.Timestamp holds no zone; the attribute text asks writers to store UTC.
     */
    @Attribute(description = "Last Login Time of a user, should be in UTC",
               isCaseExact = false,
               mutability = AttributeDefinition.Mutability.READ_ONLY,
               returned = AttributeDefinition.Returned.DEFAULT,
               uniqueness = AttributeDefinition.Uniqueness.NONE)
    private Timestamp lastLoginTime;

    @Attribute(description = "The provisioning status of a user",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_ONLY,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String provisioningStatus;

    @Attribute(description = "The full account identifier of a user",
        isCaseExact = false,
        mutability = AttributeDefinition.Mutability.READ_ONLY,
        returned = AttributeDefinition.Returned.DEFAULT,
        uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String acct;
    
    /**
     * Carries no Attribute annotation, so unlike every other field it has no declared mutability,
     * returned or uniqueness setting.
     */
    private Map<String, String> customAttributes;

    public String getDomain() {
        return domain;
    }

    /**
     * This setter and the ones for distinguished name, principal name, source anchor, custom
     * attributes and directory uuid return this for chaining; the remaining setters return void.
     */
    public WorkspaceUserSchemaExtension setDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public WorkspaceUserSchemaExtension setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
        return this;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public WorkspaceUserSchemaExtension setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
        return this;
    }

    public String getAdSourceAnchor() {
        return adSourceAnchor;
    }

    public WorkspaceUserSchemaExtension setAdSourceAnchor(String adSourceAnchor) {
        this.adSourceAnchor = adSourceAnchor;
        return this;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map show through
     * this object.
     */
    public WorkspaceUserSchemaExtension setCustomAttributes(Map<String, String> customAttributes) {
        this.customAttributes = customAttributes;
        return this;
    }

    public String getDirectoryUuid() {
        return directoryUuid;
    }

    public WorkspaceUserSchemaExtension setDirectoryUuid(String directoryUuid) {
        this.directoryUuid = directoryUuid;
        return this;
    }

    public String getIdFromBroker() {
        return idFromBroker;
    }

    public void setIdFromBroker(String idFromBroker) {
        this.idFromBroker = idFromBroker;
    }

    public Boolean isHasRuleSet() {
        return hasRuleSet;
    }

    public void setHasRuleSet(Boolean hasRuleSet) {
        this.hasRuleSet = hasRuleSet;
    }

    /**
     * Jackson writes the value as a string in this pattern instead of as a numeric
     * epoch-millisecond value.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss.S")
    public Timestamp getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Timestamp lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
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
