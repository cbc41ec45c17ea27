/*
 * Turns password-grant request media into an OidcPasswordGrantRequest by handing the call to the
 * mapper bean qualified as "delegate". Spring fills that field, and fromMedia returns the
 * delegate's result unchanged, so null input yields whatever the delegate returns.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantRequest;
import com.vmware.vidm.federation.internal.OidcPasswordGrantRequestMedia;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

// Delegates to the generated mapper registered under the "delegate" qualifier
public class OidcPasswordGrantDecorator implements OidcPasswordGrantMapper {

    @Autowired
    @Qualifier("delegate")
    private OidcPasswordGrantMapper delegate;

    @Override
    public OidcPasswordGrantRequest fromMedia(OidcPasswordGrantRequestMedia oidcPasswordGrantRequestMedia) {
        return delegate.fromMedia(oidcPasswordGrantRequestMedia);
    }
}
