/*
 * Concrete OAuth2 client mapper registered as the primary Spring bean, so injection of
 * OAuth2ClientMapper picks it over the "delegate" bean. It inherits the decorator's conversions
 * and passes the remaining mappings straight to the delegate.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.AdditionalClaimTO;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientStartSecretRotationMedia;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientSecretRotationRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class OAuth2ClientMapperImpl extends OAuth2ClientMapperDecorator {

    /**
     * The superclass field is private, so this class needs its own injected reference to the same
     * "delegate" bean.
     */
    @Autowired
    @Qualifier("delegate")
    private OAuth2ClientMapper delegate;

    /**
     * Passed through unchanged; no TTL, URI or metadata adjustments apply to rotation requests or
     * additional claims.
     */
    @Override
    public OAuth2ClientSecretRotationRequest fromBrokerOAuth2ClientStartSecretRotationMedia(BrokerOAuth2ClientStartSecretRotationMedia brokerOAuth2ClientStartSecretRotationMedia) {
        return delegate.fromBrokerOAuth2ClientStartSecretRotationMedia(brokerOAuth2ClientStartSecretRotationMedia);
    }

    @Override
    public AdditionalClaimTO toAdditionalClaimTO(AdditionalClaim additionalClaim) {
        return delegate.toAdditionalClaimTO(additionalClaim);
    }

    @Override
    public AdditionalClaim fromAdditionalClaimTO(AdditionalClaimTO additionalClaim) {
        return delegate.fromAdditionalClaimTO(additionalClaim);
    }

}
