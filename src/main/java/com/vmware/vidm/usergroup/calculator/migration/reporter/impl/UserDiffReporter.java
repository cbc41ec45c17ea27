package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.usergroup.calculator.migration.model.DiffIgnoredAttributesProvider;
import com.vmware.vidm.usergroup.calculator.migration.model.MigrationReportingConfig;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.ProcessingResult;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.reporting.ReportingContext;
import com.vmware.vidm.usergroup.calculator.migration.reporter.AbstractDiffReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffReporter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.DiffWriter;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.DownstreamEntityFetcherImpl;
import com.vmware.vidm.usergroup.calculator.migration.reporter.loader.UserGroupEntityLoaderImpl;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.exceptions.DuplicateEntitiesInReportException;
import com.vmware.vidm.usergroup.model.migration.MigrationReporterBookmark;
import com.vmware.vidm.usergroup.model.migration.config.UserDiffConfig;
import com.vmware.vidm.usergroup.model.migration.reporting.DiffReportingBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStage;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalUserMapper;
import com.vmware.vidm.usergroup.scim2.ListResponse;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Processes one page of downstream users per generateDiff call and reports both user diffs and
 * membership diffs for that page.
 */
@Component
public class UserDiffReporter extends AbstractDiffReporter implements DiffReporter {
   private static final Logger log = LoggerFactory.getLogger(UserDiffReporter.class);

   private final DownstreamEntityFetcherImpl entityFetcher;

   private final UserGroupEntityLoaderImpl userGroupEntityLoader;

   private final Scim20InternalUserMapper scim20InternalUserMapper;

   private final DiffWriter diffWriter;

   private final UserDiffCreator userDiffCreator;

   private final MembershipDiffReporter membershipDiffReporter;

   private final DiffSummaryProcessor diffSummaryProcessor;

   private final DiffIgnoredAttributesProvider diffIgnoredAttributesProvider;

   @Autowired
   public UserDiffReporter(final DownstreamEntityFetcherImpl entityFetcher,
                           final UserGroupEntityLoaderImpl userGroupEntityLoader,
                           final Scim20InternalUserMapper scim20InternalUserMapper,
                           final ProvisioningStateDataService provisioningStateDataService,
                           final DiffWriter diffWriter,
                           final UserDiffCreator userDiffCreator,
                           final MembershipDiffReporter membershipDiffReporter,
                           final DiffSummaryProcessor diffSummaryProcessor,
                           final DiffIgnoredAttributesProvider diffIgnoredAttributesProvider) {
      // provisioningStateDataService is used only by the superclass and is not kept here.
      super(provisioningStateDataService);
      this.entityFetcher = entityFetcher;
      this.userGroupEntityLoader = userGroupEntityLoader;
      this.scim20InternalUserMapper = scim20InternalUserMapper;
      this.diffWriter = diffWriter;
      this.userDiffCreator = userDiffCreator;
      this.membershipDiffReporter = membershipDiffReporter;
      this.diffSummaryProcessor = diffSummaryProcessor;
      this.diffIgnoredAttributesProvider = diffIgnoredAttributesProvider;
   }

   @Override
   public ReportingStage getReportingStage() {
      return ReportingStage.PROCESS_USER_AND_MEMBERSHIP_DIFF;
   }

