/*
 * Builds an IdpOidcProfile from OIDC identity-provider media. The profile is obtained from
 * IdentityProviderService rather than constructed here. Then the URLs, client credentials,
 * identifier attributes and pass-through flag are copied one by one, and the three string maps are
 * copied only when present.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.OidcIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OidcProfileMapperImpl implements OidcProfileMapper {

    @Autowired
    private IdentityProviderService identityProviderService;

    @Override
    public IdpOidcProfile toIdpOidcProfile(OidcIdentityProviderMedia oidcIdentityProviderMedia) {
        // Null media gives a null profile before the service is ever called.
        if ( oidcIdentityProviderMedia == null ) {
            return null;
        }

        // The service's factory method supplies the instance, so any defaults it sets remain for
        // fields not written below, such as the three ignored ones.
        IdpOidcProfile idpOidcProfile = identityProviderService.anIdpOidcProfile();

        idpOidcProfile.setOpenIdUserIdentifierAttribute( oidcIdentityProviderMedia.getOpenIdUserIdentifierAttribute() );
        idpOidcProfile.setInternalUserIdentifierAttribute( oidcIdentityProviderMedia.getInternalUserIdentifierAttribute() );
        idpOidcProfile.setConfigurationUrl( oidcIdentityProviderMedia.getConfigurationUrl() );
        idpOidcProfile.setAuthorizationUrl( oidcIdentityProviderMedia.getAuthorizationUrl() );
        idpOidcProfile.setTokenUrl( oidcIdentityProviderMedia.getTokenUrl() );
        idpOidcProfile.setIssuerUrl( oidcIdentityProviderMedia.getIssuerUrl() );
        idpOidcProfile.setJwksUrl( oidcIdentityProviderMedia.getJwksUrl() );
        idpOidcProfile.setClientId( oidcIdentityProviderMedia.getClientId() );
        idpOidcProfile.setClientSecret( oidcIdentityProviderMedia.getClientSecret() );
        // Each map is copied into a new HashMap, so later changes to the media's map do not reach
        // the profile; the copy is shallow, though Strings cannot change. A null map skips the
        // setter, leaving the profile's existing value.
        Map<String, String> map = oidcIdentityProviderMedia.getOidcUserAttributeMapping();
        if ( map != null ) {
            idpOidcProfile.setOidcUserAttributeMapping( new HashMap<String, String>( map ) );
        }
        // A boolean getter, so there is no null case here.
        idpOidcProfile.setPassThroughClaims( oidcIdentityProviderMedia.isPassThroughClaims() );
        Map<String, String> map1 = oidcIdentityProviderMedia.getAuthorizeParams();
        if ( map1 != null ) {
            idpOidcProfile.setAuthorizeParams( new HashMap<String, String>( map1 ) );
        }
        Map<String, String> map2 = oidcIdentityProviderMedia.getTokenParams();
        if ( map2 != null ) {
            idpOidcProfile.setTokenParams( new HashMap<String, String>( map2 ) );
        }

        return idpOidcProfile;
    }
}
