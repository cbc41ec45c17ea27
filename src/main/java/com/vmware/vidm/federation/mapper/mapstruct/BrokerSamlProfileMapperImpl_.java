/*
 * Copies fields one by one between the stored IdpSamlProfile and the SamlProfileTO transfer
 * object, registered under the "delegate" qualifier so the primary mapper can call it. Each
 * direction starts with a null check, then copies scalar fields, copies lists and maps into new
 * collections, and converts the nested identity-info and single-logout objects through the
 * protected helpers. Objects on the stored-model side come from IdentityProviderDataService
 * factory methods rather than constructors, while transfer objects are built with new.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.SamlIdentityAttributeTO;
import com.vmware.vidm.federation.broker.SamlProfileTO;
import com.vmware.vidm.federation.broker.SamlSloConfigurationTO;
import com.vmware.vidm.federation.datastore.IdentityProviderDataService;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class BrokerSamlProfileMapperImpl_ implements BrokerSamlProfileMapper {

    /**
     * Supplies the new IdpSamlProfile, SamlIdentityInfo and SamlSloConfiguration instances used
     * when mapping from TO to model.
     */
    @Autowired
    private IdentityProviderDataService identityProviderDataService;

    @Override
    public SamlProfileTO toSamlProfileTO(IdpSamlProfile idpSamlProfile) {
        // A null profile maps to null instead of an empty transfer object.
        if ( idpSamlProfile == null ) {
            return null;
        }

        SamlProfileTO samlProfileTO = new SamlProfileTO();

        samlProfileTO.setSamlMetadata( idpSamlProfile.getSamlMetadata() );
        samlProfileTO.setSamlMetadataUrl( idpSamlProfile.getSamlMetadataUrl() );
        // The map is copied into a new HashMap so later changes to either side's map do not show
        // up in the other; a null map leaves the setter uncalled.
        Map<String, String> map = idpSamlProfile.getSamlNameIdUserAttributeMapping();
        if ( map != null ) {
            samlProfileTO.setSamlNameIdUserAttributeMapping( new HashMap<String, String>( map ) );
        }
        // Nested objects go through helpers that also return null for null input, so a profile
        // without identity info or SLO settings yields null fields here.
        samlProfileTO.setSamlIdentityInfo( samlIdentityInfoToSamlIdentityAttributeTO( idpSamlProfile.getSamlIdentityInfo() ) );
        samlProfileTO.setRequestNameIdFormatType( idpSamlProfile.getRequestNameIdFormatType() );
        samlProfileTO.setRequestPreferredBinding( idpSamlProfile.getRequestPreferredBinding() );
        samlProfileTO.setSamlSloConfiguration( samlSloConfigurationToSamlSloConfigurationTO( idpSamlProfile.getSamlSloConfiguration() ) );
        // The two send-subject flags are passed straight through, nulls included, unlike the
        // reverse direction.
        samlProfileTO.setSendSubjectInRequest( idpSamlProfile.getSendSubjectInRequest() );
        samlProfileTO.setSendSubjectWithMapping( idpSamlProfile.getSendSubjectWithMapping() );
        samlProfileTO.setJitGroupMembershipAttrName( idpSamlProfile.getJitGroupMembershipAttrName() );
        // The pass-through claim names list is copied the same way as the attribute map: a new
        // ArrayList when present, untouched when null.
        List<String> list = idpSamlProfile.getSamlPassThroughClaimNames();
        if ( list != null ) {
            samlProfileTO.setSamlPassThroughClaimNames( new ArrayList<String>( list ) );
        }

        return samlProfileTO;
    }

    @Override
    public IdpSamlProfile toIdpSamlProfile(SamlProfileTO samlProfileTO) {
        if ( samlProfileTO == null ) {
            return null;
        }

        // Starting from the data service's instance means any field not set below keeps whatever
        // value that instance already holds.
        IdpSamlProfile idpSamlProfile = identityProviderDataService.anIdpSamlProfile();

        idpSamlProfile.setSamlMetadata( samlProfileTO.getSamlMetadata() );
        idpSamlProfile.setSamlMetadataUrl( samlProfileTO.getSamlMetadataUrl() );
        idpSamlProfile.setSamlIdentityInfo( samlIdentityAttributeTOToSamlIdentityInfo( samlProfileTO.getSamlIdentityInfo() ) );
        idpSamlProfile.setRequestNameIdFormatType( samlProfileTO.getRequestNameIdFormatType() );
        idpSamlProfile.setRequestPreferredBinding( samlProfileTO.getRequestPreferredBinding() );
        idpSamlProfile.setSamlSloConfiguration( samlSloConfigurationTOToSamlSloConfiguration( samlProfileTO.getSamlSloConfiguration() ) );
        Map<String, String> map = samlProfileTO.getSamlNameIdUserAttributeMapping();
        if ( map != null ) {
            idpSamlProfile.setSamlNameIdUserAttributeMapping( new HashMap<String, String>( map ) );
        }
        // The flag is copied only when present: a TO with sendSubjectInRequest null and
        // sendSubjectWithMapping true changes just the second flag and leaves the first as the new
        // profile had it.
        if ( samlProfileTO.isSendSubjectInRequest() != null ) {
            idpSamlProfile.setSendSubjectInRequest( samlProfileTO.isSendSubjectInRequest() );
        }
        idpSamlProfile.setJitGroupMembershipAttrName( samlProfileTO.getJitGroupMembershipAttrName() );
        List<String> list = samlProfileTO.getSamlPassThroughClaimNames();
        if ( list != null ) {
            idpSamlProfile.setSamlPassThroughClaimNames( new ArrayList<String>( list ) );
        }
        if ( samlProfileTO.isSendSubjectWithMapping() != null ) {
            idpSamlProfile.setSendSubjectWithMapping( samlProfileTO.isSendSubjectWithMapping() );
        }

        return idpSamlProfile;
    }

    /**
     * Copies the attribute format, attribute name and idmAttribute into a fresh transfer object;
     * null in gives null out.
     */
    protected SamlIdentityAttributeTO samlIdentityInfoToSamlIdentityAttributeTO(SamlIdentityInfo samlIdentityInfo) {
        if ( samlIdentityInfo == null ) {
            return null;
        }

        SamlIdentityAttributeTO samlIdentityAttributeTO = new SamlIdentityAttributeTO();

        samlIdentityAttributeTO.setSamlAttributeFormat( samlIdentityInfo.getSamlAttributeFormat() );
        samlIdentityAttributeTO.setSamlAttributeName( samlIdentityInfo.getSamlAttributeName() );
        samlIdentityAttributeTO.setIdmAttribute( samlIdentityInfo.getIdmAttribute() );

        return samlIdentityAttributeTO;
    }

    /**
     * Copies only sloUrl and relayStateParam; the enabled flag is carried only in the other
     * direction, by samlSloConfigurationTOToSamlSloConfiguration.
     */
    protected SamlSloConfigurationTO samlSloConfigurationToSamlSloConfigurationTO(SamlSloConfiguration samlSloConfiguration) {
        if ( samlSloConfiguration == null ) {
            return null;
        }

        SamlSloConfigurationTO samlSloConfigurationTO = new SamlSloConfigurationTO();

        samlSloConfigurationTO.setSloUrl( samlSloConfiguration.getSloUrl() );
        samlSloConfigurationTO.setRelayStateParam( samlSloConfiguration.getRelayStateParam() );

        return samlSloConfigurationTO;
    }

    protected SamlIdentityInfo samlIdentityAttributeTOToSamlIdentityInfo(SamlIdentityAttributeTO samlIdentityAttributeTO) {
        if ( samlIdentityAttributeTO == null ) {
            return null;
        }

        // The model object comes from the data service, matching how the parent profile is created
        // in toIdpSamlProfile.
        SamlIdentityInfo samlIdentityInfo = identityProviderDataService.asamlIdentityInfo();

        samlIdentityInfo.setSamlAttributeFormat( samlIdentityAttributeTO.getSamlAttributeFormat() );
        samlIdentityInfo.setSamlAttributeName( samlIdentityAttributeTO.getSamlAttributeName() );
        samlIdentityInfo.setIdmAttribute( samlIdentityAttributeTO.getIdmAttribute() );

        return samlIdentityInfo;
    }

    protected SamlSloConfiguration samlSloConfigurationTOToSamlSloConfiguration(SamlSloConfigurationTO samlSloConfigurationTO) {
        if ( samlSloConfigurationTO == null ) {
            return null;
        }

        SamlSloConfiguration samlSloConfiguration = identityProviderDataService.asamlSloConfiguration();

        samlSloConfiguration.setSloUrl( samlSloConfigurationTO.getSloUrl() );
        samlSloConfiguration.setRelayStateParam( samlSloConfigurationTO.getRelayStateParam() );
        samlSloConfiguration.setEnabled( samlSloConfigurationTO.isEnabled() );

        return samlSloConfiguration;
    }
}
