/*
 * Custom repository fragment that creates a tenant's rule set together with its default
 * association.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.model.RuleSet;

import java.util.UUID;

public interface RuleSetCustomRepository {
    RuleSet createTenantRuleSetAndAssociations(
        String tenantId, RuleSetDb defaultRuleSet, UUID defaultResourceUuid);
}
