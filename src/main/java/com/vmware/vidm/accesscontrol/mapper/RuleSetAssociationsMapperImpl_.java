/*
 * Converts rule-set association data between the REST media and transfer types and the internal
 * model types, field by field. The UUID lists for users, groups, clients and resources are copied
 * into new ArrayLists, so the target never shares a list instance with the source, and a null
 * source list leaves the target's list unset. The request and response conversions turn the method
 * through the AssociationMethod enum overloads, and the list overloads call the single-item ones.
 * Every method returns null for a null argument.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.AssociationMethodTO;
import com.vmware.vidm.accesscontrol.AssociationOperationRequestTO;
import com.vmware.vidm.accesscontrol.AssociationOperationResponseTO;
import com.vmware.vidm.accesscontrol.RuleSetAssociationsMedia;
import com.vmware.vidm.accesscontrol.model.AssociationMethod;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociations;
import com.vmware.vidm.accesscontrol.model.RuleSetAssociationsOperationsResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under the "delegate" qualifier, so code that asks for RuleSetAssociationsMapper with
 * that qualifier receives this mapper.
 */
@Component
@Qualifier("delegate")
public class RuleSetAssociationsMapperImpl_ implements RuleSetAssociationsMapper {

    /**
     * Copies only the rule-set id and the four UUID lists from the model into a new media object.
     */
    @Override
    public RuleSetAssociationsMedia toMedia(RuleSetAssociations ruleSetAssociations) {
        if ( ruleSetAssociations == null ) {
            return null;
        }

        RuleSetAssociationsMedia ruleSetAssociationsMedia = new RuleSetAssociationsMedia();

        ruleSetAssociationsMedia.setRuleSetId( ruleSetAssociations.getRuleSetId() );
        List<UUID> list = ruleSetAssociations.getUsers();
        if ( list != null ) {
            // A fresh copy, so adding to or removing from the media's users list afterwards leaves
            // the model's list unchanged, and the reverse holds too.
            ruleSetAssociationsMedia.setUsers( new ArrayList<UUID>( list ) );
        }
        List<UUID> list1 = ruleSetAssociations.getGroups();
        if ( list1 != null ) {
            ruleSetAssociationsMedia.setGroups( new ArrayList<UUID>( list1 ) );
        }
        List<UUID> list2 = ruleSetAssociations.getClients();
        if ( list2 != null ) {
            ruleSetAssociationsMedia.setClients( new ArrayList<UUID>( list2 ) );
        }
        List<UUID> list3 = ruleSetAssociations.getResources();
        if ( list3 != null ) {
            ruleSetAssociationsMedia.setResources( new ArrayList<UUID>( list3 ) );
        }

        return ruleSetAssociationsMedia;
    }

    /**
     * Mirror of toMedia: copies the id and the four lists back into a new model object.
     */
    @Override
    public RuleSetAssociations fromMedia(RuleSetAssociationsMedia ruleSetAssociationsMedia) {
        if ( ruleSetAssociationsMedia == null ) {
            return null;
        }

        RuleSetAssociations ruleSetAssociations = new RuleSetAssociations();

        ruleSetAssociations.setRuleSetId( ruleSetAssociationsMedia.getRuleSetId() );
        List<UUID> list = ruleSetAssociationsMedia.getUsers();
        if ( list != null ) {
            ruleSetAssociations.setUsers( new ArrayList<UUID>( list ) );
        }
        List<UUID> list1 = ruleSetAssociationsMedia.getGroups();
        if ( list1 != null ) {
            ruleSetAssociations.setGroups( new ArrayList<UUID>( list1 ) );
        }
        List<UUID> list2 = ruleSetAssociationsMedia.getClients();
        if ( list2 != null ) {
            ruleSetAssociations.setClients( new ArrayList<UUID>( list2 ) );
        }
        List<UUID> list3 = ruleSetAssociationsMedia.getResources();
        if ( list3 != null ) {
            ruleSetAssociations.setResources( new ArrayList<UUID>( list3 ) );
        }

        return ruleSetAssociations;
    }

    /**
     * Builds a model from an association request by converting the method through
     * fromMedia(AssociationMethodTO) and copying the four lists; the rule-set id is left unset
     * here.
     */
    @Override
    public RuleSetAssociations fromMedia(AssociationOperationRequestTO association) {
        if ( association == null ) {
            return null;
        }

        RuleSetAssociations ruleSetAssociations = new RuleSetAssociations();

        // A null method on the request stays null, because the enum overload returns null for
        // null.
        ruleSetAssociations.setMethod( fromMedia( association.getAssociationMethodTO() ) );
        List<UUID> list = association.getUsers();
        if ( list != null ) {
            ruleSetAssociations.setUsers( new ArrayList<UUID>( list ) );
        }
        List<UUID> list1 = association.getGroups();
        if ( list1 != null ) {
            ruleSetAssociations.setGroups( new ArrayList<UUID>( list1 ) );
        }
        List<UUID> list2 = association.getClients();
        if ( list2 != null ) {
            ruleSetAssociations.setClients( new ArrayList<UUID>( list2 ) );
        }
        List<UUID> list3 = association.getResources();
        if ( list3 != null ) {
            ruleSetAssociations.setResources( new ArrayList<UUID>( list3 ) );
        }

        return ruleSetAssociations;
    }

