/*
 * Registers the decorator as the primary Spring bean for unqualified OAuth2AppTemplateMapper
 * injection.
 */
package com.vmware.vidm.accesscontrol.mapper;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class OAuth2AppTemplateMapperImpl extends OAuth2AppTemplateMapperDecorator {

}
