/*
 * Registers the inherited decorator as the preferred Spring bean of its type, without adding
 * members.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class LdapDirectoryConfigMapperImpl extends LdapDirectoryConfigDecorator {

}
