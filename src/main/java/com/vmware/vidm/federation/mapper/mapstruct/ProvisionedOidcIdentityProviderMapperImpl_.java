/*
 * Converts OIDC identity provider data in both directions between the transport object
 * ProvisionedOidcIdentityProviderMedia and the stored IdentityProvider entity. On the inbound
 * path, the entity and its auth types come from factory methods on IdentityProviderService, and
 * the nested IdpOidcProfile is built by the injected ProvisionedOidcProfileMapper from the same
 * media object. On the outbound path, the media is created with new and the nested profile is
 * flattened field by field through null-safe private getters. Lists and maps are copied into new
 * collections, so the two objects never share them, and the enum conversions throw
 * IllegalArgumentException on a constant they have no case for.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.IdPAuthTypeTO;
import com.vmware.vidm.federation.IdPTypeTO;
import com.vmware.vidm.federation.ProvisionedOidcIdentityProviderMedia;
import com.vmware.vidm.federation.ProvisionedTypeTO;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * As a Spring component qualified "delegate", this bean is the one injected wherever a
 * ProvisionedOidcIdentityProviderMapper is requested with that qualifier.
 */
@SuppressWarnings({ "all"})
@Component
@Qualifier("delegate")
public class ProvisionedOidcIdentityProviderMapperImpl_  implements ProvisionedOidcIdentityProviderMapper {

    // Used only on the inbound path, to build the IdpOidcProfile that is attached to the new
    // entity.
    @Autowired
    private ProvisionedOidcProfileMapper provisionedOidcProfileMapper;
    // Supplies the IdentityProvider and IdpAuthType instances on the inbound path, whereas the
    // outbound media and IdPAuthTypeTO objects are created with new.
    @Autowired
    private IdentityProviderService identityProviderService;

    // A null media yields null; otherwise every field is copied onto a factory-made entity, except
    // idpId and provisionedType, which this direction never sets.
    @Override
    public IdentityProvider fromProvisionedOidcIdentityProviderMedia(ProvisionedOidcIdentityProviderMedia provisionedOidcIdentityProviderMedia) {
        if ( provisionedOidcIdentityProviderMedia == null ) {
            return null;
        }

        // The entity is taken from the service rather than constructed, so any values the factory
        // puts in place stay there for fields that are skipped below, such as the null id lists.
        IdentityProvider identityProvider = identityProviderService.anIdentityprovider();

        // Unlike the two id lists below, this setter is always called, so a null auth type list in
        // the media sets null on the entity instead of leaving the factory value.
        identityProvider.setIdpAuthTypes( idPAuthTypeTOListToIdpAuthTypeList( provisionedOidcIdentityProviderMedia.getAuthTypeList() ) );
        List<UUID> orgNetworkList = provisionedOidcIdentityProviderMedia.getOrgNetworkList();
        // When the list is null the setter is skipped; otherwise a new ArrayList is stored, so
        // later changes to the media's list do not reach the entity.
        if ( orgNetworkList != null ) {
            identityProvider.setOrgNetworkIds( new ArrayList<UUID>( orgNetworkList ) );
        }
        List<UUID> directoryList = provisionedOidcIdentityProviderMedia.getDirectoryList();
        if ( directoryList != null ) {
            identityProvider.setDirectoryIds( new ArrayList<UUID>( directoryList ) );
        }
        // The whole media object is passed, and the profile mapper reads only the OIDC fields from
        // it, including the client secret.
        identityProvider.setIdpOidcProfile( provisionedOidcProfileMapper.toIdpOidcProfile( provisionedOidcIdentityProviderMedia ) );
        identityProvider.setIdpName( provisionedOidcIdentityProviderMedia.getIdpName() );
        // A null type stays null, but a constant without a case below throws and aborts the whole
        // conversion.
        identityProvider.setIdpType( idPTypeTOToIdpType( provisionedOidcIdentityProviderMedia.getIdpType() ) );
        identityProvider.setJitEnabled( provisionedOidcIdentityProviderMedia.isJitEnabled() );
        identityProvider.setJitDefaultDomain( provisionedOidcIdentityProviderMedia.getJitDefaultDomain() );
        identityProvider.setJitDynamicUserAttrsEnabled( provisionedOidcIdentityProviderMedia.isJitDynamicUserAttrsEnabled() );
        identityProvider.setDisabled( provisionedOidcIdentityProviderMedia.getDisabled() );
        identityProvider.setLabel( provisionedOidcIdentityProviderMedia.getLabel() );
        identityProvider.setLegacyIdpId( provisionedOidcIdentityProviderMedia.getLegacyIdpId() );
        identityProvider.setValidUntilDate( provisionedOidcIdentityProviderMedia.getValidUntilDate() );

        return identityProvider;
    }

