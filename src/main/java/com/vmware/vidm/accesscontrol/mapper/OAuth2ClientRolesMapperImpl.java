/*
 * Registers the roles decorator as the primary OAuth2ClientRolesMapper bean.
 */
package com.vmware.vidm.accesscontrol.mapper;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class OAuth2ClientRolesMapperImpl extends OAuth2ClientRolesDecorator {
}
