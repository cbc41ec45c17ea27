/*
 * Lets code read a rule-set UUID from any implementer, such as RuleSetAssociationDb.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import java.util.UUID;

public interface RuleSetIdRef {
    UUID getRuleSetId();
}
