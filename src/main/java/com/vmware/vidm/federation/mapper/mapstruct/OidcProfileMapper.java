/*
 * Declares how OIDC identity-provider media becomes a stored IdpOidcProfile, with
 * IdentityProviderService available to the generated code.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.OidcIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = { IdentityProviderService.class })
public interface OidcProfileMapper {

    // These three profile fields are not mapped, so they keep whatever values the profile object
    // was created with.
    @Mappings({
            @Mapping(target = "externalOrgIdentifier", ignore = true),
            @Mapping(target = "jitUserRuleSetId", ignore = true),
            @Mapping(target = "allowAdminsOnly", ignore = true),
    })
    IdpOidcProfile toIdpOidcProfile(OidcIdentityProviderMedia oidcIdentityProviderMedia);

}
