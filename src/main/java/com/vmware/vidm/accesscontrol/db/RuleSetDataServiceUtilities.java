/*
 * Narrows a model object to the RuleSetDb entity, throwing IllegalArgumentException naming its
 * class otherwise; a null argument instead throws NullPointerException.
 */
package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;

public class RuleSetDataServiceUtilities {

    private RuleSetDataServiceUtilities() {
    }

    public static RuleSetDb asRuleSetDb(final Object obj) {
        if (!(obj instanceof RuleSetDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
        return (RuleSetDb) obj;
    }

}
