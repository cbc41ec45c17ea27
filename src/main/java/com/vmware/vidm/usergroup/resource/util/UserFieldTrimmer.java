/*
 * Builds a FieldTrimmer for SCIM users. It derives schema descriptions with SchemaUtils.getSchema
 * from UserResource and three extension classes, then passes them to the superclass constructor
 * together with a display label.
 */
package com.vmware.vidm.usergroup.resource.util;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.types.EnterpriseUserExtension;
import com.unboundid.scim2.common.types.SchemaResource;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.vmware.vidm.usergroup.scim2.AccessServiceUserExtensionSchema;
import com.vmware.vidm.usergroup.scim2.WorkspaceUserSchemaExtension;

import java.beans.IntrospectionException;

import org.springframework.stereotype.Component;

/**
 * Field trimmer for the SCIM UserResource schema together with the workspace,
 * enterprise and access service user extension schemas.
 */
@Component
public class UserFieldTrimmer extends FieldTrimmer {

    /**
     * Schemas are introspected once, at construction. An IntrospectionException or
     * BadRequestException from getSchema propagates out of the constructor, so Spring cannot
     * create this bean if any schema class fails.
     */
    public UserFieldTrimmer() throws IntrospectionException, BadRequestException {
        super(SchemaUtils.getSchema(UserResource.class),
              new SchemaResource[]{SchemaUtils.getSchema(WorkspaceUserSchemaExtension.class),
                                   SchemaUtils.getSchema(EnterpriseUserExtension.class),
                                   SchemaUtils.getSchema(AccessServiceUserExtensionSchema.class)},
              "Workspace User Resource");
    }

}
