/*
 * Builds, once at class load, a SCIM user descriptor that adds the workspace and workspace
 * internal attributes to the SDK's core user attributes. It also exposes the schema URNs and
 * attribute names that UserResource and ScimOperations use to read users. The static block needs
 * the attribute lists already set, and the textual order of the static initializers guarantees
 * that. userDescriptorWithAttributes builds a user descriptor from any attribute set, and the
 * tenant URN helper names the per-tenant extension.
 */
package com.vmware.workspace.scim;

import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.CoreSchema;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.SCIMConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * SCIM 1.x schema of the users served by the legacy directory service: the core user with the
 * enterprise extension, the workspace extension (domain, directory, UPN, pre-hire flag) and the
 * workspace internal extension (userRowId). Custom attributes live in a per-tenant extension.
 */
public final class WorkspaceSchema {

    public static final String WORKSPACE_SCHEMA_URN = "urn:scim:schemas:extension:workspace:1.0";
    public static final String WORKSPACE_INTERNAL_SCHEMA_URN = "urn:scim:schemas:extension:workspace:internal:1.0";
    private static final String WORKSPACE_TENANT_SCHEMA_URN_PREFIX = "urn:scim:schemas:extension:workspace:tenant:";
    /**
     * Placed after the tenant id, so every tenant URN ends with the same version as the fixed
     * workspace schemas.
     */
    private static final String SCHEMA_VERSION_SUFFIX = ":1.0";

    public static final String DOMAIN = "domain";
    public static final String DIRECTORY_UUID = "directoryUuid";
    public static final String USER_PRINCIPAL_NAME = "userPrincipalName";
    public static final String IS_USER_IN_PRE_HIRE_GROUP = "isUserInPreHireGroup";
    public static final String USER_ROW_ID = "userRowId";

    private static final String USER_RESOURCE_NAME = "User";
    private static final String USER_RESOURCE_DESCRIPTION = "SCIM core resource for representing users";
    private static final String USER_ENDPOINT = "Users";

    /**
     * The three flags passed to createAttribute mark each attribute read-only, not required and
     * not case-exact.
     */
    private static final List<AttributeDescriptor> WORKSPACE_ATTRIBUTES = List.of(
            AttributeDescriptor.createAttribute(DOMAIN, AttributeDescriptor.DataType.STRING,
                    "Domain of the user", WORKSPACE_SCHEMA_URN, true, false, false),
            AttributeDescriptor.createAttribute(DIRECTORY_UUID, AttributeDescriptor.DataType.STRING,
                    "Id of the directory of the user", WORKSPACE_SCHEMA_URN, true, false, false),
            AttributeDescriptor.createAttribute(USER_PRINCIPAL_NAME, AttributeDescriptor.DataType.STRING,
                    "User principal name", WORKSPACE_SCHEMA_URN, true, false, false),
            AttributeDescriptor.createAttribute(IS_USER_IN_PRE_HIRE_GROUP, AttributeDescriptor.DataType.BOOLEAN,
                    "Whether the user is in the pre-hire group", WORKSPACE_SCHEMA_URN, true, false, false));

    private static final List<AttributeDescriptor> WORKSPACE_INTERNAL_ATTRIBUTES = List.of(
            AttributeDescriptor.createAttribute(USER_ROW_ID, AttributeDescriptor.DataType.STRING,
                    "Internal row id of the user", WORKSPACE_INTERNAL_SCHEMA_URN, true, false, false));

    private static final ResourceDescriptor EXTENDED_USER_DESCRIPTOR_WITH_WORKSPACE_INTERNAL;

    static {
        // Copying into a new list keeps the additions out of the SDK's shared core descriptor; the
        // resulting order is core, then workspace, then internal.
        final List<AttributeDescriptor> attributes = new ArrayList<>(CoreSchema.USER_DESCRIPTOR.getAttributes());
        attributes.addAll(WORKSPACE_ATTRIBUTES);
        attributes.addAll(WORKSPACE_INTERNAL_ATTRIBUTES);
        EXTENDED_USER_DESCRIPTOR_WITH_WORKSPACE_INTERNAL = userDescriptorWithAttributes(attributes);
    }

    private WorkspaceSchema() {
    }

    /**
     * The user descriptor with the core, enterprise, workspace and workspace internal attributes.
     */
    public static ResourceDescriptor getExtendedUserDescriptorWithWorkspaceInternal() {
        // Returns the same shared descriptor on every call rather than building a new one.
        return EXTENDED_USER_DESCRIPTOR_WITH_WORKSPACE_INTERNAL;
    }

    /**
     * A user descriptor holding exactly the given attributes.
     */
    public static ResourceDescriptor userDescriptorWithAttributes(final Collection<AttributeDescriptor> attributes) {
        // Every descriptor built here is named User and bound to the core schema URN and the Users
        // endpoint; only the attributes differ.
        return ResourceDescriptor.create(USER_RESOURCE_NAME, USER_RESOURCE_DESCRIPTION, SCIMConstants.SCHEMA_URI_CORE,
                USER_ENDPOINT, attributes.toArray(new AttributeDescriptor[0]));
    }

    /**
     * Schema URN of the custom user attributes of a tenant, e.g.
     * "urn:scim:schemas:extension:workspace:tenant:acme:1.0".
     */
    public static String getWorkspaceTenantSchemaExtensionUrn(final String tenantId) {
        // For tenant id t1 this gives urn:scim:schemas:extension:workspace:tenant:t1:1.0; the id
        // is inserted as given.
        return WORKSPACE_TENANT_SCHEMA_URN_PREFIX + tenantId + SCHEMA_VERSION_SUFFIX;
    }
}