   /**
    * Iterates over users present in the downstream system, generates two types of diff reports -
    * <ul>
    *    <li>User diff, by comparing users from the downstream system with users present in UGS</li>
    *    <li>Membership diff, by comparing users and their group affiliations present in target system
    *        with users and group memberships in UGS</li>
    * </ul>.
    *
    * <p>
    *   For instance, if there exists a user A in the downstream system, and if the corresponding entity is
    *   present in UGS with id 1, but there are some attribute level differences for this user in the same provisioning,
    *   then both user diff and membership diff reports will be created for this user.
    * </p>
    *
    * <p>
    *    In case there is no corresponding user present in UGS, then a {@link com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffType#MISSING}
    *    {@link UserDiff} is created, but membership diff report will not be written for it.
    * </p>
    * <p>
    *    Membership diff is generated for all the users that are found to be matching users in target system and UGS,
    *    as documented in {@link MembershipDiffReporter}
    * </p>
    *
    * @param reportingContext a context object encapsulating all info required in different diff generation steps
    * @param migrationReporterBookmark used to resume the reporter execution if it had terminated in-between
    * @return a future containing processing result, specifying if the diff generation job is complete,
    *         along with the diff generation bookmark
    */
   @Override
   public CompletableFuture<ProcessingResult> generateDiff(final ReportingContext reportingContext,
                                                           @Nullable final MigrationReporterBookmark migrationReporterBookmark) {
      // Paging resumes from the stored index, so a restarted run continues after the last fully
      // processed page.
      DiffReportingBookmark diffReportingBookmark = ensureBookmark(migrationReporterBookmark);
      long lastProcessedIndex = diffReportingBookmark.getLastProcessedIndex();

      ProvisioningConfig provisioningConfig = reportingContext.getProvisioningConfig();

      // Filled as a side effect of buildDiff, keyed by the target resource id. It is read only
      // after loadUserEntitiesAndBuildDiff completes, and a fresh map is created for each page.
      Map<String, Pair<Long, GenericScimResource>> existingUserResourcesInUGS = new HashMap<>();
      int pageSize = reportingContext.getMigrationCalculatorConfig().getPageSize();
      return entityFetcher
         .fetchUsers(reportingContext.getAdapterClient(), provisioningConfig, lastProcessedIndex, pageSize)
         .thenApply(ListResponse::getResources)
         .thenCompose(userResourcesFromTarget -> {

            // The job is complete when a page comes back shorter than pageSize. With pageSize 100
            // and 250 users, the pages are 100, 100 and 50 and the bookmark goes 100, 200, 250.
            // With exactly 200 users, a third fetch returns 0 and completes at 200.
            ProcessingResult processingResult = new ProcessingResult()
               .setComplete(userResourcesFromTarget.size() < pageSize)
               .withBookmark(new DiffReportingBookmark(lastProcessedIndex + userResourcesFromTarget.size()));

            // Counts every target user in the page. Matched UGS users are added to the same count
            // later in loadUserEntitiesAndBuildDiff.
            processingResult
               .getDiffSummary()
               .addToProcessedEntityCount(userResourcesFromTarget.size());

            AttributeDefinition userLookupAttributeDefinition = reportingContext.getMigrationReportingConfig()
               .getUserLookupAttributeDefinition();

            //note that map of user resources not containing empty values of the configured lookup attribute is built
            //to avoid fetching entities from UGS with an empty lookup attribute
            Map<String, UserResource> userResourceLookupAttributeMap = createLookupAttributeToResourceMap(
               userLookupAttributeDefinition, userResourcesFromTarget);

            // Every target user left out of the lookup map, meaning those without a lookup value,
            // ends up here and is reported as MISSING without any UGS lookup. Subtraction relies
            // on UserResource equality.
            List<UserResource> userResourcesWithoutLookupAttribute = ListUtils.subtract(userResourcesFromTarget,
               userResourceLookupAttributeMap.values().stream().toList());

            return loadUserEntitiesAndBuildDiff(reportingContext, provisioningConfig,
               userResourcesWithoutLookupAttribute, userResourceLookupAttributeMap, existingUserResourcesInUGS, processingResult)
               .thenCompose(userDiffs -> {
                  // Safe to read here because thenCompose orders this after buildDiff has filled
                  // the map. Only users matched in UGS get a membership diff; MISSING users do
                  // not.
                  List<UserResource> matchingUserResourcesFromTarget = userResourcesFromTarget
                     .stream()
                     .filter(userResourceFromTarget -> existingUserResourcesInUGS.containsKey(userResourceFromTarget.getId()))
                     .collect(Collectors.toList());
                  return
                     membershipDiffReporter
                        .generateMembershipDiff(reportingContext, matchingUserResourcesFromTarget, existingUserResourcesInUGS)
                        .thenCompose(membershipsProcessingResult -> {
                           // The membership summary is merged before writing. The user diff
                           // summary is added only after the write succeeds.
                           processingResult.getDiffSummary().add(membershipsProcessingResult.getDiffSummary());
                           return writeDiffsAndUpdateProcessingResult(reportingContext.getTenantId(),
                              reportingContext, userDiffs, processingResult);
                        });
               });
         });
   }

