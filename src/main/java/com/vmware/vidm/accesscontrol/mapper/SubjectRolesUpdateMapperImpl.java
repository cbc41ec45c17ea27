/*
 * Implements the role-update mapping between REST media and the request model. An update holds an
 * assign set and a remove set of bulk entries, and each entry holds a list of per-role assignments
 * with a role name, an expiry and a set of resources. Conversion walks that nesting through set,
 * entry, list and element helpers, and expiry values pass through the injected DateTimeMapper in
 * each direction. Each property is null-checked before its setter, so a null source value leaves
 * the target's constructor default in place rather than writing null.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.roleassignment.BaseAssignmentBulkRequest;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignment;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectRoleAssignment;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectRolesUpdateRequest;
import com.vmware.vidm.accesscontrol.subject.AssignmentBulkMedia;
import com.vmware.vidm.accesscontrol.subject.BaseSubjectRoleAssignmentMedia;
import com.vmware.vidm.accesscontrol.subject.SubjectMedia;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleAssignmentMedia;
import com.vmware.vidm.accesscontrol.subject.SubjectRolesUpdateMedia;
import com.vmware.vidm.token.mapper.mapstruct.DateTimeMapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubjectRolesUpdateMapperImpl implements SubjectRolesUpdateMapper {

    /**
     * Injected by Spring and used only for expiresAt: asLocalDataTime inbound and asLong outbound.
     */
    @Autowired
    private DateTimeMapper dateTimeMapper;

    @Override
    public SubjectRolesUpdateRequest toSubjectRolesUpdateRequest(SubjectRolesUpdateMedia source) {
        if ( source == null ) {
            return null;
        }

        SubjectRolesUpdateRequest subjectRolesUpdateRequest = new SubjectRolesUpdateRequest();

        // The assign and remove sets share one helper and are mapped independently; a null set
        // comes back null and its setter is skipped.
        Set<BaseAssignmentBulkRequest> set =
                subjectRoleAssignmentMediaSetToBaseAssignmentBulkRequestSet( source.getAssignRoles() );
        if ( set != null ) {
            subjectRolesUpdateRequest.setAssignRoles( set );
        }
        Set<BaseAssignmentBulkRequest> set1 =
                subjectRoleAssignmentMediaSetToBaseAssignmentBulkRequestSet( source.getRemoveRoles() );
        if ( set1 != null ) {
            subjectRolesUpdateRequest.setRemoveRoles( set1 );
        }

        return subjectRolesUpdateRequest;
    }

    @Override
    public BaseAssignmentBulkRequest toAssignmentBulkRequest(AssignmentBulkMedia source) {
        if ( source == null ) {
            return null;
        }

        BaseAssignmentBulkRequest baseAssignmentBulkRequest = new BaseAssignmentBulkRequest();

        // Uses the List1 helper, which performs the same per-element conversion as the unsuffixed
        // helper used for set entries.
        List<SubjectRoleAssignment> list = baseSubjectRoleAssignmentMediaListToSubjectRoleAssignmentList1(
                source.getRoles() );
        if ( list != null ) {
            baseAssignmentBulkRequest.setRoles( list );
        }

        return baseAssignmentBulkRequest;
    }

    @Override
    public SubjectRoleAssignment toSubjectRoleAssignment(BaseSubjectRoleAssignmentMedia source) {
        if ( source == null ) {
            return null;
        }

        SubjectRoleAssignment subjectRoleAssignment = new SubjectRoleAssignment();

        // The expiry is converted only when present, so an assignment without one keeps whatever
        // the SubjectRoleAssignment constructor sets.
        if ( source.getExpiresAt() != null ) {
            subjectRoleAssignment.setExpiresAt( dateTimeMapper.asLocalDataTime( source.getExpiresAt() ) );
        }
        if ( source.getRoleName() != null ) {
            subjectRoleAssignment.setRoleName( source.getRoleName() );
        }
        // The resource set is copied into a LinkedHashSet, keeping the source iteration order and
        // detaching the model from the media's set.
        Set<String> set = source.getResources();
        if ( set != null ) {
            subjectRoleAssignment.setResources( new LinkedHashSet<String>( set ) );
        }

        return subjectRoleAssignment;
    }

    @Override
    public SubjectAssignment toSubjectAssignment(SubjectMedia source) {
        if ( source == null ) {
            return null;
        }

        SubjectAssignment subjectAssignment = new SubjectAssignment();

        if ( source.getId() != null ) {
            subjectAssignment.setId( source.getId() );
        }
        // The type is converted only when present, so map's null branch is not reached from here.
        // An unmatched constant still throws from valueOf.
        if ( source.getType() != null ) {
            subjectAssignment.setType( map( source.getType() ) );
        }

        return subjectAssignment;
    }

    @Override
    public SubjectRolesUpdateMedia toSubjectRolesUpdateMedia(SubjectRolesUpdateRequest source) {
        if ( source == null ) {
            return null;
        }

        SubjectRolesUpdateMedia subjectRolesUpdateMedia = new SubjectRolesUpdateMedia();

        // Outbound mirror of the request mapping: each bulk request becomes a
        // SubjectRoleAssignmentMedia whose roles are BaseSubjectRoleAssignmentMedia.
        Set<SubjectRoleAssignmentMedia> set = baseAssignmentBulkRequestSetToSubjectRoleAssignmentMediaSet(
                source.getAssignRoles() );
        if ( set != null ) {
            subjectRolesUpdateMedia.setAssignRoles( set );
        }
        Set<SubjectRoleAssignmentMedia> set1 = baseAssignmentBulkRequestSetToSubjectRoleAssignmentMediaSet(
                source.getRemoveRoles() );
        if ( set1 != null ) {
            subjectRolesUpdateMedia.setRemoveRoles( set1 );
        }

        return subjectRolesUpdateMedia;
    }

    protected List<SubjectRoleAssignment> baseSubjectRoleAssignmentMediaListToSubjectRoleAssignmentList(
            List<BaseSubjectRoleAssignmentMedia> list) {
        if ( list == null ) {
            return null;
        }

        List<SubjectRoleAssignment> list1 = new ArrayList<SubjectRoleAssignment>( list.size() );
        for ( BaseSubjectRoleAssignmentMedia baseSubjectRoleAssignmentMedia : list ) {
            list1.add( toSubjectRoleAssignment( baseSubjectRoleAssignmentMedia ) );
        }

        return list1;
    }

    /**
     * Converts one set entry into a bulk request by mapping its role list; a null list leaves the
     * request's roles at their default.
     */
    protected BaseAssignmentBulkRequest subjectRoleAssignmentMediaToBaseAssignmentBulkRequest(SubjectRoleAssignmentMedia subjectRoleAssignmentMedia) {
        if ( subjectRoleAssignmentMedia == null ) {
            return null;
        }

        BaseAssignmentBulkRequest baseAssignmentBulkRequest = new BaseAssignmentBulkRequest();

        List<SubjectRoleAssignment> list = baseSubjectRoleAssignmentMediaListToSubjectRoleAssignmentList(
                subjectRoleAssignmentMedia.getRoles() );
        if ( list != null ) {
            baseAssignmentBulkRequest.setRoles( list );
        }

        return baseAssignmentBulkRequest;
    }

    protected Set<BaseAssignmentBulkRequest> subjectRoleAssignmentMediaSetToBaseAssignmentBulkRequestSet(Set<SubjectRoleAssignmentMedia> set) {
        if ( set == null ) {
            return null;
        }

        // Capacity is size / 0.75 + 1 with a floor of 16, so filling the set does not trigger a
        // resize at the default load factor. For example, 30 entries give 40 + 1 = 41, and 3
        // entries give max(5, 16) = 16.
        Set<BaseAssignmentBulkRequest> set1 = new LinkedHashSet<BaseAssignmentBulkRequest>( Math.max(
                (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SubjectRoleAssignmentMedia subjectRoleAssignmentMedia : set ) {
            // Insertion follows the source set's iteration order. Converted entries that are equal
            // by their equals method collapse into one, because Set.add drops duplicates.
            set1.add( subjectRoleAssignmentMediaToBaseAssignmentBulkRequest( subjectRoleAssignmentMedia ) );
        }

        return set1;
    }

    protected List<SubjectRoleAssignment> baseSubjectRoleAssignmentMediaListToSubjectRoleAssignmentList1(List<BaseSubjectRoleAssignmentMedia> list) {
        if ( list == null ) {
            return null;
        }

        List<SubjectRoleAssignment> list1 = new ArrayList<SubjectRoleAssignment>( list.size() );
        for ( BaseSubjectRoleAssignmentMedia baseSubjectRoleAssignmentMedia : list ) {
            list1.add( toSubjectRoleAssignment( baseSubjectRoleAssignmentMedia ) );
        }

        return list1;
    }

    /**
     * Outbound per-role conversion: the role name and expiry are set only when non-null, and the
     * resource set is copied in source order.
     */
    protected BaseSubjectRoleAssignmentMedia subjectRoleAssignmentToBaseSubjectRoleAssignmentMedia(SubjectRoleAssignment subjectRoleAssignment) {
        if ( subjectRoleAssignment == null ) {
            return null;
        }

        BaseSubjectRoleAssignmentMedia baseSubjectRoleAssignmentMedia = new BaseSubjectRoleAssignmentMedia();

        if ( subjectRoleAssignment.getRoleName() != null ) {
            baseSubjectRoleAssignmentMedia.setRoleName( subjectRoleAssignment.getRoleName() );
        }
        if ( subjectRoleAssignment.getExpiresAt() != null ) {
            baseSubjectRoleAssignmentMedia.setExpiresAt( dateTimeMapper.asLong( subjectRoleAssignment.getExpiresAt() ) );
        }
        Set<String> set = subjectRoleAssignment.getResources();
        if ( set != null ) {
            baseSubjectRoleAssignmentMedia.setResources( new LinkedHashSet<String>( set ) );
        }

        return baseSubjectRoleAssignmentMedia;
    }

    protected List<BaseSubjectRoleAssignmentMedia> subjectRoleAssignmentListToBaseSubjectRoleAssignmentMediaList(List<SubjectRoleAssignment> list) {
        if ( list == null ) {
            return null;
        }

        List<BaseSubjectRoleAssignmentMedia> list1 = new ArrayList<BaseSubjectRoleAssignmentMedia>( list.size() );
        for ( SubjectRoleAssignment subjectRoleAssignment : list ) {
            list1.add( subjectRoleAssignmentToBaseSubjectRoleAssignmentMedia( subjectRoleAssignment ) );
        }

        return list1;
    }

    /**
     * Turns one bulk request back into media by converting its role list; a null list leaves the
     * media roles unset.
     */
    protected SubjectRoleAssignmentMedia baseAssignmentBulkRequestToSubjectRoleAssignmentMedia(BaseAssignmentBulkRequest baseAssignmentBulkRequest) {
        if ( baseAssignmentBulkRequest == null ) {
            return null;
        }

        SubjectRoleAssignmentMedia subjectRoleAssignmentMedia = new SubjectRoleAssignmentMedia();

        List<BaseSubjectRoleAssignmentMedia> list = subjectRoleAssignmentListToBaseSubjectRoleAssignmentMediaList(
                baseAssignmentBulkRequest.getRoles() );
        if ( list != null ) {
            subjectRoleAssignmentMedia.setRoles( list );
        }

        return subjectRoleAssignmentMedia;
    }

    protected Set<SubjectRoleAssignmentMedia> baseAssignmentBulkRequestSetToSubjectRoleAssignmentMediaSet(Set<BaseAssignmentBulkRequest> set) {
        if ( set == null ) {
            return null;
        }

        // Same capacity formula as the inbound set helper; for example, 12 entries give 12 / 0.75
        // + 1 = 17.
        Set<SubjectRoleAssignmentMedia> set1 = new LinkedHashSet<SubjectRoleAssignmentMedia>( Math.max(
                (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( BaseAssignmentBulkRequest baseAssignmentBulkRequest : set ) {
            set1.add( baseAssignmentBulkRequestToSubjectRoleAssignmentMedia( baseAssignmentBulkRequest ) );
        }

        return set1;
    }
}
