/*
 * Converts SAML identity attribute transfer objects to stored identity info and back by copying
 * the attribute format, attribute name and IDM attribute one field at a time. Both directions
 * return null for null input. The inbound direction gets its target object from the identity
 * provider service instead of constructing it.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.SamlIdentityAttributeTO;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SamlIdentityInfoMapperImpl implements SamlIdentityInfoMapper {

    /**
     * Injected by Spring; toSamlIdentityInfo depends on it for every non-null conversion.
     */
    @Autowired
    private IdentityProviderService identityProviderService;

    @Override
    public SamlIdentityInfo toSamlIdentityInfo(SamlIdentityAttributeTO samlIdentityAttributeTO) {
        // A null source maps to null rather than to an empty object, so callers must handle a null
        // result.
        if ( samlIdentityAttributeTO == null ) {
            return null;
        }

        SamlIdentityInfo samlIdentityInfo = identityProviderService.asamlIdentityInfo();

        samlIdentityInfo.setSamlAttributeFormat( samlIdentityAttributeTO.getSamlAttributeFormat() );
        samlIdentityInfo.setSamlAttributeName( samlIdentityAttributeTO.getSamlAttributeName() );
        samlIdentityInfo.setIdmAttribute( samlIdentityAttributeTO.getIdmAttribute() );

        return samlIdentityInfo;
    }

    @Override
    public SamlIdentityAttributeTO toSamlIdentityAttributeTO(SamlIdentityInfo samlIdentityInfo) {
        if ( samlIdentityInfo == null ) {
            return null;
        }

        // The outgoing transfer object is constructed directly, unlike in the inbound direction.
        SamlIdentityAttributeTO samlIdentityAttributeTO = new SamlIdentityAttributeTO();

        samlIdentityAttributeTO.setSamlAttributeFormat( samlIdentityInfo.getSamlAttributeFormat() );
        samlIdentityAttributeTO.setSamlAttributeName( samlIdentityInfo.getSamlAttributeName() );
        samlIdentityAttributeTO.setIdmAttribute( samlIdentityInfo.getIdmAttribute() );

        return samlIdentityAttributeTO;
    }
}
