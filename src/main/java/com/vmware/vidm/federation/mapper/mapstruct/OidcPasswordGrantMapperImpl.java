package com.vmware.vidm.federation.mapper.mapstruct;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Implementation for OidcPasswordGrantMapper
 */
@Component
@Primary
public class OidcPasswordGrantMapperImpl extends OidcPasswordGrantDecorator implements OidcPasswordGrantMapper {
}
