/*
 * Custom fragment that saves service metadata together with a batch of built-in rule set saves and
 * deletes.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.db.entity.ServiceMetadataDb;

import jakarta.annotation.Nonnull;

import java.util.List;

@Nonnull
public interface ServiceMetadataCustomRepository {
    ServiceMetadataDb saveServiceMetadataWithBuiltInRuleSetChanges(
        ServiceMetadataDb serviceMetadata, List<RuleSetDb> ruleSetsToSave, List<RuleSetDb> ruleSetsToDelete);
}
