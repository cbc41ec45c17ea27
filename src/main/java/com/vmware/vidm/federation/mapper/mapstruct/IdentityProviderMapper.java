/*
 * MapStruct mapper contract between identity-provider model objects and their media and transfer
 * types, covering single auth types, lists of them, and identity providers with their list form.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.IdPAuthTypeTO;
import com.vmware.vidm.federation.IdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * The uses clause lets the implementation get IdpAuthType instances from IdentityProviderService.
 */
@Mapper(uses = {IdentityProviderService.class})
public interface IdentityProviderMapper {

    IdpAuthType fromIdPAuthTypeTO(IdPAuthTypeTO idPAuth);
    List<IdpAuthType> fromIdPAuthTypeTOs(List<IdPAuthTypeTO> idPAuthList);

    IdPAuthTypeTO fromIdpAuthType(IdpAuthType idpAuthType);
    List<IdPAuthTypeTO> fromIdpAuthTypes(List<IdpAuthType> idpAuthTypes);

    // selfUri and links are left unmapped (selfUri is set later by IdentityProviderDecorator), and
    // the three list targets take their data from model properties with different names.
    @Mappings({
        @Mapping(target = "selfUri", ignore = true),
        @Mapping(target = "links"  , ignore = true),
        @Mapping(target = "authTypeList", source = "idpAuthTypes"),
        @Mapping(target = "orgNetworkList", source = "orgNetworkIds"),
        @Mapping(target = "directoryList", source = "directoryIds")
    })
    IdentityProviderMedia toIdentityProviderMedia(IdentityProvider identityProvider);
    List<IdentityProviderMedia> toIdentityProvidersMedia(List<IdentityProvider> identityProviders);


}