   /**
    * Creates a map of lookup attribute value to the user resource present in the downstream system,
    * validating that there are no duplicate entities.
    * @param userLookupAttributeDefinition attribute definition for user lookup attribute
    * @param userResourcesFromTarget list of user resources fetched from downstream system
    * @return a map of lookup attribute value to the user resource present in the downstream system
    *
    * Code path throws a DuplicateEntitiesInReportException when two users were found with same value of the lookup attribute.
    */
   private Map<String, UserResource> createLookupAttributeToResourceMap(final AttributeDefinition userLookupAttributeDefinition,
                                                                        final List<UserResource> userResourcesFromTarget) {
      // Any duplicate is rethrown as the duplicate-users variant; the caught exception is not
      // attached to it.
      try {
         return userDiffCreator.createLookupAttributeToResourceMap(userLookupAttributeDefinition, userResourcesFromTarget);
      } catch (DuplicateEntitiesInReportException e) {
         throw DuplicateEntitiesInReportException.withDuplicateUsers();
      }
   }

   /**
    * First entities are loaded from UGS using the lookup attribute defined as user correlation attribute, then for
    * users already present in UGS, ProvisioningStateData is updated and then diff is computed.
    *
    * @param reportingContext                     the context object associated with the current report generation run
    * @param provisioningConfig                   the configuration for provisioning for which diff will be computed
    * @param userResourcesWithoutLookupAttribute  list of user resources from the downstream system that do not have
    *                                             any value for the attribute configured as the user lookup attribute,
    *                                             and correspondingly will not have any corresponding entity in UGS
    * @param lookupAttributeToUserMapFromTarget   map of users from downstream system that have at least some minimal
    *                                             value for the attribute selected as a configuration for reporting
    * @param existingUserResourceInUgsMap         map of target resource id to pair of internal id and user resource
    *                                             existing in UGS, populated while generating diffs
    * @param processingResult                     current batch processing result from the diff report generator
    *
    * @return list of user diffs
    */
   private CompletableFuture<List<UserDiff>> loadUserEntitiesAndBuildDiff(
      final ReportingContext reportingContext,
      final ProvisioningConfig provisioningConfig,
      final List<UserResource> userResourcesWithoutLookupAttribute,
      final Map<String, UserResource> lookupAttributeToUserMapFromTarget,
      final Map<String, Pair<Long, GenericScimResource>> existingUserResourceInUgsMap,
      final ProcessingResult processingResult) {
      String tenantId = reportingContext.getTenantId();
      MigrationReportingConfig migrationReportingConfig = reportingContext.getMigrationReportingConfig();
      AttributeDefinition userLookupAttributeDefinition = migrationReportingConfig.getUserLookupAttributeDefinition();
      // Only lookup values present as keys of the target map are queried, so users without a
      // lookup value never reach UGS.
      return loadAvailableUsers(lookupAttributeToUserMapFromTarget, tenantId, userLookupAttributeDefinition, provisioningConfig)
         .thenCompose(filteredLookupAttributeToUserMapFromUgs -> {
            // Adds the number of matched UGS users to the processed count, on top of the target
            // users already counted.
            processingResult
               .getDiffSummary()
               .addToProcessedEntityCount(filteredLookupAttributeToUserMapFromUgs.size());
            return updateProvisioningStateAndBuildDiff(reportingContext, provisioningConfig,
               userResourcesWithoutLookupAttribute, lookupAttributeToUserMapFromTarget, existingUserResourceInUgsMap,
               filteredLookupAttributeToUserMapFromUgs);
         });
   }

   /**
    * Creates a map of lookup attribute value to user entity present in UGS, from the provided user resource map
    * from the target system, fetched as a map of lookup attribute value to user resource present in the
    * downstream system, as only the resources matching the given provisioning needs to be considered.
    *
    * @param lookupAttributeToUserMapFromTarget map of users from downstream system that have at least some minimal
    *                                           value for the attribute selected as a configuration for reporting
    * @param tenantId                           tenant id for the current run
    * @param userLookupAttributeName            definition of the attribute used to lookup users
    * @param provisioningConfig                 provisioning config for the active provisioning execution
    * @return a map of user lookup attribute value to user entity present in UGS
    */
   private CompletableFuture<Map<String, User>> loadAvailableUsers(
         final Map<String, UserResource> lookupAttributeToUserMapFromTarget,
         final String tenantId,
         final AttributeDefinition userLookupAttributeName,
         final ProvisioningConfig provisioningConfig) {
      // UGS users found by lookup value are narrowed by the superclass filter, keyed on internal
      // id, for this provisioning's internal config id.
      return userGroupEntityLoader.loadUsersByLookupAttributeValues(tenantId,
            userLookupAttributeName, lookupAttributeToUserMapFromTarget.keySet())
         .thenCompose(lookupAttributeToUserMapFromUgs ->
               filterEntitiesWithProvisioningStateEntries(tenantId, provisioningConfig.getInternalConfigId(),
                  lookupAttributeToUserMapFromUgs, ProvisioningResourceType.USER, User::getInternalId));
   }

