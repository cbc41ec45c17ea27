package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.ProvisionedOidcIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * This mapper maps {@link ProvisionedOidcIdentityProviderMedia} to {@link IdpOidcProfile}.
 * Uses {@link IdentityProviderService} to instantiate new {@link IdpOidcProfile}.
 */
@Mapper(uses = IdentityProviderService.class)
public interface ProvisionedOidcProfileMapper {

    /**
     * allowAdminsOnly is not mapped.
     */
    @Mapping(target = "allowAdminsOnly", ignore = true)
    IdpOidcProfile toIdpOidcProfile(ProvisionedOidcIdentityProviderMedia oidcIdentityProviderMedia);
}
