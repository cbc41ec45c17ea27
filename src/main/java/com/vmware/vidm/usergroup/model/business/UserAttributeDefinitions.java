/*
 * Holds a tenant's list of user attribute definitions; withUserAttributeDefinitions replaces the
 * list through the setter and returns the same instance.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.TenantEntity;

import java.util.List;

public interface UserAttributeDefinitions extends TenantEntity<UserAttributeDefinitions> {

    List<AttributeDefinition> getUserAttributeDefinitions();

    void setUserAttributeDefinitions(List<AttributeDefinition> userAttributeDefinitions);

    default UserAttributeDefinitions withUserAttributeDefinitions(List<AttributeDefinition> userAttributeDefinitions) {
        setUserAttributeDefinitions(userAttributeDefinitions);
        return this;
    }

}