   /**
    * Updates provisioningState property in existing users, then converts user entities fetched from UGS to user resources and invokes
    * {@link UserDiffCreator} to generate user diffs.
    *
    * @param reportingContext                     the context object associated with the current report generation run
    * @param provisioningConfig                   the configuration for provisioning
    * @param lookupAttributeToUserMapFromTarget   map of lookup attribute value to user resources from downstream system
    *                                             to be processed in the current batch for computing diff
    * @param filteredLookupAttributeToUserMapFromUgs map of lookup attribute to users present in UGS, including only
    *                                             those that will be updated with resourceIdInTarget as part of running
    *                                             the workflow
    * @param existingUserResourceInUgsMap         map of target resource id to pair of internal id and user resource
    *                                             existing in UGS, populated while generating diffs
    * @param userResourcesWithoutLookupAttribute  list of user resources from the downstream system that do not have
    *                                             any value for the attribute configured as the user lookup attribute,
    *                                             and correspondingly will not have any corresponding entity in UGS
    *
    * @return list of user diffs
    */
   private CompletableFuture<List<UserDiff>> updateProvisioningStateAndBuildDiff(final ReportingContext reportingContext,
                                                                                 final ProvisioningConfig provisioningConfig,
                                                                                 final List<UserResource> userResourcesWithoutLookupAttribute,
                                                                                 final Map<String, UserResource> lookupAttributeToUserMapFromTarget,
                                                                                 final Map<String, Pair<Long, GenericScimResource>> existingUserResourceInUgsMap,
                                                                                 final Map<String, User> filteredLookupAttributeToUserMapFromUgs) {
      // Internal ids are resolved from the filtered UGS map using the lookup value of each target
      // user.
      return updateProvisioningStateForResourcesPresentInTarget(reportingContext.getTenantId(),
         provisioningConfig.getInternalConfigId(), ProvisioningResourceType.USER,
         lookupAttributeToUserMapFromTarget, filteredLookupAttributeToUserMapFromUgs,
         lookupAttribute -> filteredLookupAttributeToUserMapFromUgs.get(lookupAttribute).getInternalId())
         .thenApply(failedInternalIds -> {
            // Any failed update aborts the whole page. Throwing inside thenApply completes the
            // returned future exceptionally, so nothing from this page is written.
            if (failedInternalIds.size() > 0) {
               log.warn("Duplicate users found, updating resourceIdInTarget failed for {} users for tenant {}",
                  failedInternalIds.size(), reportingContext.getTenantId());
               //As the lookup attribute is used to find users in UGS above, if multiple users share the same value
               //the diff report generation flow fails completely
               throw DuplicateEntitiesInReportException.withDuplicateUsers();
            }

            // The ignored attributes are recomputed for each page from the run config.
            Set<String> attributesToIgnore = diffIgnoredAttributesProvider.getIgnoredAttributes(MigrationReportingEntityType.USER,
               reportingContext.getReportRunConfig().getAttributesToIgnore());

            // Besides returning diffs, this fills existingUserResourceInUgsMap, which generateDiff
            // needs to choose users for the membership diff.
            List<UserDiff> userDiffs = buildDiff(lookupAttributeToUserMapFromTarget, filteredLookupAttributeToUserMapFromUgs,
               existingUserResourceInUgsMap, attributesToIgnore);

            // Diffs for users without a lookup value are appended after the lookup-based diffs.
            userDiffs.addAll(createMissingDiffsForResourcesWithoutLookupAttribute(userResourcesWithoutLookupAttribute));

            return userDiffs;
         });
   }

   /**
    * Creates user diffs with all attributes included for the provided user resources that do not contain
    * any value for the user lookup attribute.
    *
    * @param userResourcesWithoutLookupAttribute  list of user resources from the downstream system that do not have
    *                                             any value for the attribute configured as the user lookup attribute,
    *                                             and correspondingly will not have any corresponding entity in UGS
    * @return list of user diffs to be added to the diff report
    */
   private List<UserDiff> createMissingDiffsForResourcesWithoutLookupAttribute(final List<UserResource> userResourcesWithoutLookupAttribute) {
      // A null diff would be dropped here. An empty patch instead raises
      // MigrationCalculationException and fails the page.
      return userResourcesWithoutLookupAttribute
         .stream()
         .map(userResource -> Optional.ofNullable(userDiffCreator.createMissingDiff(userResource.asGenericScimResource())))
         .filter(Optional::isPresent)
         .map(Optional::get)
         .collect(Collectors.toList());
   }

