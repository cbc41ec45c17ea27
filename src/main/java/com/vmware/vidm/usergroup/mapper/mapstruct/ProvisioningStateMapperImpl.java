/*
 * Implements the abstract conversions of ProvisioningStateMapper as a Spring bean. It copies
 * provisioning-state fields from the business model into media objects and converts the last-error
 * part in both directions. The list method runs each element through the single-item method. That
 * method in turn calls toMedia for the nested last error and a switch for the resource type. Only
 * fromMedia creates its result through the injected EntityFactory; the other results are built
 * with new.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;
import com.vmware.vidm.usergroup.provisioning.ProvisioningResourceType;
import com.vmware.vidm.usergroup.provisioning.ProvisioningStateLastErrorTO;
import com.vmware.vidm.usergroup.provisioning.ProvisioningStateMedia;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProvisioningStateMapperImpl extends ProvisioningStateMapper {

    /**
     * Used only by fromMedia to create the business last-error object.
     */
    @Autowired
    private EntityFactory entityFactory;

    @Override
    public ProvisioningStateMedia toProvisioningStateMedia(ProvisioningStateDetails provisioningState) {
        // A null state gives a null media.
        if ( provisioningState == null ) {
            return null;
        }

        // selfUri and links stay unset here because the parent's mapping config ignores them; only
        // the parent's three-argument overload fills selfUri.
        ProvisioningStateMedia provisioningStateMedia = new ProvisioningStateMedia();

        // toMedia returns null when there is no last error, so the media then carries none.
        provisioningStateMedia.setProvisioningStateLastError( toMedia( provisioningState.getProvisioningStateLastError() ) );
        // The resource type is translated constant by constant in the switch below, and any
        // constant that is not listed throws.
        provisioningStateMedia.setResourceType( provisioningResourceTypeToProvisioningResourceType( provisioningState.getResourceType() ) );
        provisioningStateMedia.setResourceId( provisioningState.getResourceId() );
        provisioningStateMedia.setResourceIdInTarget( provisioningState.getResourceIdInTarget() );
        provisioningStateMedia.setDisplayName( provisioningState.getDisplayName() );
        provisioningStateMedia.setUserProvStateId( provisioningState.getUserProvStateId() );
        provisioningStateMedia.setGroupProvStateId( provisioningState.getGroupProvStateId() );
        // Hashes and timestamps are copied unchanged, with no comparison or conversion.
        provisioningStateMedia.setDesiredHash( provisioningState.getDesiredHash() );
        provisioningStateMedia.setCurrentHash( provisioningState.getCurrentHash() );
        provisioningStateMedia.setResourceCreateTime( provisioningState.getResourceCreateTime() );
        provisioningStateMedia.setResourceUpdateTime( provisioningState.getResourceUpdateTime() );
        provisioningStateMedia.setCreatedDate( provisioningState.getCreatedDate() );
        provisioningStateMedia.setDesiredHashUpdateTime( provisioningState.getDesiredHashUpdateTime() );
        provisioningStateMedia.setPublisherProcessedTime( provisioningState.getPublisherProcessedTime() );

        return provisioningStateMedia;
    }

    @Override
    public List<ProvisioningStateMedia> toProvisioningStateMedias(List<ProvisioningStateDetails> provisioningStates) {
        if ( provisioningStates == null ) {
            return null;
        }

        // Sized to the input so the list never grows while filling. The output keeps the input
        // order, and a null element becomes a null entry because toProvisioningStateMedia returns
        // null for it. For example, [a, null, b] gives [media(a), null, media(b)].
        List<ProvisioningStateMedia> list = new ArrayList<ProvisioningStateMedia>( provisioningStates.size() );
        for ( ProvisioningStateDetails provisioningStateDetails : provisioningStates ) {
            list.add( toProvisioningStateMedia( provisioningStateDetails ) );
        }

        return list;
    }

    @Override
    public ProvisioningStateLastErrorTO toMedia(ProvisioningStateLastError provisioningStateLastError) {
        if ( provisioningStateLastError == null ) {
            return null;
        }

        ProvisioningStateLastErrorTO provisioningStateLastErrorTO = new ProvisioningStateLastErrorTO();

        // isEligibleForRetry returns an object type that can be null. When it is null the setter
        // is skipped, so the TO keeps its own default instead of being handed null.
        if ( provisioningStateLastError.isEligibleForRetry() != null ) {
            provisioningStateLastErrorTO.setEligibleForRetry( provisioningStateLastError.isEligibleForRetry() );
        }
        // The attempt count, message and both attempt times are copied without checks.
        provisioningStateLastErrorTO.setNumberOfAttempts( provisioningStateLastError.getNumberOfAttempts() );
        provisioningStateLastErrorTO.setErrorMessage( provisioningStateLastError.getErrorMessage() );
        provisioningStateLastErrorTO.setLastAttemptTime( provisioningStateLastError.getLastAttemptTime() );
        provisioningStateLastErrorTO.setNextAttemptTime( provisioningStateLastError.getNextAttemptTime() );

        return provisioningStateLastErrorTO;
    }

    @Override
    public ProvisioningStateLastError fromMedia(ProvisioningStateLastErrorTO provisioningStateLastErrorTO) {
        if ( provisioningStateLastErrorTO == null ) {
            return null;
        }

        // Created through the EntityFactory, so any value the factory sets remains in place for a
        // field whose source value is skipped below.
        ProvisioningStateLastError provisioningStateLastError = entityFactory.createProvisioningStateLastError();

        provisioningStateLastError.setNumberOfAttempts( provisioningStateLastErrorTO.getNumberOfAttempts() );
        provisioningStateLastError.setErrorMessage( provisioningStateLastErrorTO.getErrorMessage() );
        provisioningStateLastError.setLastAttemptTime( provisioningStateLastErrorTO.getLastAttemptTime() );
        provisioningStateLastError.setNextAttemptTime( provisioningStateLastErrorTO.getNextAttemptTime() );
        // Same rule as in toMedia: a null flag is not copied, which leaves the factory's value in
        // place.
        if ( provisioningStateLastErrorTO.isEligibleForRetry() != null ) {
            provisioningStateLastError.setEligibleForRetry( provisioningStateLastErrorTO.isEligibleForRetry() );
        }

        return provisioningStateLastError;
    }

    /**
     * Maps each of the five listed business resource types to the provisioning constant with the
     * same name. Null gives null, and any other constant throws IllegalArgumentException naming
     * it.
     */
    protected ProvisioningResourceType provisioningResourceTypeToProvisioningResourceType(com.vmware.vidm.usergroup.model.business.ProvisioningResourceType provisioningResourceType) {
        if ( provisioningResourceType == null ) {
            return null;
        }

        ProvisioningResourceType provisioningResourceType1;

        switch ( provisioningResourceType ) {
            case USER: provisioningResourceType1 = ProvisioningResourceType.USER;
            break;
            case GROUP: provisioningResourceType1 = ProvisioningResourceType.GROUP;
            break;
            case DIRECTORY: provisioningResourceType1 = ProvisioningResourceType.DIRECTORY;
            break;
            case MEMBERSHIP: provisioningResourceType1 = ProvisioningResourceType.MEMBERSHIP;
            break;
            case ATTRIBUTE_ALIAS: provisioningResourceType1 = ProvisioningResourceType.ATTRIBUTE_ALIAS;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + provisioningResourceType );
        }

        return provisioningResourceType1;
    }
}
