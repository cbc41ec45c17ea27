/*
 * Converts the SAML single-logout configuration, meaning its SLO URL and relay-state parameter,
 * between the REST object and the stored entity in either direction. Each method returns null for
 * null input.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.SamlSloConfigurationTO;
import com.vmware.vidm.federation.datastore.model.SamlSloConfiguration;
import com.vmware.vidm.federation.idp.IdentityProviderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SamlSloConfigurationMapperImpl implements SamlSloConfigurationMapper {

    @Autowired
    private IdentityProviderService identityProviderService;

    @Override
    public SamlSloConfiguration toSamlSloConfigurationItem(SamlSloConfigurationTO samlSloConfiguration) {
        if ( samlSloConfiguration == null ) {
            return null;
        }

        // The entity comes from IdentityProviderService rather than new, unlike the REST object
        // built in toSamlSloConfigurationTo.
        SamlSloConfiguration samlSloConfigurationItem = identityProviderService.asamlSloConfiguration();

        samlSloConfigurationItem.setSloUrl( samlSloConfiguration.getSloUrl() );
        samlSloConfigurationItem.setRelayStateParam( samlSloConfiguration.getRelayStateParam() );

        return samlSloConfigurationItem;
    }

    /**
     * Copies the same two fields back into a new REST object built with new.
     */
    @Override
    public SamlSloConfigurationTO toSamlSloConfigurationTo(SamlSloConfiguration samlSloConfiguration) {
        if ( samlSloConfiguration == null ) {
            return null;
        }

        SamlSloConfigurationTO samlSloConfigurationTO = new SamlSloConfigurationTO();

        samlSloConfigurationTO.setSloUrl( samlSloConfiguration.getSloUrl() );
        samlSloConfigurationTO.setRelayStateParam( samlSloConfiguration.getRelayStateParam() );

        return samlSloConfigurationTO;
    }
}
