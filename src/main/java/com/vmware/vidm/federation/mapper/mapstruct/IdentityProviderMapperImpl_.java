/*
 * Copies identity providers, their auth types and metadata between the stored model and the media
 * and transfer types, as the "delegate" bean behind the decorating primary mapper. List methods
 * allocate a list of the input's size and call the single-item method for each element, so a null
 * element becomes a null entry. Model-side IdpAuthType objects come from IdentityProviderService,
 * media-side objects are constructed directly, and enum fields are translated constant by
 * constant.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.IdPAuthTypeTO;
import com.vmware.vidm.federation.IdPTypeTO;
import com.vmware.vidm.federation.IdentityProviderMedia;
import com.vmware.vidm.federation.IdpMetadataTO;
import com.vmware.vidm.federation.ProvisionedTypeTO;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderMetadata;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class IdentityProviderMapperImpl_ implements IdentityProviderMapper {

    /**
     * Factory for new IdpAuthType instances; this class creates no other model objects.
     */
    @Autowired
    private IdentityProviderService identityProviderService;

    @Override
    public IdpAuthType fromIdPAuthTypeTO(IdPAuthTypeTO idPAuth) {
        if ( idPAuth == null ) {
            return null;
        }

        // Starting from the service's instance, only the UUID, name, description and SAML AuthN
        // context are overwritten.
        IdpAuthType idpAuthType = identityProviderService.anIdpAuthType();

        idpAuthType.setAuthTypeUuid( idPAuth.getAuthTypeUuid() );
        idpAuthType.setAuthTypeName( idPAuth.getAuthTypeName() );
        idpAuthType.setAuthTypeDescription( idPAuth.getAuthTypeDescription() );
        idpAuthType.setSamlAuthNContext( idPAuth.getSamlAuthNContext() );

        return idpAuthType;
    }

    @Override
    public List<IdpAuthType> fromIdPAuthTypeTOs(List<IdPAuthTypeTO> idPAuthList) {
        if ( idPAuthList == null ) {
            return null;
        }

        // Sizing the list from the input avoids regrowth; three TOs, one of them null, give a
        // three-entry list whose matching entry is null.
        List<IdpAuthType> list = new ArrayList<>( idPAuthList.size() );
        for ( IdPAuthTypeTO idPAuthTypeTO : idPAuthList ) {
            list.add( fromIdPAuthTypeTO( idPAuthTypeTO ) );
        }

        return list;
    }

    @Override
    public IdPAuthTypeTO fromIdpAuthType(IdpAuthType idpAuthType) {
        if ( idpAuthType == null ) {
            return null;
        }

        IdPAuthTypeTO idPAuthTypeTO = new IdPAuthTypeTO();

        idPAuthTypeTO.setAuthTypeUuid( idpAuthType.getAuthTypeUuid() );
        idPAuthTypeTO.setAuthTypeName( idpAuthType.getAuthTypeName() );
        idPAuthTypeTO.setAuthTypeDescription( idpAuthType.getAuthTypeDescription() );
        idPAuthTypeTO.setSamlAuthNContext( idpAuthType.getSamlAuthNContext() );

        return idPAuthTypeTO;
    }

    @Override
    public List<IdPAuthTypeTO> fromIdpAuthTypes(List<IdpAuthType> idpAuthTypes) {
        if ( idpAuthTypes == null ) {
            return null;
        }

        List<IdPAuthTypeTO> list = new ArrayList<>( idpAuthTypes.size() );
        for ( IdpAuthType idpAuthType : idpAuthTypes ) {
            list.add( fromIdpAuthType( idpAuthType ) );
        }

        return list;
    }

    @Override
    public IdentityProviderMedia toIdentityProviderMedia(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }

        // selfUri and links are not set here, per the interface mappings;
        // IdentityProviderDecorator adds selfUri when called through the primary bean.
        IdentityProviderMedia identityProviderMedia = new IdentityProviderMedia();

        // Auth types go through fromIdpAuthTypes, so a null model list sets authTypeList to null.
        identityProviderMedia.setAuthTypeList( fromIdpAuthTypes( identityProvider.getIdpAuthTypes() ) );
        // Network and directory id lists are copied into new ArrayLists; a null source skips the
        // setter.
        List<UUID> list = identityProvider.getOrgNetworkIds();
        if ( list != null ) {
            identityProviderMedia.setOrgNetworkList( new ArrayList<UUID>( list ) );
        }
        List<UUID> list1 = identityProvider.getDirectoryIds();
        if ( list1 != null ) {
            identityProviderMedia.setDirectoryList( new ArrayList<UUID>( list1 ) );
        }
        identityProviderMedia.setIdpId( identityProvider.getIdpId() );
        identityProviderMedia.setIdpName( identityProvider.getIdpName() );
        // Enums are not assigned directly; the helpers below map each constant by name and throw
        // for one they do not know.
        identityProviderMedia.setIdpType( idpTypeToIdPTypeTO( identityProvider.getIdpType() ) );
        identityProviderMedia.setDisabled( identityProvider.getDisabled() );
        identityProviderMedia.setJitEnabled( identityProvider.getJitEnabled() );
        identityProviderMedia.setJitDefaultDomain( identityProvider.getJitDefaultDomain() );
        // This flag is read with an is-getter on the model, unlike the get-prefixed disabled and
        // JIT flags above.
        identityProviderMedia.setJitDynamicUserAttrsEnabled( identityProvider.isJitDynamicUserAttrsEnabled() );
        identityProviderMedia.setLegacyIdpId( identityProvider.getLegacyIdpId() );
        identityProviderMedia.setProvisionedType( provisionedTypeToProvisionedTypeTO( identityProvider.getProvisionedType() ) );
        identityProviderMedia.setLabel( identityProvider.getLabel() );
        identityProviderMedia.setMetadata( identityProviderMetadataListToIdpMetadataTOList( identityProvider.getMetadata() ) );

        return identityProviderMedia;
    }

    @Override
    public List<IdentityProviderMedia> toIdentityProvidersMedia(List<IdentityProvider> identityProviders) {
        if ( identityProviders == null ) {
            return null;
        }

        // Each provider goes through this class's own toIdentityProviderMedia, not the decorator's
        // override.
        List<IdentityProviderMedia> list = new ArrayList<>( identityProviders.size() );
        for ( IdentityProvider identityProvider : identityProviders ) {
            list.add( toIdentityProviderMedia( identityProvider ) );
        }

        return list;
    }

    /**
     * Maps SAML, OIDC and LDAP to the matching IdPTypeTO constants; null stays null.
     */
    protected IdPTypeTO idpTypeToIdPTypeTO(IdpType idpType) {
        if ( idpType == null ) {
            return null;
        }

        IdPTypeTO iDPTypeTO;

        switch ( idpType ) {
            case SAML: iDPTypeTO = IdPTypeTO.SAML;
            break;
            case OIDC: iDPTypeTO = IdPTypeTO.OIDC;
            break;
            case LDAP: iDPTypeTO = IdPTypeTO.LDAP;
            break;
            // A constant added to IdpType without a case here fails the whole provider conversion
            // with IllegalArgumentException.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + idpType );
        }

        return iDPTypeTO;
    }

    /**
     * Same pattern for provisioning: PROVISIONED and MANUAL map across, null maps to null,
     * anything else throws IllegalArgumentException.
     */
    protected ProvisionedTypeTO provisionedTypeToProvisionedTypeTO(ProvisionedType provisionedType) {
        if ( provisionedType == null ) {
            return null;
        }

        ProvisionedTypeTO provisionedTypeTO;

        switch ( provisionedType ) {
            case PROVISIONED: provisionedTypeTO = ProvisionedTypeTO.PROVISIONED;
            break;
            case MANUAL: provisionedTypeTO = ProvisionedTypeTO.MANUAL;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + provisionedType );
        }

        return provisionedTypeTO;
    }

    /**
     * Copies one key/value pair into a new IdpMetadataTO.
     */
    protected IdpMetadataTO identityProviderMetadataToIdpMetadataTO(IdentityProviderMetadata identityProviderMetadata) {
        if ( identityProviderMetadata == null ) {
            return null;
        }

        IdpMetadataTO idpMetadataTO = new IdpMetadataTO();

        idpMetadataTO.setKey( identityProviderMetadata.getKey() );
        idpMetadataTO.setValue( identityProviderMetadata.getValue() );

        return idpMetadataTO;
    }

    /**
     * Keeps order and size: two metadata entries give two IdpMetadataTO entries in the same
     * positions.
     */
    protected List<IdpMetadataTO> identityProviderMetadataListToIdpMetadataTOList(List<IdentityProviderMetadata> list) {
        if ( list == null ) {
            return null;
        }

        List<IdpMetadataTO> list1 = new ArrayList<>( list.size() );
        for ( IdentityProviderMetadata identityProviderMetadata : list ) {
            list1.add( identityProviderMetadataToIdpMetadataTO( identityProviderMetadata ) );
        }

        return list1;
    }
}
