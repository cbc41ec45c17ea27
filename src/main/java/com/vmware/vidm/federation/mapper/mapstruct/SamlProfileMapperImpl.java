/*
 * Builds the stored IdpSamlProfile entity from the flat REST SamlIdentityProviderMedia, which
 * carries the SAML settings as top-level fields. The entity instance comes from
 * IdentityProviderService. The nested SLO configuration and identity info are handed to their own
 * mappers, so a null on those inputs becomes a null on the entity. The media's
 * samlIdentityUserAttributeMapping lands in the entity's samlIdentityInfo.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.SamlIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SamlProfileMapperImpl implements SamlProfileMapper {

    @Autowired
    private SamlSloConfigurationMapper samlSloConfigurationMapper;
    @Autowired
    private SamlIdentityInfoMapper samlIdentityInfoMapper;
    @Autowired
    private IdentityProviderService identityProviderService;

    @Override
    public IdpSamlProfile toIdpSamlProfile(SamlIdentityProviderMedia samlIdentityProviderMedia) {
        if ( samlIdentityProviderMedia == null ) {
            return null;
        }

        // The profile comes from the service factory, so its defaults stand for any field the
        // steps below leave untouched.
        IdpSamlProfile idpSamlProfile = identityProviderService.anIdpSamlProfile();

        idpSamlProfile.setSamlIdentityInfo( samlIdentityInfoMapper.toSamlIdentityInfo( samlIdentityProviderMedia.getSamlIdentityUserAttributeMapping() ) );
        idpSamlProfile.setSamlMetadata( samlIdentityProviderMedia.getSamlMetadata() );
        idpSamlProfile.setSamlMetadataUrl( samlIdentityProviderMedia.getSamlMetadataUrl() );
        idpSamlProfile.setRequestNameIdFormatType( samlIdentityProviderMedia.getRequestNameIdFormatType() );
        idpSamlProfile.setRequestPreferredBinding( samlIdentityProviderMedia.getRequestPreferredBinding() );
        idpSamlProfile.setSamlSloConfiguration( samlSloConfigurationMapper.toSamlSloConfigurationItem( samlIdentityProviderMedia.getSamlSloConfiguration() ) );
        // The name-id map and claim-name list are copied and set only when present. When one is
        // null its setter is skipped, and the factory-made profile keeps its own value.
        Map<String, String> samlNameIdUserAttributeMapping = samlIdentityProviderMedia.getSamlNameIdUserAttributeMapping();
        if ( samlNameIdUserAttributeMapping != null ) {
            idpSamlProfile.setSamlNameIdUserAttributeMapping( new HashMap<String, String>( samlNameIdUserAttributeMapping ) );
        }
        idpSamlProfile.setSendSubjectInRequest( samlIdentityProviderMedia.getSendSubjectInRequest() );
        idpSamlProfile.setJitGroupMembershipAttrName( samlIdentityProviderMedia.getJitGroupMembershipAttrName() );
        List<String> samlPassThroughClaimNames = samlIdentityProviderMedia.getSamlPassThroughClaimNames();
        if ( samlPassThroughClaimNames != null ) {
            idpSamlProfile.setSamlPassThroughClaimNames( new ArrayList<String>( samlPassThroughClaimNames ) );
        }
        idpSamlProfile.setSendSubjectWithMapping( samlIdentityProviderMedia.getSendSubjectWithMapping() );
        return idpSamlProfile;
    }
}