    /**
     * Maps each request in order, so the result has the input's size: an empty input gives an
     * empty list, and a null element becomes a null entry.
     */
    @Override
    public List<RuleSetAssociations> fromMedia(List<AssociationOperationRequestTO> association) {
        if ( association == null ) {
            return null;
        }

        // Sized to the input so the list does not have to grow while elements are added.
        List<RuleSetAssociations> list = new ArrayList<RuleSetAssociations>( association.size() );
        for ( AssociationOperationRequestTO associationOperationRequestTO : association ) {
            list.add( fromMedia( associationOperationRequestTO ) );
        }

        return list;
    }

    /**
     * Translates the model method enum to the transfer enum by matching constant: POST to POST and
     * DELETE to DELETE.
     */
    @Override
    public AssociationMethodTO toMedia(AssociationMethod associationMethod) {
        if ( associationMethod == null ) {
            return null;
        }

        AssociationMethodTO associationMethodTO_;

        switch ( associationMethod ) {
            case POST: associationMethodTO_ = AssociationMethodTO.POST;
            break;
            case DELETE: associationMethodTO_ = AssociationMethodTO.DELETE;
            break;
            // Any constant other than POST and DELETE raises IllegalArgumentException instead of
            // quietly mapping to null.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + associationMethod );
        }

        return associationMethodTO_;
    }

    @Override
    public AssociationMethod fromMedia(AssociationMethodTO associationMethodTO) {
        if ( associationMethodTO == null ) {
            return null;
        }

        AssociationMethod associationMethod;

        // The same two-entry table in reverse, so this overload and toMedia(AssociationMethod)
        // must be kept in step whenever either enum gains a constant.
        switch ( associationMethodTO ) {
            case POST: associationMethod = AssociationMethod.POST;
            break;
            case DELETE: associationMethod = AssociationMethod.DELETE;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + associationMethodTO );
        }

        return associationMethod;
    }

    /**
     * Builds the per-item result of an association operation from the method, the four UUID lists,
     * and the code, reason key and reason, which are copied as they are.
     */
    @Override
    public AssociationOperationResponseTO toMedia(RuleSetAssociationsOperationsResponse association) {
        if ( association == null ) {
            return null;
        }

        AssociationOperationResponseTO associationOperationResponseTO = new AssociationOperationResponseTO();

        // Goes through toMedia(AssociationMethod), so a response carrying a method other than POST
        // or DELETE makes the whole conversion throw.
        associationOperationResponseTO.setAssociationMethod( toMedia( association.getMethod() ) );
        List<UUID> list = association.getUsers();
        if ( list != null ) {
            associationOperationResponseTO.setUsers( new ArrayList<UUID>( list ) );
        }
        List<UUID> list1 = association.getGroups();
        if ( list1 != null ) {
            associationOperationResponseTO.setGroups( new ArrayList<UUID>( list1 ) );
        }
        List<UUID> list2 = association.getClients();
        if ( list2 != null ) {
            associationOperationResponseTO.setClients( new ArrayList<UUID>( list2 ) );
        }
        List<UUID> list3 = association.getResources();
        if ( list3 != null ) {
            associationOperationResponseTO.setResources( new ArrayList<UUID>( list3 ) );
        }
        associationOperationResponseTO.setCode( association.getCode() );
        associationOperationResponseTO.setReasonKey( association.getReasonKey() );
        associationOperationResponseTO.setReason( association.getReason() );

        return associationOperationResponseTO;
    }

    /**
     * Converts each response in input order and keeps the list size; null in gives null out.
     */
    @Override
    public List<AssociationOperationResponseTO> toMedia(List<RuleSetAssociationsOperationsResponse> association) {
        if ( association == null ) {
            return null;
        }

        List<AssociationOperationResponseTO> list = new ArrayList<AssociationOperationResponseTO>( association.size() );
        for ( RuleSetAssociationsOperationsResponse ruleSetAssociationsOperationsResponse : association ) {
            list.add( toMedia( ruleSetAssociationsOperationsResponse ) );
        }

        return list;
    }
}
