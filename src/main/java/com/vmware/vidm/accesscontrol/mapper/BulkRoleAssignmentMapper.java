/*
 * Declares the conversions between bulk role-assignment bodies and the role-assignment model.
 * Incoming media for assign and remove operations become model requests, and model results become
 * response media. Nested types reuse the per-element methods declared here. Dates go through
 * DateTimeMapper, and member types are converted by the default map method.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.roleassignment.AssignmentBulkRequest;
import com.vmware.vidm.accesscontrol.model.roleassignment.BulkRoleAssignmentRequest;
import com.vmware.vidm.accesscontrol.model.roleassignment.BulkSubjectRoleAssignmentResult;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignment;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectRoleAssignment;
import com.vmware.vidm.accesscontrol.subject.AssignmentBulkMedia;
import com.vmware.vidm.accesscontrol.subject.BaseSubjectRoleAssignmentMedia;
import com.vmware.vidm.accesscontrol.subject.BulkRoleAssignmentMedia;
import com.vmware.vidm.accesscontrol.subject.BulkSubjectRoleResultMedia;
import com.vmware.vidm.accesscontrol.subject.MemberType;
import com.vmware.vidm.accesscontrol.subject.SubjectAssignmentResult;
import com.vmware.vidm.accesscontrol.subject.SubjectMedia;
import com.vmware.vidm.token.mapper.mapstruct.DateTimeMapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = DateTimeMapper.class)
public interface BulkRoleAssignmentMapper {

    @Mappings({
            @Mapping(source = "assignRoles", target = "assignRoles"),
            @Mapping(source = "removeRoles", target = "removeRoles")
    })

    BulkRoleAssignmentRequest toBulkRoleAssignmentRequest(BulkRoleAssignmentMedia bulkRoleAssignmentMedia);

    @Mappings({
            @Mapping(source = "roles", target = "roles"),
            @Mapping(source = "subjects", target = "subjects")
    })

    AssignmentBulkRequest toAssignmentBulkRequest(AssignmentBulkMedia media);

    /**
     * Role names are lowercased during mapping, so 'Admin' and 'ADMIN' both become 'admin'. The
     * expression calls getRoleName() directly, so a null role name throws NullPointerException.
     */
    @Mappings({
            @Mapping(source = "expiresAt", target = "expiresAt"),
            @Mapping(target = "roleName", expression = "java(media.getRoleName().toLowerCase())")
    })

    SubjectRoleAssignment toSubjectRoleAssignment(BaseSubjectRoleAssignmentMedia media);


    @Mappings({
            @Mapping(source = "id", target = "id"),
            @Mapping(source = "type", target = "type")

    })

    SubjectAssignment toSubjectAssignment(SubjectMedia media);


    /**
     * Converts by lowercasing the constant name and looking it up in SubjectType, so a constant
     * named GROUP maps to SubjectType.group. Null gives null. A name with no matching SubjectType
     * constant makes valueOf throw IllegalArgumentException.
     */
    default SubjectType map(final MemberType memberType){
        if (memberType == null) {return null;}

        return SubjectType.valueOf(memberType.name().toLowerCase());
    }


    @Mapping(source = "subjects", target = "subjects")
    BulkSubjectRoleResultMedia toBulkSubjectRoleResultMedia(BulkSubjectRoleAssignmentResult bulkResult);

    /**
     * Each result field is copied by name. Status and operation, which are enums in the model, end
     * up as their constant names in the response.
     */
    @Mappings({
            @Mapping(source = "id", target = "id"),
            @Mapping(source = "displayName", target = "displayName"),
            @Mapping(source = "roleName", target = "roleName"),
            @Mapping(source = "roleDisplayName", target = "roleDisplayName"),
            @Mapping(source = "reason", target = "reason"),
            @Mapping(source = "status", target = "status"),
            @Mapping(source = "type", target = "type"),
            @Mapping(source = "operation", target = "operation")
    })
    SubjectAssignmentResult toSubjectAssignmentResult(
            com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignmentResult bulkResult);
}
