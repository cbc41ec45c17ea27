/*
 * A @Primary Spring bean, so an unqualified injection of BrokerIdentityProviderMapper gets this
 * implementation. It inherits the decorator's three adjusted conversions and forwards the
 * remaining abstract mapping methods straight to the delegate bean with no changes.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.BrokerIdentityProviderStatus;
import com.vmware.vidm.federation.broker.BrokerShortIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatusResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class BrokerIdentityProviderMapperImpl extends BrokerIdentityProviderDecorator implements BrokerIdentityProviderMapper {

    /**
     * A separate field from the decorator's private one; both resolve to the bean qualified
     * "delegate".
     */
    @Autowired
    @Qualifier("delegate")
    private BrokerIdentityProviderMapper delegate;

    /**
     * Pure forwarding, with no post-processing, as in each method below.
     */
    @Override
    public BrokerShortIdentityProviderMedia toBrokerShortIdentityProviderMedia(
        IdentityProvider identityProvider) {
        return delegate.toBrokerShortIdentityProviderMedia(identityProvider);
    }

    @Override
    public List<BrokerShortIdentityProviderMedia> toBrokerShortIdentityProvidersMedia(
        List<IdentityProvider> idps) {
        return delegate.toBrokerShortIdentityProvidersMedia(idps);
    }

    @Override
    public BrokerIdentityProviderStatus toBrokerIdentityProviderStatus(
        IdentityProviderStatusResponse response) {
            return delegate.toBrokerIdentityProviderStatus(response);
    }

    @Override
    public List<BrokerIdentityProviderStatus> toBrokerIdentityProviderStatusList(
        List<IdentityProviderStatusResponse> identityProviderStatus) {
            return delegate.toBrokerIdentityProviderStatusList(identityProviderStatus);
    }
}
