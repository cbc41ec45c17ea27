/*
 * Saves rule sets, then deletes rule sets, then saves the service metadata, all in one
 * transaction. The metadata and its built-in rule sets therefore change together or not at all.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.db.entity.ServiceMetadataDb;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ServiceMetadataCustomRepositoryImpl implements ServiceMetadataCustomRepository {

    @Autowired
    private RuleSetRepository ruleSetRepository;

    @Autowired
    private ServiceMetadataRepository serviceMetadataRepository;

    @Transactional
    @Override
    public ServiceMetadataDb saveServiceMetadataWithBuiltInRuleSetChanges(
        final ServiceMetadataDb serviceMetadata,
        final List<RuleSetDb> ruleSetsToSave,
        final List<RuleSetDb> ruleSetsToDelete
    ) {
        // Empty lists skip the repository calls; a null list throws NullPointerException at
        // isEmpty.
        if (!ruleSetsToSave.isEmpty()) {
            ruleSetRepository.saveAll(ruleSetsToSave);
        }
        if (!ruleSetsToDelete.isEmpty()) {
            ruleSetRepository.deleteAll(ruleSetsToDelete);
        }
        // The metadata save comes last, and callers receive the instance it returns.
        return serviceMetadataRepository.save(serviceMetadata);
    }
}