   /**
    * Builds user diffs by processing users from the target system, and filtering out certain attributes that are
    * irrelevant while creating diffs for the current run.
    *
    * @param lookupAttributeToUserMapFromTarget         map of lookup attribute value to user resources from downstream
    *                                                   system to be processed in the current batch for computing diff
    * @param lookupAttributeToUserMapFromUgs            map of user lookup attribute to user entities present in UGS
    * @param existingUserResourceInUgsMap               map of target resource id to pair of internal id and user
    *                                                   resource existing in UGS, populated while generating diffs
    * @param attributesToIgnore                         list of user attributes that should be ignored while computing diffs
    * @return list of computed user diffs excluding the invalid diffs(diffs that became insignificant after ignoring the
    *     given set of attributes)
    */
   private List<UserDiff> buildDiff(final Map<String, UserResource> lookupAttributeToUserMapFromTarget,
                                    final Map<String, User> lookupAttributeToUserMapFromUgs,
                                    final Map<String, Pair<Long, GenericScimResource>> existingUserResourceInUgsMap,
                                    final Set<String> attributesToIgnore) {
      return lookupAttributeToUserMapFromTarget
         .entrySet()
         .stream()
         .map(entry -> {
            UserResource userResourceFromTarget = entry.getValue();
            GenericScimResource userResourceFromTargetAsGenericScimResource = userResourceFromTarget.asGenericScimResource();
            // A target user with no UGS match under its lookup value is reported as MISSING with
            // all attributes.
            if (lookupAttributeToUserMapFromUgs.containsKey(entry.getKey())) {
               User user = lookupAttributeToUserMapFromUgs.get(entry.getKey());
               GenericScimResource userResourceFromUgs = scim20InternalUserMapper.convert(user);
               // The UGS user is recorded below even when no attribute diff results, so unchanged
               // users still get a membership diff.
               Optional<UserDiff> optionalUserDiff = userDiffCreator.createExistingDiff(userResourceFromTargetAsGenericScimResource,
                  userResourceFromUgs, attributesToIgnore);
               //note : internal id and resource of the UGS user are stored keyed by the id of the resource from target system
               existingUserResourceInUgsMap.put(userResourceFromTarget.getId(), Pair.of(user.getInternalId(), userResourceFromUgs));
               return optionalUserDiff;
            }

            // Optional.of fits here because createMissingDiff either returns a diff or throws.
            return Optional.of(userDiffCreator.createMissingDiff(userResourceFromTargetAsGenericScimResource));
         })
         .filter(Optional::isPresent)
         .map(Optional::get)
         .collect(Collectors.toList());
   }

   /**
    * Writes user diffs into the report location determined using the context
    * object associated with the current run {@link ReportingContext}
    *
    * @param tenantId        tenant id whose user diffs are to be reported
    * @param reportingContext context object for current reporting workflow run
    * @param userDiffs       the list of computed user diffs to be written
    * @param processingResult result from the diff report job containing completion status and additional info
    *
    */
   private CompletableFuture<ProcessingResult> writeDiffsAndUpdateProcessingResult(final String tenantId,
                                                                                   final ReportingContext reportingContext,
                                                                                   final List<UserDiff> userDiffs,
                                                                                   final ProcessingResult processingResult) {
      // Either the user diff config or its critical attributes may be absent.
      UserDiffConfig userDiffConfig = reportingContext.getMigrationReportingConfig()
         .getMigrationDiffConfig().getUserDiffConfig();

      //An empty set is used if no critical attributes are configured
      Set<String> criticalAttributes = userDiffConfig != null && userDiffConfig.getCriticalAttributes() != null ?
         userDiffConfig.getCriticalAttributes() :
         Collections.emptySet();

      // The USER serializer is taken from the context's serializer map.
      return diffWriter.writeDiff(tenantId, MigrationReportingEntityType.USER, reportingContext.getBaseReportPath(), userDiffs,
            reportingContext.getCsvSerializerMap().get(MigrationReportingEntityType.USER))
         .thenApply(ignored -> {
            // The summary is updated only after the write completes; a failed write leaves the
            // user diff counts out of the result.
            processingResult
               .getDiffSummary()
               .add(diffSummaryProcessor.processUserDiffSummary(userDiffs, criticalAttributes));
            return processingResult;
         });
   }
}
