package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.SamlIdentityAttributeTO;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.mapstruct.Mapper;

/**
 * This mapper maps {@link SamlIdentityAttributeTO} to {@link SamlIdentityInfo} and vice-versa.
 * Uses {@link IdentityProviderService} to instantiate new {@link SamlIdentityInfo}.
 */
@Mapper(uses = IdentityProviderService.class)
public interface SamlIdentityInfoMapper {

    /**
     * The uses setting lets MapStruct obtain new SamlIdentityInfo targets from
     * IdentityProviderService. Properties are matched by name.
     */
    SamlIdentityInfo toSamlIdentityInfo(SamlIdentityAttributeTO samlIdentityAttribute);

    SamlIdentityAttributeTO toSamlIdentityAttributeTO(SamlIdentityInfo samlIdentityInfo);
}
