/*
 * The primary Spring bean for the provisioned-provider mapper, so injection by type receives the
 * decorator's metadata and self-URI steps.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class ProvisionedOidcIdentityProviderMapperImpl extends ProvisionedOidcIdentityProviderDecorator implements ProvisionedOidcIdentityProviderMapper {
}
