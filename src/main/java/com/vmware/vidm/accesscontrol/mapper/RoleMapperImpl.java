/*
 * Primary role mapper bean. It inherits the decorator's role and sub-role conversions and
 * implements only the update-media conversion, which forwards unchanged to the "delegate" bean, so
 * no sub-role flattening is applied to that conversion.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.role.RoleUpdateMedia;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class RoleMapperImpl extends RoleDecorator {

    @Autowired
    @Qualifier("delegate")
    private RoleMapper delegate;

    @Override
    public Role toRole(RoleUpdateMedia roleUpdateMedia) {
        return delegate.toRole(roleUpdateMedia);
    }
}
