/*
 * Primary mapper bean, so plain injections get the decorator rather than the delegate.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class SyncClientConfigurationMapperImpl extends SyncClientConfigurationDecorator {
}
