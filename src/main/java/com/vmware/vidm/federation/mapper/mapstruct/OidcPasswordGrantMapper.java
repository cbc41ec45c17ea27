/*
 * Declares the conversion from password-grant request media to the authenticator's request object.
 * MapStruct builds the implementation, and the generated code may call methods of
 * OidcPasswordGrantService.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantRequest;
import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantService;
import com.vmware.vidm.federation.internal.OidcPasswordGrantRequestMedia;

import org.mapstruct.Mapper;

@Mapper(uses = OidcPasswordGrantService.class)
public interface OidcPasswordGrantMapper {

    OidcPasswordGrantRequest fromMedia(OidcPasswordGrantRequestMedia oidcPasswordGrantRequestMedia);
}
