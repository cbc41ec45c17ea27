/*
 * Transactional write paths for directories, in which each save or update of a directory can also
 * record a resource change event. save stores an optional sync client configuration, then the
 * directory, then a change event built from the saved directory. update first renames user and
 * group domains for the tenant, then saves the configuration and the directory. It adds a change
 * event only when the directory is marked for deletion. Because the class is @Transactional, all
 * writes in one public method commit or roll back together.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryDb;
import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;
import com.vmware.vidm.usergroup.datastore.provisioning.ResourceChangeEventLogFactory;
import com.vmware.vidm.usergroup.datastore.repository.ResourceChangeEventLogRepository;

import jakarta.annotation.Nullable;
import jakarta.transaction.Transactional;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
@TraceSubsegment
@Transactional
public class DirectoryCustomRepository {
    private Logger logger = LoggerFactory.getLogger(DirectoryCustomRepository.class);
    private final DirectoryRepository directoryRepository;
    private final UserRepository userRepository;
    private final GroupRepository groupRepository;
    private final ResourceChangeEventLogRepository resourceChangeEventLogRepository;
    private final SyncClientConfigurationRepository syncClientConfigurationRepository;
    private final ResourceChangeEventLogFactory resourceChangeEventLogFactory;

    public DirectoryCustomRepository(
            DirectoryRepository directoryRepository,
            UserRepository userRepository,
            GroupRepository groupRepository,
            ResourceChangeEventLogRepository resourceChangeEventLogRepository,
            SyncClientConfigurationRepository syncClientConfigurationRepository,
            ResourceChangeEventLogFactory resourceChangeEventLogFactory
    ) {
        this.directoryRepository = directoryRepository;
        this.userRepository = userRepository;
        this.groupRepository = groupRepository;
        this.resourceChangeEventLogRepository = resourceChangeEventLogRepository;
        this.syncClientConfigurationRepository = syncClientConfigurationRepository;
        this.resourceChangeEventLogFactory = resourceChangeEventLogFactory;
    }

    public DirectoryDb save(DirectoryDb directory, Optional<SyncClientConfigurationDb> syncClientConfiguration) {
        // The configuration is saved before the directory. If it is empty, only the directory and
        // its event are written.
        syncClientConfiguration.ifPresent(syncClientConfigurationRepository::save);

        DirectoryDb savedDirectory = directoryRepository.save(directory);

        logger.debug("Creating a resourceChangeEvent for new directory with Id {}", directory.getId());
        // The event is built from the entity returned by save, not from the argument. Its date is
        // taken from that entity's created date.
        resourceChangeEventLogRepository.save((ResourceChangeEventLogDb) resourceChangeEventLogFactory.create(savedDirectory, false, false, Optional.of(savedDirectory.getCreatedDate())));

        return savedDirectory;
    }

    /**
     * domainNamesMap maps an old domain to a new one. A null or empty map leaves users and groups
     * untouched.
     */
    public DirectoryDb update(DirectoryDb directory, @Nullable Map<String, String> domainNamesMap, Optional<SyncClientConfigurationDb> syncClientConfiguration) {

        if(domainNamesMap != null) {
            domainNamesMap.forEach((oldDomain, newDomain) -> {
                // Each pair is applied to both the user and group repositories under the
                // directory's tenant. For example, {"old.com" to "new.com"} runs one user update
                // and one group update.
                userRepository.updateDomain(directory.getTenantId(), oldDomain, newDomain);
                groupRepository.updateDomain(directory.getTenantId(), oldDomain, newDomain);
            });
        }

        syncClientConfiguration.ifPresent(syncClientConfigurationRepository::save);

        DirectoryDb save = directoryRepository.save(directory);

        // Ordinary updates write no event. Only the deletion flag triggers one, built with its
        // third flag set to true and no date.
        if(directory.isMarkedForDeletion()) {
            logger.debug("Creating a resourceChangeEvent for directory with Id {}, since it is marked for deletion", directory.getId());
            resourceChangeEventLogRepository.save((ResourceChangeEventLogDb) resourceChangeEventLogFactory.create(directory, false, true, Optional.empty()));
        }
        return save;
    }

    /**
     * Removes the directory row only. No change event is recorded here, unlike save and update.
     */
    public void delete(DirectoryDb directoryDb) {
        directoryRepository.delete(directoryDb);
    }
}