    // A null entity yields null; otherwise the OIDC fields are pulled up out of the nested profile
    // into the flat media, and the client secret is not among them, so it never appears in the
    // result.
    @Override
    public ProvisionedOidcIdentityProviderMedia toProvisionedOidcIdentityProviderMedia(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }

        ProvisionedOidcIdentityProviderMedia provisionedOidcIdentityProviderMedia = new ProvisionedOidcIdentityProviderMedia();

        // A null auth type list becomes null; otherwise each element is converted into a new
        // IdPAuthTypeTO.
        provisionedOidcIdentityProviderMedia.setAuthTypeList( idpAuthTypeListToIdPAuthTypeTOList( identityProvider.getIdpAuthTypes() ) );
        List<UUID> orgNetworkIds = identityProvider.getOrgNetworkIds();
        if ( orgNetworkIds != null ) {
            provisionedOidcIdentityProviderMedia.setOrgNetworkList( new ArrayList<UUID>( orgNetworkIds ) );
        }
        List<UUID> directoryIds = identityProvider.getDirectoryIds();
        if ( directoryIds != null ) {
            provisionedOidcIdentityProviderMedia.setDirectoryList( new ArrayList<UUID>( directoryIds ) );
        }
        // Each of these helpers returns null when the entity has no IdpOidcProfile, so such a
        // provider produces a media in which every OIDC field is null.
        provisionedOidcIdentityProviderMedia.setConfigurationUrl( identityProviderIdpOidcProfileConfigurationUrl( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setAuthorizationUrl( identityProviderIdpOidcProfileAuthorizationUrl( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setTokenUrl( identityProviderIdpOidcProfileTokenUrl( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setIssuerUrl( identityProviderIdpOidcProfileIssuerUrl( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setJwksUrl( identityProviderIdpOidcProfileJwksUrl( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setClientId( identityProviderIdpOidcProfileClientId( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setOpenIdUserIdentifierAttribute( identityProviderIdpOidcProfileOpenIdUserIdentifierAttribute( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setInternalUserIdentifierAttribute( identityProviderIdpOidcProfileInternalUserIdentifierAttribute( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setJitUserRuleSetId( identityProviderIdpOidcProfileJitUserRuleSetId( identityProvider ) );
        provisionedOidcIdentityProviderMedia.setExternalOrgIdentifier( identityProviderIdpOidcProfileExternalOrgIdentifier( identityProvider ) );
        // The helper hands back the profile's own map, so the copy into a new HashMap keeps the
        // media from sharing it; when the map is null the setter is skipped.
        Map<String, String> oidcUserAttributeMapping = identityProviderIdpOidcProfileOidcUserAttributeMapping( identityProvider );
        if ( oidcUserAttributeMapping != null ) {
            provisionedOidcIdentityProviderMedia.setOidcUserAttributeMapping( new HashMap<String, String>( oidcUserAttributeMapping ) );
        }
        // The value is a Boolean and may be null, either when the profile is missing or when the
        // flag is unset.
        provisionedOidcIdentityProviderMedia.setPassThroughClaims( identityProviderIdpOidcProfilePassThroughClaims( identityProvider ) );
        Map<String, String> authorizeParams = identityProviderIdpOidcProfileAuthorizeParams( identityProvider );
        if ( authorizeParams != null ) {
            provisionedOidcIdentityProviderMedia.setAuthorizeParams( new HashMap<String, String>( authorizeParams ) );
        }
        Map<String, String> tokenParams = identityProviderIdpOidcProfileTokenParams( identityProvider );
        if ( tokenParams != null ) {
            provisionedOidcIdentityProviderMedia.setTokenParams( new HashMap<String, String>( tokenParams ) );
        }
        provisionedOidcIdentityProviderMedia.setIdpId( identityProvider.getIdpId() );
        provisionedOidcIdentityProviderMedia.setIdpName( identityProvider.getIdpName() );
        provisionedOidcIdentityProviderMedia.setIdpType( idpTypeToIdPTypeTO( identityProvider.getIdpType() ) );
        provisionedOidcIdentityProviderMedia.setDisabled( identityProvider.getDisabled() );
        provisionedOidcIdentityProviderMedia.setJitEnabled( identityProvider.getJitEnabled() );
        provisionedOidcIdentityProviderMedia.setJitDefaultDomain( identityProvider.getJitDefaultDomain() );
        provisionedOidcIdentityProviderMedia.setJitDynamicUserAttrsEnabled( identityProvider.isJitDynamicUserAttrsEnabled() );
        provisionedOidcIdentityProviderMedia.setLegacyIdpId( identityProvider.getLegacyIdpId() );
        // The provisioned type is only written in this direction, because the inbound method never
        // reads it back.
        provisionedOidcIdentityProviderMedia.setProvisionedType( provisionedTypeToProvisionedTypeTO( identityProvider.getProvisionedType() ) );
        provisionedOidcIdentityProviderMedia.setLabel( identityProvider.getLabel() );
        provisionedOidcIdentityProviderMedia.setValidUntilDate( identityProvider.getValidUntilDate() );

        return provisionedOidcIdentityProviderMedia;
    }

    // The IdpAuthType comes from the service factory and receives the four auth type fields; a
    // null element maps to null.
    protected IdpAuthType idPAuthTypeTOToIdpAuthType(IdPAuthTypeTO idPAuthTypeTO) {
        if ( idPAuthTypeTO == null ) {
            return null;
        }

        IdpAuthType idpAuthType = identityProviderService.anIdpAuthType();

        idpAuthType.setAuthTypeUuid( idPAuthTypeTO.getAuthTypeUuid() );
        idpAuthType.setAuthTypeName( idPAuthTypeTO.getAuthTypeName() );
        idpAuthType.setAuthTypeDescription( idPAuthTypeTO.getAuthTypeDescription() );
        idpAuthType.setSamlAuthNContext( idPAuthTypeTO.getSamlAuthNContext() );

        return idpAuthType;
    }

    // Order and size are kept, and null elements stay null: for example, [a, null] becomes [a',
    // null], and an empty list gives a new empty list.
    protected List<IdpAuthType> idPAuthTypeTOListToIdpAuthTypeList(List<IdPAuthTypeTO> list) {
        if ( list == null ) {
            return null;
        }

        List<IdpAuthType> list1 = new ArrayList<IdpAuthType>( list.size() );
        for ( IdPAuthTypeTO idPAuthTypeTO : list ) {
            list1.add( idPAuthTypeTOToIdpAuthType( idPAuthTypeTO ) );
        }

        return list1;
    }

    // The constants map one to one by name, so a constant added to IdPTypeTO without a matching
    // case here reaches the default branch and throws.
    protected IdpType idPTypeTOToIdpType(IdPTypeTO idPTypeTO) {
        if ( idPTypeTO == null ) {
            return null;
        }

        IdpType idpType;

        switch ( idPTypeTO ) {
            case SAML: idpType = IdpType.SAML;
            break;
            case OIDC: idpType = IdpType.OIDC;
            break;
            case LDAP: idpType = IdpType.LDAP;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + idPTypeTO );
        }

        return idpType;
    }

    // The counterpart of idPAuthTypeTOToIdpAuthType, except that the TO is created with new and
    // not through the service.
    protected IdPAuthTypeTO idpAuthTypeToIdPAuthTypeTO(IdpAuthType idpAuthType) {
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

    // Builds the list the same way as idPAuthTypeTOListToIdpAuthTypeList, in the opposite
    // direction.
    protected List<IdPAuthTypeTO> idpAuthTypeListToIdPAuthTypeTOList(List<IdpAuthType> list) {
        if ( list == null ) {
            return null;
        }

        List<IdPAuthTypeTO> list1 = new ArrayList<IdPAuthTypeTO>( list.size() );
        for ( IdpAuthType idpAuthType : list ) {
            list1.add( idpAuthTypeToIdPAuthTypeTO( idpAuthType ) );
        }

        return list1;
    }

    // Every helper of this shape follows the chain entity, then profile, then field, and returns
    // null at the first null link; the final null check returns the same value the getter gave.
    private String identityProviderIdpOidcProfileConfigurationUrl(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String configurationUrl = idpOidcProfile.getConfigurationUrl();
        if ( configurationUrl == null ) {
            return null;
        }
        return configurationUrl;
    }

    private String identityProviderIdpOidcProfileAuthorizationUrl(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String authorizationUrl = idpOidcProfile.getAuthorizationUrl();
        if ( authorizationUrl == null ) {
            return null;
        }
        return authorizationUrl;
    }

    private String identityProviderIdpOidcProfileTokenUrl(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String tokenUrl = idpOidcProfile.getTokenUrl();
        if ( tokenUrl == null ) {
            return null;
        }
        return tokenUrl;
    }

    private String identityProviderIdpOidcProfileIssuerUrl(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String issuerUrl = idpOidcProfile.getIssuerUrl();
        if ( issuerUrl == null ) {
            return null;
        }
        return issuerUrl;
    }

    private String identityProviderIdpOidcProfileJwksUrl(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String jwksUrl = idpOidcProfile.getJwksUrl();
        if ( jwksUrl == null ) {
            return null;
        }
        return jwksUrl;
    }

    private String identityProviderIdpOidcProfileClientId(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String clientId = idpOidcProfile.getClientId();
        if ( clientId == null ) {
            return null;
        }
        return clientId;
    }

    private String identityProviderIdpOidcProfileOpenIdUserIdentifierAttribute(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String openIdUserIdentifierAttribute = idpOidcProfile.getOpenIdUserIdentifierAttribute();
        if ( openIdUserIdentifierAttribute == null ) {
            return null;
        }
        return openIdUserIdentifierAttribute;
    }

    private String identityProviderIdpOidcProfileInternalUserIdentifierAttribute(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String internalUserIdentifierAttribute = idpOidcProfile.getInternalUserIdentifierAttribute();
        if ( internalUserIdentifierAttribute == null ) {
            return null;
        }
        return internalUserIdentifierAttribute;
    }

    private UUID identityProviderIdpOidcProfileJitUserRuleSetId(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        UUID jitUserRuleSetId = idpOidcProfile.getJitUserRuleSetId();
        if ( jitUserRuleSetId == null ) {
            return null;
        }
        return jitUserRuleSetId;
    }

    private String identityProviderIdpOidcProfileExternalOrgIdentifier(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        String externalOrgIdentifier = idpOidcProfile.getExternalOrgIdentifier();
        if ( externalOrgIdentifier == null ) {
            return null;
        }
        return externalOrgIdentifier;
    }

    // The map returned here is the profile's live instance and not a copy; the caller makes the
    // copy.
    private Map<String, String> identityProviderIdpOidcProfileOidcUserAttributeMapping(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        Map<String, String> oidcUserAttributeMapping = idpOidcProfile.getOidcUserAttributeMapping();
        if ( oidcUserAttributeMapping == null ) {
            return null;
        }
        return oidcUserAttributeMapping;
    }

    // The getter's result is held as a Boolean, so a null flag passes through unchanged rather
    // than being read as false.
    private Boolean identityProviderIdpOidcProfilePassThroughClaims(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        Boolean passThroughClaims = idpOidcProfile.isPassThroughClaims();
        if ( passThroughClaims == null ) {
            return null;
        }
        return passThroughClaims;
    }

    private Map<String, String> identityProviderIdpOidcProfileAuthorizeParams(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        Map<String, String> authorizeParams = idpOidcProfile.getAuthorizeParams();
        if ( authorizeParams == null ) {
            return null;
        }
        return authorizeParams;
    }

    private Map<String, String> identityProviderIdpOidcProfileTokenParams(IdentityProvider identityProvider) {
        if ( identityProvider == null ) {
            return null;
        }
        IdpOidcProfile idpOidcProfile = identityProvider.getIdpOidcProfile();
        if ( idpOidcProfile == null ) {
            return null;
        }
        Map<String, String> tokenParams = idpOidcProfile.getTokenParams();
        if ( tokenParams == null ) {
            return null;
        }
        return tokenParams;
    }

    // This is the reverse of idPTypeTOToIdpType: an IdpType constant outside SAML, OIDC and LDAP
    // throws here.
    protected IdPTypeTO idpTypeToIdPTypeTO(IdpType idpType) {
        if ( idpType == null ) {
            return null;
        }

        IdPTypeTO idPTypeTO;

        switch ( idpType ) {
            case SAML: idPTypeTO = IdPTypeTO.SAML;
            break;
            case OIDC: idPTypeTO = IdPTypeTO.OIDC;
            break;
            case LDAP: idPTypeTO = IdPTypeTO.LDAP;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + idpType );
        }

        return idPTypeTO;
    }

    // PROVISIONED and MANUAL map by name, a null type stays null, and any other constant throws
    // IllegalArgumentException.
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
}
