/*
 * Builds a new IdpOidcProfile from the OIDC fields of a ProvisionedOidcIdentityProviderMedia,
 * using an instance supplied by IdentityProviderService, and copies each map into a new HashMap so
 * that the profile and the media do not share maps.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.ProvisionedOidcIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings({ "all"})
@Component
public class ProvisionedOidcProfileMapperImpl implements ProvisionedOidcProfileMapper {

    // The factory that supplies the profile instance, which this class fills in.
    @Autowired
    private IdentityProviderService identityProviderService;

    @Override
    public IdpOidcProfile toIdpOidcProfile(ProvisionedOidcIdentityProviderMedia oidcIdentityProviderMedia) {
        if ( oidcIdentityProviderMedia == null ) {
            return null;
        }

        // Because the profile comes from the factory, any field that is not set below, or that is
        // skipped because of a null map, keeps whatever value the factory gave it.
        IdpOidcProfile idpOidcProfile = identityProviderService.anIdpOidcProfile();

        idpOidcProfile.setOpenIdUserIdentifierAttribute( oidcIdentityProviderMedia.getOpenIdUserIdentifierAttribute() );
        idpOidcProfile.setInternalUserIdentifierAttribute( oidcIdentityProviderMedia.getInternalUserIdentifierAttribute() );
        idpOidcProfile.setConfigurationUrl( oidcIdentityProviderMedia.getConfigurationUrl() );
        idpOidcProfile.setAuthorizationUrl( oidcIdentityProviderMedia.getAuthorizationUrl() );
        idpOidcProfile.setTokenUrl( oidcIdentityProviderMedia.getTokenUrl() );
        idpOidcProfile.setIssuerUrl( oidcIdentityProviderMedia.getIssuerUrl() );
        idpOidcProfile.setJwksUrl( oidcIdentityProviderMedia.getJwksUrl() );
        idpOidcProfile.setClientId( oidcIdentityProviderMedia.getClientId() );
        // The client secret is copied only in this direction; the outbound media mapping in
        // ProvisionedOidcIdentityProviderMapperImpl_ never reads it back.
        idpOidcProfile.setClientSecret( oidcIdentityProviderMedia.getClientSecret() );
        idpOidcProfile.setExternalOrgIdentifier( oidcIdentityProviderMedia.getExternalOrgIdentifier() );
        // Each map gets the same treatment: a null map leaves the profile's own value untouched,
        // and a non-null map is copied, so later edits to the media do not change the stored
        // profile.
        Map<String, String> oidcUserAttributeMap = oidcIdentityProviderMedia.getOidcUserAttributeMapping();
        if ( oidcUserAttributeMap != null ) {
            idpOidcProfile.setOidcUserAttributeMapping( new HashMap<String, String>( oidcUserAttributeMap ) );
        }
        idpOidcProfile.setJitUserRuleSetId( oidcIdentityProviderMedia.getJitUserRuleSetId() );
        idpOidcProfile.setPassThroughClaims( oidcIdentityProviderMedia.isPassThroughClaims() );
        Map<String, String> authorizeParams = oidcIdentityProviderMedia.getAuthorizeParams();
        if ( authorizeParams != null ) {
            idpOidcProfile.setAuthorizeParams( new HashMap<String, String>( authorizeParams ) );
        }
        Map<String, String> tokenParams = oidcIdentityProviderMedia.getTokenParams();
        if ( tokenParams != null ) {
            idpOidcProfile.setTokenParams( new HashMap<String, String>( tokenParams ) );
        }

        return idpOidcProfile;
    }
}
