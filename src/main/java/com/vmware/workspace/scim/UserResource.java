/*
 * Wraps the SCIM SDK user so that ScimOperations, which unmarshals through USER_RESOURCE_FACTORY,
 * yields this type. It also adds string getters for three workspace extension attributes and for
 * the enterprise employee number.
 */
package com.vmware.workspace.scim;

import com.unboundid.scim.data.AttributeValueResolver;
import com.unboundid.scim.data.ResourceFactory;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.SCIMConstants;
import com.unboundid.scim.sdk.SCIMObject;

/**
 * A SCIM 1.x user with typed access to the enterprise and workspace extension attributes.
 */
public class UserResource extends com.unboundid.scim.data.UserResource {

    /**
     * Creates workspace users; it hides the factory of the SDK's UserResource.
     */
    public static final ResourceFactory<UserResource> USER_RESOURCE_FACTORY = UserResource::new;

    private static final String EMPLOYEE_NUMBER = "employeeNumber";

    public UserResource(final ResourceDescriptor resourceDescriptor) {
        super(resourceDescriptor);
    }

    /**
     * This two-argument form fits the SDK factory contract, which is why UserResource::new can
     * serve as USER_RESOURCE_FACTORY.
     */
    public UserResource(final ResourceDescriptor resourceDescriptor, final SCIMObject scimObject) {
        super(resourceDescriptor, scimObject);
    }

    public String getDirectoryUuid() {
        return getWorkspaceAttribute(WorkspaceSchema.DIRECTORY_UUID);
    }

    public String getUserPrincipalName() {
        return getWorkspaceAttribute(WorkspaceSchema.USER_PRINCIPAL_NAME);
    }

    public String getDomain() {
        return getWorkspaceAttribute(WorkspaceSchema.DOMAIN);
    }

    /**
     * Unlike the other getters, this one reads from the enterprise extension schema rather than
     * the workspace one.
     */
    public String getEmployeeNumber() {
        return getSingularAttributeValue(SCIMConstants.SCHEMA_URI_ENTERPRISE_EXTENSION, EMPLOYEE_NUMBER,
                AttributeValueResolver.STRING_RESOLVER);
    }

    /**
     * Every workspace getter goes through here, so each one reads a single-valued string under
     * WORKSPACE_SCHEMA_URN.
     */
    private String getWorkspaceAttribute(final String name) {
        return getSingularAttributeValue(WorkspaceSchema.WORKSPACE_SCHEMA_URN, name, AttributeValueResolver.STRING_RESOLVER);
    }
}
