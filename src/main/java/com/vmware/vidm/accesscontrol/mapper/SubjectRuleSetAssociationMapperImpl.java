/*
 * Converts rule-set association models into their transfer form, and subject-type transfer
 * constants into model constants. toMedia passes the association list to the list helper, which
 * calls the per-item helper once for each element. toSubjectType is a separate
 * constant-by-constant switch. Each method returns null for null input rather than throwing.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.SubjectRuleSetAssociationTO;
import com.vmware.vidm.accesscontrol.SubjectRuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociation;
import com.vmware.vidm.accesscontrol.model.SubjectRuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SubjectRuleSetAssociationMapperImpl implements SubjectRuleSetAssociationMapper {

    @Override
    public SubjectRuleSetAssociationsMedia toMedia(SubjectRuleSetAssociations restAssociations) {
        if ( restAssociations == null ) {
            return null;
        }

        SubjectRuleSetAssociationsMedia subjectRuleSetAssociationsMedia = new SubjectRuleSetAssociationsMedia();

        // Results are appended to the list the new media already exposes, not set as a new list;
        // if that getter returns null, nothing is copied and the media comes back empty.
        if ( subjectRuleSetAssociationsMedia.getSubjectAssociationTO() != null ) {
            List<SubjectRuleSetAssociationTO> list = subjectRuleSetAssociationListToSubjectRuleSetAssociationTOList( restAssociations.getAssociations() );
            // A null source association list yields null here, so the media's list is left as it
            // was.
            if ( list != null ) {
                subjectRuleSetAssociationsMedia.getSubjectAssociationTO().addAll( list );
            }
        }

        return subjectRuleSetAssociationsMedia;
    }

    @Override
    public SubjectType toSubjectType(SubjectTypeTO subjectTO) {
        if ( subjectTO == null ) {
            return null;
        }

        SubjectType enumType;

        // Constants map by identical name, so SubjectTypeTO.group becomes SubjectType.group; a
        // constant not listed in the cases reaches default and throws IllegalArgumentException.
        switch ( subjectTO ) {
            case user: enumType = SubjectType.user;
            break;
            case group: enumType = SubjectType.group;
            break;
            case client: enumType = SubjectType.client;
            break;
            case resource: enumType = SubjectType.resource;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + subjectTO );
        }

        return enumType;
    }

    /**
     * Copies only the rule set id and the subject UUID into a fresh object for each element.
     */
    protected SubjectRuleSetAssociationTO subjectRuleSetAssociationToSubjectRuleSetAssociationTO(SubjectRuleSetAssociation subjectRuleSetAssociation) {
        if ( subjectRuleSetAssociation == null ) {
            return null;
        }

        SubjectRuleSetAssociationTO subjectRuleSetAssociationTO = new SubjectRuleSetAssociationTO();

        subjectRuleSetAssociationTO.setRuleSetId( subjectRuleSetAssociation.getRuleSetId() );
        subjectRuleSetAssociationTO.setSubjectUUID( subjectRuleSetAssociation.getSubjectUUID() );

        return subjectRuleSetAssociationTO;
    }

    protected List<SubjectRuleSetAssociationTO> subjectRuleSetAssociationListToSubjectRuleSetAssociationTOList(List<SubjectRuleSetAssociation> list) {
        if ( list == null ) {
            return null;
        }

        // Sized to the source list; an empty source gives an empty list, and a null element
        // becomes a null entry because the per-item helper returns null for it.
        List<SubjectRuleSetAssociationTO> list1 = new ArrayList<SubjectRuleSetAssociationTO>( list.size() );
        for ( SubjectRuleSetAssociation subjectRuleSetAssociation : list ) {
            list1.add( subjectRuleSetAssociationToSubjectRuleSetAssociationTO( subjectRuleSetAssociation ) );
        }

        return list1;
    }
}
