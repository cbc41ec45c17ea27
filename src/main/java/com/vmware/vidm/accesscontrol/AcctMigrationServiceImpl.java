/*
 * Fills in the acct value on users and groups that have none, building it from name and domain.
 * migrateAcct counts the null-acct rows of each kind and, for a kind with any, hands the matching
 * repository's finder, a setter lambda and the saveAll method to processInBatches. That loop
 * fetches a page, passes it to BatchTransactionHelperService along with the transform and save
 * steps, and repeats until a fetch returns nothing. Users are processed before groups.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.util.Utils;
import com.vmware.vidm.usergroup.datastore.GroupRepository;
import com.vmware.vidm.usergroup.datastore.UserRepository;
import com.vmware.vidm.usergroup.model.Identifiable;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class AcctMigrationServiceImpl implements AcctMigrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AcctMigrationServiceImpl.class);

    /**
     * The page size for every fetch, which defaults to 500. PageRequest.of rejects values below
     * one, so zero or a negative setting fails on the first fetch.
     */
    private final int acctBatchSize;
    private final UserRepository userRepository;
    private final GroupRepository groupRepository;
    private final BatchTransactionHelperService batchTransactionHelperService;

    public AcctMigrationServiceImpl(@Value("${acct.batch.size:500}") final int acctBatchSize,
                                    final UserRepository userRepository,
                                    final GroupRepository groupRepository,
                                    final BatchTransactionHelperService batchTransactionHelperService) {
        this.acctBatchSize = acctBatchSize;
        this.userRepository = userRepository;
        this.groupRepository = groupRepository;
        this.batchTransactionHelperService = batchTransactionHelperService;
    }

    @Override
    public void migrateAcct() {
        // Counting first lets an empty table skip the batch loop and its start and finish log
        // lines entirely.
        final long numberOfUsers = userRepository.countAllByAcctIsNull();
        LOGGER.debug("Number of users with null acct: {}", numberOfUsers);
        final long numberOfGroups = groupRepository.countAllByAcctIsNull();
        LOGGER.debug("Number of groups with null acct: {}", numberOfGroups);

        if (numberOfUsers > 0) {
            // For users, acct is derived from username and domain; groups use the group name in
            // place of username.
            processInBatches(userRepository::findByAcctIsNull, users -> users.forEach(user -> user.setAcct(Utils.buildAccountIdentifier(user.getUsername(), user.getDomain()))),
                    userRepository::saveAll, SubjectType.user.name());
        } else {
            LOGGER.debug("No users found with null 'acct'. Skipping user acct migration.");
        }

        if (numberOfGroups > 0) {
            processInBatches(groupRepository::findByAcctIsNull, groups -> groups.forEach(group -> group.setAcct(Utils.buildAccountIdentifier(group.getName(), group.getDomain()))),
                    groupRepository::saveAll, SubjectType.group.name());
        } else {
            LOGGER.debug("No groups found with null 'acct'. Skipping group acct migration.");
        }
    }

    /**
     * Generic over any Identifiable, so users and groups share one loop; entityType is only used
     * in log messages.
     */
    private <T extends Identifiable> void processInBatches(
            final Function<Pageable, Page<T>> pageRetrievalFunction,
            final Consumer<List<T>> batchTransformationConsumer,
            final Consumer<List<T>> batchPersistenceConsumer,
            final String entityType) {

        LOGGER.info("Starting batch processing for {}s with batch size: {}", entityType, acctBatchSize);
        int iteration = 0;
        int processedInThisLoop;
        do {
            iteration++;
            // Always fetch the first page of items with null acct
            final Pageable pageable = PageRequest.of(0, acctBatchSize);
            final Page<T> currentPage = pageRetrievalFunction.apply(pageable);
            List<T> batch = currentPage.getContent();
            processedInThisLoop = batch.size();
            LOGGER.debug("Retrieved {} {}(s) with null acct", processedInThisLoop, entityType);

            if (CollectionUtils.isNotEmpty(batch)) {
                LOGGER.debug("Processing batch {} for {}s", iteration, entityType);
                // The batch goes to the helper together with both the transform and the save
                // consumers, so each page is changed and persisted in one call.
                batchTransactionHelperService.runTransactionalBatch(batch, batchTransformationConsumer, batchPersistenceConsumer);
                LOGGER.debug("Successfully processed and saved batch {} for {}s", iteration, entityType);
            }
        } while (processedInThisLoop > 0);
        LOGGER.info("Finished batch processing for {}s.", entityType);
    }
}
