/*
 * Wraps a list of attribute definitions and treats the tenant as a property of the whole list,
 * read from and written through to its elements. It carries no JPA mapping.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.UserAttributeDefinitions;

import java.util.ArrayList;
import java.util.List;

public class UserAttributeDefinitionsDb implements UserAttributeDefinitions {

    private List<AttributeDefinition> userAttributeDefinitions = new ArrayList<>();

    public List<AttributeDefinition> getUserAttributeDefinitions() {
        return this.userAttributeDefinitions;
    }

    public void setUserAttributeDefinitions(List<AttributeDefinition> userAttributeDefinitions) {
        this.userAttributeDefinitions = userAttributeDefinitions;
    }

    /**
     * Reads only the first definition, so an empty list gives null. If elements disagree, the
     * first one wins.
     */
    public String getTenantId() {
        if (userAttributeDefinitions.isEmpty())
            return null;
        return userAttributeDefinitions.get(0).getTenantId();
    }

    /**
     * Applies only to definitions already in the list. Definitions added later keep their own
     * tenant.
     */
    public void setTenantId(String tenantId) {
        for (AttributeDefinition uad: userAttributeDefinitions) {
            uad.setTenantId(tenantId);
        }
    }
}
