/*
 * Converts broker sync client configuration between its transport form and its model form, in both
 * directions. Each method returns null for a null argument and otherwise builds a new target
 * object. The inbound direction copies only the generate-token flag and the token lifetime. The
 * outbound direction also carries the client id, client secret and access token, plus an
 * access-token expiry passed through the inherited expirationDateToSeconds.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.BrokerSyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.model.broker.BrokerSyncClientConfiguration;

import org.springframework.stereotype.Component;

@Component
public class BrokerSyncClientConfigurationMapperImpl extends BrokerSyncClientConfigurationMapper {

    @Override
    public BrokerSyncClientConfiguration fromBrokerSyncClientConfigurationMedia(BrokerSyncClientConfigurationMedia brokerSyncClientConfigurationMedia) {
        if ( brokerSyncClientConfigurationMedia == null ) {
            return null;
        }

        BrokerSyncClientConfiguration brokerSyncClientConfiguration = new BrokerSyncClientConfiguration();

        // Only these two fields are read from the transport form, so the resulting model leaves
        // client id, client secret, access token and expiry at whatever the new object starts
        // with.
        brokerSyncClientConfiguration.setGenerateToken( brokerSyncClientConfigurationMedia.isGenerateToken() );
        brokerSyncClientConfiguration.setTokenTtl( brokerSyncClientConfigurationMedia.getTokenTtl() );

        return brokerSyncClientConfiguration;
    }

    @Override
    protected BrokerSyncClientConfigurationMedia toBrokerSyncClientConfigurationMedia(BrokerSyncClientConfiguration brokerSyncClientConfigurationMedia) {
        if ( brokerSyncClientConfigurationMedia == null ) {
            return null;
        }

        BrokerSyncClientConfigurationMedia brokerSyncClientConfigurationMedia1 = new BrokerSyncClientConfigurationMedia();

        // The expiry is not copied as is: the media receives whatever the inherited
        // expirationDateToSeconds returns for the model's stored expiry, so any change to that
        // helper changes what clients see here.
        brokerSyncClientConfigurationMedia1.setAccessTokenExpireIn( expirationDateToSeconds( brokerSyncClientConfigurationMedia.getAccessTokenExpiry() ) );
        brokerSyncClientConfigurationMedia1.setGenerateToken( brokerSyncClientConfigurationMedia.isGenerateToken() );
        brokerSyncClientConfigurationMedia1.setTokenTtl( brokerSyncClientConfigurationMedia.getTokenTtl() );
        brokerSyncClientConfigurationMedia1.setClientId( brokerSyncClientConfigurationMedia.getClientId() );
        brokerSyncClientConfigurationMedia1.setClientSecret( brokerSyncClientConfigurationMedia.getClientSecret() );
        brokerSyncClientConfigurationMedia1.setAccessToken( brokerSyncClientConfigurationMedia.getAccessToken() );

        return brokerSyncClientConfigurationMedia1;
    }
}
