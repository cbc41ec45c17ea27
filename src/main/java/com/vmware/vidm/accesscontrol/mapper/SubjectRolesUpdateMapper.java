/*
 * Declares the MapStruct mapping between subject role-update media and the role-assignment request
 * model in both directions, with DateTimeMapper supplying expiry conversions. The ALWAYS
 * null-check strategy tests each source property before its setter is called. RETURN_NULL makes a
 * null source produce a null result.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.roleassignment.BaseAssignmentBulkRequest;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignment;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectRoleAssignment;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectRolesUpdateRequest;
import com.vmware.vidm.accesscontrol.subject.AssignmentBulkMedia;
import com.vmware.vidm.accesscontrol.subject.BaseSubjectRoleAssignmentMedia;
import com.vmware.vidm.accesscontrol.subject.MemberType;
import com.vmware.vidm.accesscontrol.subject.SubjectMedia;
import com.vmware.vidm.accesscontrol.subject.SubjectRolesUpdateMedia;
import com.vmware.vidm.token.mapper.mapstruct.DateTimeMapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;

/**
 * Map SubjectRolesUpdateMedia (in REST request body) to SubjectRolesUpdateRequest (model)
 */
@Mapper(uses = DateTimeMapper.class, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
nullValueMappingStrategy = NullValueMappingStrategy.RETURN_NULL)
public interface SubjectRolesUpdateMapper {

    /**
     * Both role sets are mapped element by element, and a null source set leaves the target set
     * untouched.
     */
    @Mappings({@Mapping(source = "assignRoles", target = "assignRoles"),
            @Mapping(source = "removeRoles", target = "removeRoles")})
    SubjectRolesUpdateRequest toSubjectRolesUpdateRequest(SubjectRolesUpdateMedia source);

    @Mapping(source = "roles", target = "roles")
    BaseAssignmentBulkRequest toAssignmentBulkRequest(AssignmentBulkMedia source);

    /**
     * The expiry is the one field here whose type changes; DateTimeMapper performs that change.
     */
    @Mapping(source = "expiresAt", target = "expiresAt")
    SubjectRoleAssignment toSubjectRoleAssignment(BaseSubjectRoleAssignmentMedia source);

    /**
     * The member type is converted through the map method below.
     */
    @Mappings({@Mapping(source = "id", target = "id"), @Mapping(source = "type", target = "type")})
    SubjectAssignment toSubjectAssignment(SubjectMedia source);

    /**
     * Inverse of SubjectMapper.map: the constant name is lowercased and looked up in SubjectType.
     * A MemberType with no lowercase SubjectType counterpart makes valueOf throw
     * IllegalArgumentException.
     */
    default SubjectType map(MemberType memberType) {
        return memberType == null ? null : SubjectType.valueOf(memberType.name().toLowerCase());
    }

    /**
     * Reverse of toSubjectRolesUpdateRequest, turning a request model back into media for the REST
     * side.
     */
    @Mappings({@Mapping(source = "assignRoles", target = "assignRoles"),
            @Mapping(source = "removeRoles", target = "removeRoles")})
    SubjectRolesUpdateMedia toSubjectRolesUpdateMedia(SubjectRolesUpdateRequest source);
}
