/*
 * Converts between the OIDC identity provider media object and the stored IdentityProvider entity
 * by copying fields one by one. Going inward, the entity and its auth types come from
 * IdentityProviderService, and the OIDC profile is built by OidcProfileMapper from the whole media
 * object. Going outward, a new media object is filled, and the profile's fields are read through
 * null-safe helpers that flatten them onto the top level. Lists and maps are copied into new
 * collections, and enums are translated constant by constant. This bean is the "delegate" that
 * OidcIdentityProviderDecorator wraps, so metadata and the self URI are left for that class.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.IdPAuthTypeTO;
import com.vmware.vidm.federation.IdPTypeTO;
import com.vmware.vidm.federation.OidcIdentityProviderMedia;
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

@Component
@Qualifier("delegate")
public class OidcIdentityProviderMapperImpl_ implements OidcIdentityProviderMapper
{

    /**
     * Builds the nested IdpOidcProfile from the whole media object when mapping inward; it is not
     * used in the outward direction.
     */
    @Autowired
    private OidcProfileMapper oidcProfileMapper;

    /**
     * Factory for new IdentityProvider and IdpAuthType instances, used instead of constructors in
     * the inward direction.
     */
    @Autowired
    private IdentityProviderService identityProviderService;


    @Override
    public IdentityProvider fromOidcIdentityProviderMedia(OidcIdentityProviderMedia oidcIdentityProviderMedia)
    {
        // A null input returns null before any service call is made.
        if ( oidcIdentityProviderMedia == null ) {
            return null;
        }

        // The entity comes from the service rather than from a constructor, so any defaults it
        // sets survive for the fields this method never touches: idpId, version, dates, tenantId,
        // SAML profile, provisionedType, validUntilDate and metadata.
        IdentityProvider identityProvider = identityProviderService.anIdentityprovider();

        // A null auth type list stays null on the entity; a list of two entries becomes a new
        // two-entry list of converted IdpAuthType objects.
        identityProvider.setIdpAuthTypes( idPAuthTypeTOListToIdpAuthTypeList( oidcIdentityProviderMedia.getAuthTypeList() ) );
        List<UUID> orgNetworkList = oidcIdentityProviderMedia.getOrgNetworkList();
        // Copied into a new list so later changes to the media's list do not reach the entity; the
        // UUIDs themselves are shared. When the list is null the setter is skipped, and the entity
        // keeps its own value.
        if ( orgNetworkList != null ) {
            identityProvider.setOrgNetworkIds( new ArrayList<UUID>( orgNetworkList ) );
        }
        // Same copy-on-non-null rule as the organisation network ids.
        List<UUID> directoryList = oidcIdentityProviderMedia.getDirectoryList();
        if ( directoryList != null ) {
            identityProvider.setDirectoryIds( new ArrayList<UUID>( directoryList ) );
        }
        // The profile mapper receives the full media object because the OIDC settings sit at the
        // media's top level, not in a nested object.
        identityProvider.setIdpOidcProfile( oidcProfileMapper.toIdpOidcProfile(oidcIdentityProviderMedia) );
        identityProvider.setIdpName( oidcIdentityProviderMedia.getIdpName() );
        // Throws IllegalArgumentException through idPTypeTOToIdpType if the type is a constant
        // other than SAML, OIDC or LDAP; a null type maps to null.
        identityProvider.setIdpType( idPTypeTOToIdpType( oidcIdentityProviderMedia.getIdpType() ) );
        identityProvider.setJitEnabled( oidcIdentityProviderMedia.isJitEnabled() );
        identityProvider.setJitDefaultDomain( oidcIdentityProviderMedia.getJitDefaultDomain() );
        identityProvider.setJitDynamicUserAttrsEnabled( oidcIdentityProviderMedia.isJitDynamicUserAttrsEnabled() );
        identityProvider.setDisabled( oidcIdentityProviderMedia.getDisabled() );
        identityProvider.setLabel( oidcIdentityProviderMedia.getLabel() );
        identityProvider.setLegacyIdpId( oidcIdentityProviderMedia.getLegacyIdpId() );

        return identityProvider;
    }

    /**
     * Reverse of the inward method, with two differences. The media is created directly instead of
     * through the service. idpId, provisionedType and validUntilDate are copied out even though
     * the inward mapping ignores them.
     */
    @Override
    public OidcIdentityProviderMedia toOidcIdentityProviderMedia(IdentityProvider identityProvider)
    {
        if ( identityProvider == null ) {
            return null;
        }

        OidcIdentityProviderMedia oidcIdentityProviderMedia = new OidcIdentityProviderMedia();

        // Null auth type list gives a null media list; otherwise each entry becomes a new
        // IdPAuthTypeTO in the same order.
        oidcIdentityProviderMedia.setAuthTypeList( idpAuthTypeListToIdPAuthTypeTOList( identityProvider.getIdpAuthTypes() ) );
        // UUIDs are shared but the list is new; a null list leaves the media field at its initial
        // value.
        List<UUID> orgNetworkIds = identityProvider.getOrgNetworkIds();
        if ( orgNetworkIds != null ) {
            oidcIdentityProviderMedia.setOrgNetworkList( new ArrayList<UUID>( orgNetworkIds ) );
        }
        List<UUID> directoryIds = identityProvider.getDirectoryIds();
        if ( directoryIds != null ) {
            oidcIdentityProviderMedia.setDirectoryList( new ArrayList<UUID>( directoryIds ) );
        }
        // Each profile field is read through a helper that yields null when the profile is
        // missing. An entity without an OIDC profile therefore maps to media with these fields
        // null instead of throwing.
        oidcIdentityProviderMedia.setConfigurationUrl( identityProviderIdpOidcProfileConfigurationUrl( identityProvider ) );
        oidcIdentityProviderMedia.setAuthorizationUrl( identityProviderIdpOidcProfileAuthorizationUrl( identityProvider ) );
        oidcIdentityProviderMedia.setTokenUrl( identityProviderIdpOidcProfileTokenUrl( identityProvider ) );
        oidcIdentityProviderMedia.setIssuerUrl( identityProviderIdpOidcProfileIssuerUrl( identityProvider ) );
        oidcIdentityProviderMedia.setJwksUrl( identityProviderIdpOidcProfileJwksUrl( identityProvider ) );
        // clientId is copied, but no call sets clientSecret, which matches the ignore rule on the
        // interface.
        oidcIdentityProviderMedia.setClientId( identityProviderIdpOidcProfileClientId( identityProvider ) );
        oidcIdentityProviderMedia.setOpenIdUserIdentifierAttribute( identityProviderIdpOidcProfileOpenIdUserIdentifierAttribute( identityProvider ) );
        oidcIdentityProviderMedia.setInternalUserIdentifierAttribute( identityProviderIdpOidcProfileInternalUserIdentifierAttribute( identityProvider ) );
        oidcIdentityProviderMedia.setJitUserRuleSetId( identityProviderIdpOidcProfileJitUserRuleSetId( identityProvider ) );
        oidcIdentityProviderMedia.setExternalOrgIdentifier( identityProviderIdpOidcProfileExternalOrgIdentifier( identityProvider ) );
        // Maps are copied into new HashMaps so the media does not share the profile's map. A null
        // map, including one caused by a missing profile, skips the setter rather than setting
        // null.
        Map<String, String> oidcUserAttributeMapping = identityProviderIdpOidcProfileOidcUserAttributeMapping( identityProvider );
        if ( oidcUserAttributeMapping != null ) {
            oidcIdentityProviderMedia.setOidcUserAttributeMapping( new HashMap<String, String>( oidcUserAttributeMapping ) );
        }
        // Passed through as a Boolean, so a missing profile or missing value sets null here.
        oidcIdentityProviderMedia.setPassThroughClaims( identityProviderIdpOidcProfilePassThroughClaims( identityProvider ) );
        Map<String, String> authorizeParams = identityProviderIdpOidcProfileAuthorizeParams( identityProvider );
        if ( authorizeParams != null ) {
            oidcIdentityProviderMedia.setAuthorizeParams( new HashMap<String, String>( authorizeParams ) );
        }
        Map<String, String> tokenParams = identityProviderIdpOidcProfileTokenParams( identityProvider );
        if ( tokenParams != null ) {
            oidcIdentityProviderMedia.setTokenParams( new HashMap<String, String>( tokenParams ) );
        }
        oidcIdentityProviderMedia.setIdpId( identityProvider.getIdpId() );
        oidcIdentityProviderMedia.setIdpName( identityProvider.getIdpName() );
        // Same three-constant translation as inward, in the opposite direction.
        oidcIdentityProviderMedia.setIdpType( idpTypeToIdPTypeTO( identityProvider.getIdpType() ) );
        oidcIdentityProviderMedia.setDisabled( identityProvider.getDisabled() );
        oidcIdentityProviderMedia.setJitEnabled( identityProvider.getJitEnabled() );
        oidcIdentityProviderMedia.setJitDefaultDomain( identityProvider.getJitDefaultDomain() );
        oidcIdentityProviderMedia.setJitDynamicUserAttrsEnabled( identityProvider.isJitDynamicUserAttrsEnabled() );
        oidcIdentityProviderMedia.setLegacyIdpId( identityProvider.getLegacyIdpId() );
        // Only PROVISIONED and MANUAL are translated; any other constant makes the whole mapping
        // throw.
        oidcIdentityProviderMedia.setProvisionedType( provisionedTypeToProvisionedTypeTO( identityProvider.getProvisionedType() ) );
        oidcIdentityProviderMedia.setLabel( identityProvider.getLabel() );
        oidcIdentityProviderMedia.setValidUntilDate( identityProvider.getValidUntilDate() );

        return oidcIdentityProviderMedia;
    }

    /**
     * Converts one auth type; the four fields copied are the only ones transferred.
     */
    protected IdpAuthType idPAuthTypeTOToIdpAuthType(IdPAuthTypeTO idPAuthTypeTO)
    {
        if ( idPAuthTypeTO == null ) {
            return null;
        }

        // Each element gets a fresh instance from the service, so no two converted entries share
        // an object.
        IdpAuthType idpAuthType = identityProviderService.anIdpAuthType();

        idpAuthType.setAuthTypeUuid( idPAuthTypeTO.getAuthTypeUuid() );
        idpAuthType.setAuthTypeName( idPAuthTypeTO.getAuthTypeName() );
        idpAuthType.setAuthTypeDescription( idPAuthTypeTO.getAuthTypeDescription() );
        idpAuthType.setSamlAuthNContext( idPAuthTypeTO.getSamlAuthNContext() );

        return idpAuthType;
    }

    /**
     * Keeps nulls. A null list gives null, and a null element gives a null entry because
     * idPAuthTypeTOToIdpAuthType returns null for it.
     */
    protected List<IdpAuthType> idPAuthTypeTOListToIdpAuthTypeList(List<IdPAuthTypeTO> list)
    {
        if ( list == null ) {
            return null;
        }

        // Sized to the input so the list does not grow while filling; order matches the input.
        List<IdpAuthType> list1 = new ArrayList<IdpAuthType>( list.size() );
        for ( IdPAuthTypeTO idPAuthTypeTO : list ) {
            list1.add( idPAuthTypeTOToIdpAuthType( idPAuthTypeTO ) );
        }

        return list1;
    }

    /**
     * Translates by constant name; the default branch catches any constant outside the three
     * listed cases.
     */
    protected IdpType idPTypeTOToIdpType(IdPTypeTO idPTypeTO)
    {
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
            // A constant added to IdPTypeTO without a case here fails at runtime with this
            // message, not at compile time.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + idPTypeTO );
        }

        return idpType;
    }

    /**
     * Outbound counterpart of idPAuthTypeTOToIdpAuthType. It builds the transfer object with its
     * constructor and copies the same four fields.
     */
    protected IdPAuthTypeTO idpAuthTypeToIdPAuthTypeTO(IdpAuthType idpAuthType)
    {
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

    /**
     * Same null rules as the inward list converter: a null list gives null, and null elements stay
     * null.
     */
    protected List<IdPAuthTypeTO> idpAuthTypeListToIdPAuthTypeTOList(List<IdpAuthType> list)
    {
        if ( list == null ) {
            return null;
        }

        List<IdPAuthTypeTO> list1 = new ArrayList<IdPAuthTypeTO>( list.size() );
        for ( IdpAuthType idpAuthType : list ) {
            list1.add( idpAuthTypeToIdPAuthTypeTO( idpAuthType ) );
        }

        return list1;
    }

    /**
     * Null-safe read of idpOidcProfile.configurationUrl, returning null if the entity, its profile
     * or the value is null. The helpers below follow the same three-step pattern, each for its own
     * field.
     */
    private String identityProviderIdpOidcProfileConfigurationUrl(IdentityProvider identityProvider)
    {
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

    private String identityProviderIdpOidcProfileAuthorizationUrl(IdentityProvider identityProvider)
    {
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

    private String identityProviderIdpOidcProfileTokenUrl(IdentityProvider identityProvider)
    {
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

    private String identityProviderIdpOidcProfileIssuerUrl(IdentityProvider identityProvider)
    {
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

    private String identityProviderIdpOidcProfileJwksUrl(IdentityProvider identityProvider)
    {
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

    private String identityProviderIdpOidcProfileClientId(IdentityProvider identityProvider)
    {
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

    private String identityProviderIdpOidcProfileOpenIdUserIdentifierAttribute(IdentityProvider identityProvider)
    {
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

    private String identityProviderIdpOidcProfileInternalUserIdentifierAttribute(IdentityProvider identityProvider)
    {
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

    /**
     * Same pattern for the rule set id, returned as the profile's own UUID instance.
     */
    private UUID identityProviderIdpOidcProfileJitUserRuleSetId(IdentityProvider identityProvider)
    {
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

    private String identityProviderIdpOidcProfileExternalOrgIdentifier(IdentityProvider identityProvider)
    {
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

    /**
     * Returns the profile's own map; the caller copies it before storing it on the media.
     */
    private Map<String, String> identityProviderIdpOidcProfileOidcUserAttributeMapping(IdentityProvider identityProvider)
    {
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

    /**
     * Declared as Boolean so a missing entity or profile can come back as null, which a primitive
     * could not hold.
     */
    private Boolean identityProviderIdpOidcProfilePassThroughClaims(IdentityProvider identityProvider)
    {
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

    private Map<String, String> identityProviderIdpOidcProfileAuthorizeParams(IdentityProvider identityProvider)
    {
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

    private Map<String, String> identityProviderIdpOidcProfileTokenParams(IdentityProvider identityProvider)
    {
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

    /**
     * Outbound enum translation with the same three cases and the same exception for any other
     * constant.
     */
    protected IdPTypeTO idpTypeToIdPTypeTO(IdpType idpType)
    {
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
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + idpType );
        }

        return iDPTypeTO;
    }

    /**
     * Two-case translation. The inward mapping never sets provisionedType, so the value here is
     * whatever the stored entity holds.
     */
    protected ProvisionedTypeTO provisionedTypeToProvisionedTypeTO(ProvisionedType provisionedType)
    {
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
