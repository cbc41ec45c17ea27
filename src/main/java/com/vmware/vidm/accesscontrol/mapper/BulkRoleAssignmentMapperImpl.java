/*
 * Carries out the bulk role-assignment conversions as a Spring bean. The top-level methods walk
 * down the nested structure. A bulk request maps its assign and remove sets through
 * toAssignmentBulkRequest, which maps role and subject collections element by element through
 * toSubjectRoleAssignment and toSubjectAssignment. Results travel the other way, each model result
 * becoming a response entry. Every method returns null for null input, and the collection helpers
 * keep null elements as null entries.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.roleassignment.AssignmentBulkRequest;
import com.vmware.vidm.accesscontrol.model.roleassignment.BulkRoleAssignmentRequest;
import com.vmware.vidm.accesscontrol.model.roleassignment.BulkSubjectRoleAssignmentResult;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignment;
import com.vmware.vidm.accesscontrol.model.roleassignment.SubjectRoleAssignment;
import com.vmware.vidm.accesscontrol.subject.AssignmentBulkMedia;
import com.vmware.vidm.accesscontrol.subject.BaseSubjectRoleAssignmentMedia;
import com.vmware.vidm.accesscontrol.subject.BulkRoleAssignmentMedia;
import com.vmware.vidm.accesscontrol.subject.BulkSubjectRoleResultMedia;
import com.vmware.vidm.accesscontrol.subject.SubjectAssignmentResult;
import com.vmware.vidm.accesscontrol.subject.SubjectMedia;
import com.vmware.vidm.token.mapper.mapstruct.DateTimeMapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BulkRoleAssignmentMapperImpl implements BulkRoleAssignmentMapper {

    /**
     * Converts expiry times from the media into the model's date-time type. It is field-injected,
     * so the mapper has to come from the Spring context; an instance built with new would have it
     * null.
     */
    @Autowired
    private DateTimeMapper dateTimeMapper;

    @Override
    public BulkRoleAssignmentRequest toBulkRoleAssignmentRequest(BulkRoleAssignmentMedia bulkRoleAssignmentMedia) {
        if ( bulkRoleAssignmentMedia == null ) {
            return null;
        }

        BulkRoleAssignmentRequest bulkRoleAssignmentRequest = new BulkRoleAssignmentRequest();

        // Both sets go through the same helper, so assign and remove entries are mapped
        // identically; a null set stays null instead of becoming empty.
        bulkRoleAssignmentRequest.setAssignRoles( assignmentBulkMediaSetToAssignmentBulkRequestSet( bulkRoleAssignmentMedia.getAssignRoles() ) );
        bulkRoleAssignmentRequest.setRemoveRoles( assignmentBulkMediaSetToAssignmentBulkRequestSet( bulkRoleAssignmentMedia.getRemoveRoles() ) );

        return bulkRoleAssignmentRequest;
    }

    @Override
    public AssignmentBulkRequest toAssignmentBulkRequest(AssignmentBulkMedia media) {
        if ( media == null ) {
            return null;
        }

        AssignmentBulkRequest assignmentBulkRequest = new AssignmentBulkRequest();

        assignmentBulkRequest.setRoles( baseSubjectRoleAssignmentMediaListToSubjectRoleAssignmentList( media.getRoles() ) );
        assignmentBulkRequest.setSubjects( subjectMediaSetToSubjectAssignmentSet( media.getSubjects() ) );

        return assignmentBulkRequest;
    }

    @Override
    public SubjectRoleAssignment toSubjectRoleAssignment(BaseSubjectRoleAssignmentMedia media) {
        if ( media == null ) {
            return null;
        }

        SubjectRoleAssignment subjectRoleAssignment = new SubjectRoleAssignment();

        // Expiry is converted only when present, so a missing expiry leaves the model's field
        // unset rather than passing null to the converter.
        if ( media.getExpiresAt() != null ) {
            subjectRoleAssignment.setExpiresAt( dateTimeMapper.asLocalDataTime( media.getExpiresAt() ) );
        }
        // Resources are copied into a LinkedHashSet, which keeps the media's iteration order and
        // detaches the model from the media's set.
        Set<String> set = media.getResources();
        if ( set != null ) {
            subjectRoleAssignment.setResources( new LinkedHashSet<String>( set ) );
        }
        // getRoleName() is dereferenced unconditionally, so a null role name throws
        // NullPointerException; otherwise 'Admin' is stored as 'admin'.
        subjectRoleAssignment.setRoleName( media.getRoleName().toLowerCase() );

        return subjectRoleAssignment;
    }

    @Override
    public SubjectAssignment toSubjectAssignment(SubjectMedia media) {
        if ( media == null ) {
            return null;
        }

        SubjectAssignment subjectAssignment = new SubjectAssignment();

        subjectAssignment.setId( media.getId() );
        // Subject type goes through the interface's default map method.
        subjectAssignment.setType( map( media.getType() ) );

        return subjectAssignment;
    }

    @Override
    public BulkSubjectRoleResultMedia toBulkSubjectRoleResultMedia(BulkSubjectRoleAssignmentResult bulkResult) {
        if ( bulkResult == null ) {
            return null;
        }

        BulkSubjectRoleResultMedia bulkSubjectRoleResultMedia = new BulkSubjectRoleResultMedia();

        bulkSubjectRoleResultMedia.setSubjects( subjectAssignmentResultListToSubjectAssignmentResultList( bulkResult.getSubjects() ) );

        return bulkSubjectRoleResultMedia;
    }

    @Override
    public SubjectAssignmentResult toSubjectAssignmentResult(com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignmentResult bulkResult) {
        if ( bulkResult == null ) {
            return null;
        }

        SubjectAssignmentResult subjectAssignmentResult = new SubjectAssignmentResult();

        subjectAssignmentResult.setId( bulkResult.getId() );
        subjectAssignmentResult.setDisplayName( bulkResult.getDisplayName() );
        subjectAssignmentResult.setRoleName( bulkResult.getRoleName() );
        subjectAssignmentResult.setRoleDisplayName( bulkResult.getRoleDisplayName() );
        subjectAssignmentResult.setReason( bulkResult.getReason() );
        // Status and operation are enums in the model; their constant names are stored, and a null
        // enum leaves the target unset.
        if ( bulkResult.getStatus() != null ) {
            subjectAssignmentResult.setStatus( bulkResult.getStatus().name() );
        }
        subjectAssignmentResult.setType( bulkResult.getType() );
        if ( bulkResult.getOperation() != null ) {
            subjectAssignmentResult.setOperation( bulkResult.getOperation().name() );
        }

        return subjectAssignmentResult;
    }

    protected Set<AssignmentBulkRequest> assignmentBulkMediaSetToAssignmentBulkRequestSet(Set<AssignmentBulkMedia> set) {
        if ( set == null ) {
            return null;
        }

        // The initial capacity lets the set hold every element under the default 0.75 load factor
        // without resizing. For example, 30 elements give (int)(30 / 0.75) + 1 = 41, while 5 give
        // 6 + 1 = 7, which is raised to the floor of 16. Mapped requests that compare equal
        // collapse into one entry.
        Set<AssignmentBulkRequest> set1 = new LinkedHashSet<AssignmentBulkRequest>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( AssignmentBulkMedia assignmentBulkMedia : set ) {
            set1.add( toAssignmentBulkRequest( assignmentBulkMedia ) );
        }

        return set1;
    }

    protected List<SubjectRoleAssignment> baseSubjectRoleAssignmentMediaListToSubjectRoleAssignmentList(List<BaseSubjectRoleAssignmentMedia> list) {
        if ( list == null ) {
            return null;
        }

        // The list is presized to the source size and keeps its order, with one output entry per
        // input entry.
        List<SubjectRoleAssignment> list1 = new ArrayList<SubjectRoleAssignment>( list.size() );
        for ( BaseSubjectRoleAssignmentMedia baseSubjectRoleAssignmentMedia : list ) {
            list1.add( toSubjectRoleAssignment( baseSubjectRoleAssignmentMedia ) );
        }

        return list1;
    }

    protected Set<SubjectAssignment> subjectMediaSetToSubjectAssignmentSet(Set<SubjectMedia> set) {
        if ( set == null ) {
            return null;
        }

        // Same capacity rule as the bulk-request set; subjects that map to equal assignments
        // collapse into one entry.
        Set<SubjectAssignment> set1 = new LinkedHashSet<SubjectAssignment>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SubjectMedia subjectMedia : set ) {
            set1.add( toSubjectAssignment( subjectMedia ) );
        }

        return set1;
    }

    protected List<SubjectAssignmentResult> subjectAssignmentResultListToSubjectAssignmentResultList(List<com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignmentResult> list) {
        if ( list == null ) {
            return null;
        }

        // Order and size follow the model list, with one response entry per result.
        List<SubjectAssignmentResult> list1 = new ArrayList<SubjectAssignmentResult>( list.size() );
        for ( com.vmware.vidm.accesscontrol.model.roleassignment.SubjectAssignmentResult subjectAssignmentResult : list ) {
            list1.add( toSubjectAssignmentResult( subjectAssignmentResult ) );
        }

        return list1;
    }
}
