/*
 * The @Primary Spring bean for OidcIdentityProviderMapper, so plain injection gets the decorated
 * behaviour while the decorator itself pulls the "delegate" bean.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class OidcIdentityProviderMapperImpl extends OidcIdentityProviderDecorator implements OidcIdentityProviderMapper
{
}
