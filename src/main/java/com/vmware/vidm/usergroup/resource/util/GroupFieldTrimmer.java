/*
 * Spring component that sets up FieldTrimmer for SCIM groups, with the core GroupResource schema
 * and WorkspaceGroupSchemaExtension as the one extension schema.
 */
package com.vmware.vidm.usergroup.resource.util;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.common.types.SchemaResource;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.vmware.vidm.usergroup.scim2.WorkspaceGroupSchemaExtension;

import java.beans.IntrospectionException;

import org.springframework.stereotype.Component;

/**
 * Group specific field trimmer
 */
@Component
public class GroupFieldTrimmer extends FieldTrimmer {

    /**
     * Failures while reading a schema or building attribute paths propagate, so creating the bean
     * fails.
     */
    public GroupFieldTrimmer() throws IntrospectionException, BadRequestException {
        super(
                SchemaUtils.getSchema(GroupResource.class),
                new SchemaResource[] {SchemaUtils.getSchema(WorkspaceGroupSchemaExtension.class)},
                "Workspace Group Resource");
    }
}
