/*
 * Copies username and password from the request media into a new OidcPasswordGrantRequest. The
 * "delegate" qualifier lets the decorator's field pick this bean, while the primary subclass
 * serves injections by type alone.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantRequest;
import com.vmware.vidm.federation.internal.OidcPasswordGrantRequestMedia;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementation for OidcPasswordGrantMapper
 */
@Component
@Qualifier("delegate")
public class OidcPasswordGrantMapperImpl_ implements OidcPasswordGrantMapper {

    @Override
    public OidcPasswordGrantRequest fromMedia(OidcPasswordGrantRequestMedia oidcPasswordGrantRequestMedia) {
        // Null media gives a null request, not an empty one.
        if ( oidcPasswordGrantRequestMedia == null ) {
            return null;
        }

        OidcPasswordGrantRequest oidcPasswordGrantRequest = new OidcPasswordGrantRequest();

        // Only these two fields are copied; any other request field keeps its constructor default.
        oidcPasswordGrantRequest.setUsername( oidcPasswordGrantRequestMedia.getUsername() );
        oidcPasswordGrantRequest.setPassword( oidcPasswordGrantRequestMedia.getPassword() );

        return oidcPasswordGrantRequest;
    }
}
