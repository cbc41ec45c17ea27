/*
 * Publishes changed provisioning-state records of one provisioning configuration to an adapter
 * server, either as a scheduled windowed job or on demand for one user. A run loads the
 * configuration, opens an adapter client and gathers directories and earlier error counts into a
 * PublishingContext. It then loops per page: fetch, publish type by type, post-process adapter
 * responses, move the checkpoint and decide whether to continue. The context carries error counts,
 * the abort check and any early-stop date between steps, and the job status receives checkpoints.
 * The adapter client is closed when the loop ends, on either outcome.
 */
package com.vmware.vidm.usergroup.calculator;

import static com.vmware.vidm.common.async.CompletableFutures.COMPLETED_VOID_FUTURE;
import static com.vmware.vidm.usergroup.CalculatorTypes.PROVISIONING_PUBLISH;
import static com.vmware.vidm.usergroup.model.business.ProvisioningResourceType.ATTRIBUTE_ALIAS;
import static com.vmware.vidm.usergroup.model.business.ProvisioningResourceType.DIRECTORY;
import static com.vmware.vidm.usergroup.model.business.ProvisioningResourceType.GROUP;
import static com.vmware.vidm.usergroup.model.business.ProvisioningResourceType.MEMBERSHIP;
import static com.vmware.vidm.usergroup.model.business.ProvisioningResourceType.USER;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.supplyAsync;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toMap;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionResult;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.Calculator;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;
import com.vmware.vidm.usergroup.calculator.exceptions.DirectoryOrAttributeAliasPublishingFailureException;
import com.vmware.vidm.usergroup.calculator.exceptions.TooManyProvisioningPublishingErrorsException;
import com.vmware.vidm.usergroup.calculator.provisioning.model.ResourceQueryStatus;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.PublishingResourcePostProcessor;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.PublishingResourceProcessorFactory;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.PublishingCalculatorAbortedException;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.PublishingCalculatorConfig;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.PublishingContext;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.PublishingPageToProcess;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateLastErrorDataService;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.PublishingError;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigService;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.SliceImpl;

/**
 * Two public entry points share one private pipeline. calculate(reference, status) runs the
 * scheduled job over its time window and maps the result to an outcome. calculateOneUser publishes
 * only the given user's USER records, with no error-retry page and no checkpoint updates, because
 * no job status is passed along.
 */
public class ProvisioningPublishCalculator implements Calculator {

   private static final Logger log = LoggerFactory.getLogger(ProvisioningPublishCalculator.class);

   /**
    * Passed on every recursive page call, so an error-retry page can only be loaded as the first
    * page of a run.
    */
   private static final boolean NOT_ERROR_RETRY = false;
   /**
    * Empty retry configuration handed to createAdapterClient on every run, scheduled or on demand.
    */
   private static final Optional<ClientConfig.RetryConfig> NO_RETRY_CONFIG = Optional.empty();

   private final ProvisioningConfigService provisioningConfigService;
   private final ContextPassingExecutor executor;
   private final ProvisioningStateDataService provisioningStateDataService;
   private final PublishingResourceProcessorFactory publishingResourceProcessorFactory;
   private final PublishingResourcePostProcessor publishingResourcePostProcessor;
   private final DirectoryDataService directoryDataService;
   private final ProvisioningStateLastErrorDataService provisioningStateLastErrorDataService;
   /**
    * Not final, so the test-only setter can replace the values parsed in the constructor.
    */
   private PublishingCalculatorConfig publishingCalculatorConfig;
   private UserGroupCalculatorHelper userGroupCalculatorHelper;

   protected ProvisioningPublishCalculator(final Map<String, String> properties,
         final ProvisioningConfigService provisioningConfigService, final ContextPassingExecutor executor,
         final ProvisioningStateDataService provisioningStateDataService,
         final PublishingResourceProcessorFactory publishingResourceProcessorFactory,
         final PublishingResourcePostProcessor publishingResourcePostProcessor,
         final DirectoryDataService directoryDataService,
         final UserGroupCalculatorHelper userGroupCalculatorHelper,
         final ProvisioningStateLastErrorDataService provisioningStateLastErrorDataService) {
      this.provisioningConfigService = provisioningConfigService;
      this.executor = executor;
      this.provisioningStateDataService = provisioningStateDataService;
      this.publishingResourceProcessorFactory = publishingResourceProcessorFactory;
      this.publishingResourcePostProcessor = publishingResourcePostProcessor;
      this.directoryDataService = directoryDataService;
      this.userGroupCalculatorHelper = userGroupCalculatorHelper;
      // Each tuning value is looked up by key in properties and parsed with Integer::parseInt or
      // Duration::parse, the latter expecting ISO-8601 text such as PT30M. Handling of absent or
      // unparsable values is left to CalculatorConfigParserHelper.
      this.publishingCalculatorConfig = new PublishingCalculatorConfig()
            .withPageSize(
                  CalculatorConfigParserHelper.safeGetConfigValue(properties, "pageLimit", Integer::parseInt))
            .withMaxAllowedErrors(
                  CalculatorConfigParserHelper.safeGetConfigValue(properties, "maxAllowedErrors", Integer::parseInt))
            .withMaxRetryAttempts(
                  CalculatorConfigParserHelper.safeGetConfigValue(properties, "maxRetryAttempts", Integer::parseInt))
            .withInitialRetryDelay(
                  CalculatorConfigParserHelper.safeGetConfigValue(properties, "initialDelayForRetry", Duration::parse))
            .withMaxAllowedRunningTime(CalculatorConfigParserHelper.safeGetConfigValue(properties,
                  "maxAllowedRunningTime", Duration::parse));

      this.provisioningStateLastErrorDataService = provisioningStateLastErrorDataService;

      log.debug("Created calculator instance with properties: {}, config: {}", properties, this.publishingCalculatorConfig);
   }

   @Override
   public CompletableFuture<Void> calculateOneUser(final CalculationJobExecutionReference jobKey,
         final Long userInternalId) {
      // On-demand path: no job status and a user id, so the shared pipeline builds a single-user
      // context and publishes just that user's records. Failures are handed to the helper's
      // one-user handler through exceptionally.
      return calculate(jobKey, Optional.empty(), Optional.of(userInternalId))
            .thenAccept(
                  publishingContext -> log.info("Provisioned one user with Id:{} successfully for job key: {}",
                        userInternalId, jobKey))
            .exceptionally(e -> userGroupCalculatorHelper.handleExceptionDuringOneUserCalculatorJobExecution(jobKey, e, userInternalId, PROVISIONING_PUBLISH));
   }

   /**
    * Main function to publish resource to adapter server
    *
    * The publishing calculator operates on pages of changed provisioning states, sized by the pageLimit config,
    * and publishes them one resource type at a time. Errors from earlier runs that are eligible for retry are
    * processed first.
    *
    * @return a new CompletableFuture which completes when the resources have been published
    */
   @Override
   public CompletableFuture<CalculationJobExecutionResult> calculate(
         final CalculationJobExecutionReference calculationJobExecutionReference,
         final CalculationJobExecutionStatus calculationJobExecutionStatus) {
      final String tenantId = calculationJobExecutionReference.getKey().getTenantId();
      // The job key id must be UUID text, or UUID.fromString throws IllegalArgumentException. That
      // happens before any future is built, so the exception escapes this method instead of
      // reaching the exceptionally handler below.
      final UUID configId = UUID.fromString(calculationJobExecutionReference.getKey().getId());
      log.info("Start publishing resource for tenant = {}, configId = {}, timeWindows = {}, CheckPoint={}",
            tenantId, configId, calculationJobExecutionStatus.getTimeWindow(),
            calculationJobExecutionStatus.getCheckpoint().orElse(null));

      // Once the page loop finishes, the outcome depends on errors. New errors in this run, or
      // retryable errors still stored, give SUCCESS_WITH_ERRORS; otherwise the outcome is SUCCESS.
      // Any failure along the chain goes to the helper's job exception handler, including an
      // abort, too many errors or a directory/alias failure.
      return calculate(calculationJobExecutionReference, Optional.of(calculationJobExecutionStatus), Optional.empty())
            .thenCompose(publishingContext -> hasErrorsEligibleForRetry(publishingContext)
                  .thenApplyAsync(hasErrorsEligibleForRetry -> {
                     // Boolean.TRUE.equals treats a null answer the same as false.
                     final CalculationJobExecutionOutcome outcome =
                           Boolean.TRUE.equals(hasErrorsEligibleForRetry) ?
                                 CalculationJobExecutionOutcome.SUCCESS_WITH_ERRORS :
                                 CalculationJobExecutionOutcome.SUCCESS;

                     log.info(
                           "Completed prov publish calculator for tenantId={}, configId={}, outcome={}, errCntBeforeRun={}, newErrCnt: {}",
                           tenantId, configId, outcome,
                           publishingContext.getTotalErrorCountBeforeRun(), publishingContext.getNewErrorCount());

                     // A run stopped early for exceeding maxAllowedRunningTime keeps the
                     // checkpoint of the last page it finished; otherwise the checkpoint jumps to
                     // the window end. For example, with a window ending at 10:00 and a stop date
                     // of 09:15, the checkpoint is written as 09:15, not 10:00.
                     calculationJobExecutionStatus.withCheckpoint(
                           publishingContext.getStopProcessingWithCheckPointDate()
                                 .orElse(calculationJobExecutionStatus.getTimeWindow().getUntil()));
                     return new CalculationJobExecutionResult(outcome);
                  }, executor)
            ).exceptionally(e -> userGroupCalculatorHelper.handleExceptionsDuringCalculatorJobExecution(calculationJobExecutionReference, e, PROVISIONING_PUBLISH));
   }

   private CompletableFuture<PublishingContext> calculate(
         final CalculationJobExecutionReference calculationJobExecutionReference,
         final Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOptional,
         final Optional<Long> userInternalIdOpt) {
      final String tenantId = calculationJobExecutionReference.getKey().getTenantId();
      final UUID configId = UUID.fromString(calculationJobExecutionReference.getKey().getId());

      setAuditContextForAuditing(calculationJobExecutionReference);

      // The config is loaded first, then an adapter client is built from it. The client is closed
      // in whenCompleteAsync after the pipeline ends on either path, and whenComplete passes the
      // original result or failure through unchanged.
      return this.provisioningConfigService.get(tenantId, configId)
            .thenCompose(provisioningConfig -> userGroupCalculatorHelper.createAdapterClient(provisioningConfig,
                  calculationJobExecutionStatusOptional, NO_RETRY_CONFIG)
                  .thenCompose(adapterClient ->
                        calculate(calculationJobExecutionReference, calculationJobExecutionStatusOptional,
                              userInternalIdOpt, provisioningConfig, adapterClient)
                              .whenCompleteAsync((r, ex) -> adapterClient.close(), executor))
            );
   }

   private CompletableFuture<PublishingContext> calculate(
         final CalculationJobExecutionReference calculationJobExecutionReference,
         final Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOptional,
         final Optional<Long> userInternalIdOpt,
         final ProvisioningConfig provisioningConfig,
         final AdapterClient adapterClient) {
      // Directories, including those pending deletion, are indexed by internal id;
      // Collectors.toMap throws IllegalStateException if two share an id.
      final String tenantId = calculationJobExecutionReference.getKey().getTenantId();
      // A scheduled run builds the full context with the prior error count, failed deletes by
      // type, a start time from now() and the status's isAborted check. An on-demand run builds
      // the single-user context, and with neither a status nor a user id the run fails with
      // IllegalArgumentException. The page loop then starts from a fresh ResourceQueryStatus and
      // loads an error-retry page first only when the context reports errors from before the run.
      return this.directoryDataService.getAllIncludingPendingDelete(tenantId)
            .thenApply(directories -> directories.stream()
                  .collect(toMap(Directory::getInternalId, Function.identity())))
            .thenComposeAsync(directoriesById ->
                  getTotalErrorCountBeforeRunAndFailedDeletedEntires(tenantId, provisioningConfig.getInternalConfigId(),
                        userInternalIdOpt)
                        .thenApplyAsync(totalErrorCount ->
                                    calculationJobExecutionStatusOptional.map(
                                          calculationJobExecutionStatus -> new PublishingContext(
                                                calculationJobExecutionReference.getKey(), provisioningConfig,
                                                directoriesById, publishingCalculatorConfig, adapterClient,
                                                totalErrorCount.getKey(), totalErrorCount.getRight(), now(),
                                                calculationJobExecutionStatus::isAborted))
                                          /* Create context for onDemand */
                                          .orElseGet(() -> userInternalIdOpt.map(useInternalId -> new PublishingContext(
                                                calculationJobExecutionReference.getKey(),
                                                provisioningConfig,
                                                directoriesById, useInternalId,
                                                adapterClient))
                                                .orElseThrow(() -> new IllegalArgumentException(
                                                      "Jit provision, missing user internalId"))),
                              executor),
                  executor)
            .thenCompose(
                  publishingContext -> collectResourceAndPublish(publishingContext, calculationJobExecutionStatusOptional, new ResourceQueryStatus(),
                        publishingContext.hasErrorsBeforeRunningJob())
                        .thenApply(none -> publishingContext)
            );
   }

   @VisibleForTesting
   protected PublishingCalculatorConfig getPublishingCalculatorConfig() {
      return this.publishingCalculatorConfig;
   }

   @VisibleForTesting
   protected void setPublishingCalculatorConfig(PublishingCalculatorConfig calculatorConfig) {
      this.publishingCalculatorConfig = calculatorConfig;
   }

   /**
    * Decides between SUCCESS and SUCCESS_WITH_ERRORS. New errors in this run answer true without a
    * query, and no errors before the run with none new answers false. Only when older errors
    * existed and none were added does it ask the error store whether any are still eligible for
    * retry.
    */
   private CompletableFuture<Boolean> hasErrorsEligibleForRetry(final PublishingContext publishingContext) {
      if (publishingContext.hasNewErrors()) {
         return completedFuture(true);
      }
      if (!publishingContext.hasErrorsBeforeRunningJob()) {
         return completedFuture(false);
      }

      final Integer configId = publishingContext.getProvisioningConfig().getInternalConfigId();
      return this.provisioningStateLastErrorDataService
               .hasErrorsEligibleForRetry(publishingContext.getTenantId(), configId)
               .thenApply(hasErrors -> {
                  log.debug("Has errors eligible for retry in DB for configId {}: {}", configId, hasErrors);
                  return hasErrors;
               });
   }

   /**
    * Yields the pair (error count before run, failed-deleted resource ids by type). A one-user run
    * always gets (0, empty EnumMap) without touching the stores. A scheduled run reads the total
    * error count and fetches failed deletes only when that count is above zero, so a count of 0
    * gives an empty map.
    */
   private CompletableFuture<Pair<Integer, Map<ProvisioningResourceType, Set<String>>>>
   getTotalErrorCountBeforeRunAndFailedDeletedEntires(final String tenantId, final Integer configId,
                                                      final Optional<Long> userInternalIdOpt) {
      if (userInternalIdOpt.isPresent()) {
         return CompletableFuture
               .completedFuture(Pair.of(0, new EnumMap<>(ProvisioningResourceType.class)));
      }

      return this.provisioningStateLastErrorDataService.getTotalErrorCount(tenantId, configId)
            .thenComposeAsync(totalErrorCount -> {
                  if (totalErrorCount > 0) {
                     log.info("Error count before run with configId {}: {}, Fetching failed deleted records", configId,
                           totalErrorCount);

                     return this.provisioningStateDataService
                           .failedDeletedProvisioningStateByResourceType(tenantId, configId)
                           .thenApply(failedDeletes -> Pair.of(totalErrorCount, failedDeletes));
                  }
                  return CompletableFuture
                        .completedFuture(Pair.of(totalErrorCount, new EnumMap<>(ProvisioningResourceType.class)));
               }, executor);
   }

   /**
    * UTC wall-clock time without a zone, used for the context start time and the long-running
    * check; package-visible so tests can override it.
    */
   @VisibleForTesting
   LocalDateTime now() {
      return LocalDateTime.now(Clock.systemUTC());
   }

   /**
    * One iteration of the page loop. The abort check runs before fetching, so an abort stops the
    * run between pages, never in the middle of one. The thrown exception fails the future of the
    * enclosing thenCompose step. Each recursive call chains onto the previous page's future, so
    * pages are processed strictly one after another.
    */
   private CompletableFuture<Void> collectResourceAndPublish(final PublishingContext publishingContext,
                                                             final Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOpt,
                                                             final ResourceQueryStatus resourceQueryStatus,
                                                             final boolean processErrorRetries) {
      // Boolean.TRUE.equals means a null from the abort supplier counts as not aborted.
      if (Boolean.TRUE.equals(publishingContext.getIsAborted().get())) {
         log.warn("Aborted during provisioning the resource jobKey={}", publishingContext.getCalculationJobKey());
         throw new PublishingCalculatorAbortedException();
      }

      // Fetch, publish, checkpoint, then decide. The next fetch resumes from the
      // ResourceQueryStatus carried by the current page.
      return fetchNextPageToProcess(publishingContext, calculationJobExecutionStatusOpt, resourceQueryStatus, processErrorRetries)
            .thenCompose(currentPage -> publishResourceInResourceType(publishingContext, currentPage))
            .thenApplyAsync(
                  currentPage -> updateCheckPointAfterPage(calculationJobExecutionStatusOpt, publishingContext, currentPage), executor)
            //Recursively process the next page while there is more to publish
            .thenCompose(currentPage -> shouldContinueProcessing(publishingContext, currentPage) ?
                  collectResourceAndPublish(publishingContext, calculationJobExecutionStatusOpt, currentPage.getResourceQueryStatus(),
                        NOT_ERROR_RETRY) : COMPLETED_VOID_FUTURE);
   }

   /**
    * Groups the page by resource type and builds a sequential chain, one type at a time in the
    * order from orderedProvisioningResourceType. Types absent from the page add no link, so an
    * empty page returns a completed chain at once, and types in the page but not in that list are
    * not published. The page itself is returned unchanged for the checkpoint step.
    */
   private CompletableFuture<PublishingPageToProcess> publishResourceInResourceType(
         final PublishingContext publishingContext, final PublishingPageToProcess currentPage) {
      return supplyAsync(
            () -> currentPage.getProvStateRecordsToProcess().stream().collect(groupingBy(
                  ProvisioningState::getResourceType)), executor)
            .thenCompose(provisioningStateMap -> {
               // Start of the chain. Each type appends publish, post-process and the
               // directory/alias check, so a failure at any link skips every later type.
               CompletableFuture<Void> resourceProcessChain = COMPLETED_VOID_FUTURE;
               for (ProvisioningResourceType provisioningResourceType : orderedProvisioningResourceType()) {
                  /* do single resource publishing at a time by adding it to the chain */
                  if (provisioningStateMap.containsKey(provisioningResourceType)) {
                     final List<ProvisioningState> currentProvisioningStateList = provisioningStateMap.get(provisioningResourceType);
                     resourceProcessChain =
                           resourceProcessChain.thenApplyAsync(ignored -> {
                              log.debug("Start publishing resource. count={}, type = {}",
                                    currentProvisioningStateList.size(), provisioningResourceType);
                              // The processor is looked up per type on the executor. Its
                              // publishChange output goes to the post-processor, which handles the
                              // responses before the directory/alias check can stop the chain.
                              return publishingResourceProcessorFactory.getPublishingResourceProcessor(
                                    provisioningResourceType);
                           }, executor)
                                 .thenCompose(publishingResourceProcessor -> publishingResourceProcessor
                                       .publishChange(publishingContext, currentProvisioningStateList))
                                 .thenCompose(adapterResponseList -> publishingResourcePostProcessor
                                             .processAdapterResponse(publishingContext, provisioningResourceType,
                                                   currentProvisioningStateList, adapterResponseList)
                                             .thenApplyAsync(
                                                   none -> throwIfDirectoryOrAliasFailures(publishingContext,
                                                         adapterResponseList, provisioningResourceType),
                                                   executor))
                                 .thenAcceptAsync(ignored ->
                                       log.debug(
                                             "Finish up publishing resources{}. count ={}, type ={}, newErrorCnt={}",
                                             currentPage.isErrorRetryPage() ? " with errors" : "",
                                             currentProvisioningStateList.size(),
                                             provisioningResourceType, publishingContext.getNewErrorCount()),
                                       executor);
                  }
               }
               return resourceProcessChain;
            })
            .thenApply(ignored -> currentPage);
   }

   /**
    * Runs after the post-processor has handled the responses. For DIRECTORY and ATTRIBUTE_ALIAS,
    * the first ERROR response throws, failing the chain so that GROUP, USER and MEMBERSHIP in the
    * same page are not published; other types never throw here. The returned future is just a
    * value that the chain ignores.
    */
   private CompletableFuture<Void> throwIfDirectoryOrAliasFailures(final PublishingContext publishingContext,
                                                                  final List<AdapterResponse> adapterResponseList,
                                                                  final ProvisioningResourceType provisioningResourceType) {
      if (provisioningResourceType == DIRECTORY || provisioningResourceType == ATTRIBUTE_ALIAS) {
         /* Stop processing any further resource types */
         for (AdapterResponse adapterResponse : adapterResponseList) {
            if (adapterResponse.getStatus() == AdapterStatus.ERROR) {
               // Missing publishing-error details are logged as code -1 and an empty message.
               log.error("Publishing failed for resource type: {} resource id: {}, failure: [{}] {}",
                     adapterResponse.getProvisioningResourceType(),
                     adapterResponse.getProvisioningState().getResourceInternalId(),
                     adapterResponse.getPublishingError().map(PublishingError::getHttpErrorCode).orElse(-1),
                     adapterResponse.getPublishingError().map(PublishingError::getErrorMessage).orElse("")
               );
               throw new DirectoryOrAttributeAliasPublishingFailureException(publishingContext.getCalculationJobKey());
            }
         }
      }
      return COMPLETED_VOID_FUTURE;
   }

   /**
    * Aliases and directories come first, so a failure in either stops the later types; memberships
    * are published last.
    */
   private List<ProvisioningResourceType> orderedProvisioningResourceType() {
      return Arrays
            .asList(ATTRIBUTE_ALIAS, DIRECTORY, GROUP, USER, MEMBERSHIP);
   }

   /**
    * A scheduled run delegates to the windowed overload. A one-user run fetches that user's USER
    * records for this config and wraps them in a SliceImpl built from a plain list, which reports
    * no next slice, so the loop ends after that page. Without a user id it throws
    * IllegalArgumentException. The loadErrorPage flag only matters for scheduled runs.
    */
   private CompletableFuture<PublishingPageToProcess> fetchNextPageToProcess(
         final PublishingContext publishingContext, final Optional<CalculationJobExecutionStatus>
         calculationJobExecutionStatusOpt, final ResourceQueryStatus resourceQueryStatus, final boolean loadErrorPage) {
      return calculationJobExecutionStatusOpt
            .map(calculationJobExecutionStatus ->
                  fetchNextPageToProcess(publishingContext, calculationJobExecutionStatus, resourceQueryStatus, loadErrorPage))
            .orElseGet(() ->
                  publishingContext.getJitUserInternalIdOptional().map(userInternalId -> this.provisioningStateDataService
                        .findAllByResourceInternalIdInFromWriter(publishingContext.getTenantId(),
                              publishingContext.getProvisioningConfig().getInternalConfigId(), USER,
                              Collections.singletonList(userInternalId))
                        .thenApplyAsync(SliceImpl::new, executor)
                        .thenApply(provisioningStateSlice -> (Slice<ProvisioningState>) provisioningStateSlice))
                        .orElseThrow(() -> new IllegalArgumentException("JIT Provisioning, missing userInternalId"))
                        .thenApplyAsync(PublishingPageToProcess::new, executor)
            );
   }

   /**
    * Loads either one page of retryable errors or the next page of changed records inside the
    * job's time window.
    */
   private CompletableFuture<PublishingPageToProcess> fetchNextPageToProcess(final PublishingContext publishingContext,
                                                                             final CalculationJobExecutionStatus calculationJobExecutionStatus,
                                                                             final ResourceQueryStatus resourceQueryStatus,
                                                                             final boolean loadErrorPage) {
      // Error page: all errors eligible for retry up to the window end are loaded, but only the
      // first pageSize are kept and hydrated. With pageSize 500 and 1200 eligible errors, 500 are
      // retried now. The error page is loaded only on a run's first pass, so the other 700 are not
      // taken from the error list in this run.
      if (loadErrorPage) {
         log.debug("Fetching errors");

         // An empty selection yields an empty error page without a state lookup. Otherwise the
         // states are fetched by internal id, with the ids collected into a set so duplicates are
         // looked up once.
         return this.provisioningStateLastErrorDataService
               .findProvisioningStateLastErrorByTenantIdConfigIdEligibleForRetry(
                     publishingContext.getTenantId(),
                     publishingContext.getProvisioningConfig().getInternalConfigId(),
                     calculationJobExecutionStatus.getTimeWindow().getUntil())
               .thenApply(allErrors -> {
                  log.info("Picked up {} errors to reprocess, limiting to {}",
                        allErrors.size(), publishingCalculatorConfig.getPageSize());

                  /* Only hydrate the provisioning states of one page of errors. */
                  return allErrors.stream()
                        .limit(publishingCalculatorConfig.getPageSize())
                        .collect(Collectors.toList());
               })
               .thenCompose(errorsToProcess -> errorsToProcess.isEmpty() ?
                     completedFuture(new PublishingPageToProcess(Collections.emptyList(), errorsToProcess)) :
                     this.provisioningStateDataService.findAllByInternalIds(publishingContext.getTenantId(),
                           errorsToProcess.stream()
                                 .map(ProvisioningStateLastError::getProvStateInternalId)
                                 .collect(Collectors.toSet())
                     )
                           .thenApplyAsync(provisioningStates -> new PublishingPageToProcess(provisioningStates, errorsToProcess),
                                 executor));
      }
      // The cursor comes from the previous page's last modified time. On the first page it falls
      // back to the window start, which may be absent and then becomes null.
      final LocalDateTime startTime = resourceQueryStatus.getLastModifiedTime()
            .orElseGet(() -> calculationJobExecutionStatus.getTimeWindow().getSince().orElse(null)); /* typically null upon first invocation */

      log.debug("Fetching changed records from: {}", startTime);
      // The previous page's last internal id and the configured pageSize are passed with the time
      // range as the paging cursor for getAll.
      return this.provisioningStateDataService
            .getAll(publishingContext.getTenantId(), publishingContext.getProvisioningConfig().getInternalConfigId(),
                  startTime, calculationJobExecutionStatus.getTimeWindow().getUntil(),
                  resourceQueryStatus.getLastInternalId(), publishingCalculatorConfig.getPageSize())
            .thenApplyAsync(PublishingPageToProcess::new, executor);
   }

   /**
    * Error-retry pages never move the checkpoint. For a changed-records page with a last modified
    * time, the checkpoint becomes that time. If more pages remain and the run has exceeded
    * maxAllowedRunningTime, the same time is also stored as the stop date, which ends the loop and
    * becomes the final checkpoint. For example, with PT1H allowed, a start at 08:00 and a page
    * finished at 09:05 whose last record changed at 07:40, both checkpoint and stop date are
    * 07:40.
    */
   @VisibleForTesting
   protected PublishingPageToProcess updateCheckPointAfterPage(
         Optional<CalculationJobExecutionStatus> calculationJobExecutionStatusOpt, PublishingContext publishingContext,
         final PublishingPageToProcess pageToProcess) {
      if (pageToProcess.isErrorRetryPage()) {
         return pageToProcess;
      }

      calculationJobExecutionStatusOpt.ifPresent(
            calculationJobExecutionStatus -> pageToProcess.getResourceQueryStatus()
                  .getLastModifiedTime().ifPresent(lastDesiresHashUpdateTime -> {
                     log.debug("Updating checkpoint with {}", lastDesiresHashUpdateTime);
                     calculationJobExecutionStatus.withCheckpoint(lastDesiresHashUpdateTime);
                     // The time limit is checked only when another page follows, so a run on its
                     // last page always finishes normally.
                     if (pageToProcess.hasNext() && isCalculatorJobLongRunning(publishingContext)) {
                        /* Job exceeded 'maxAllowedRunningTime': stop after this page and keep its checkpoint */
                        publishingContext.setStopProcessingWithCheckPointDate(Optional.of(lastDesiresHashUpdateTime));
                     }
                  }));
      return pageToProcess;
   }

   /**
    * An error-retry page always leads on to the changed records. For a changed-records page,
    * having no next page ends the loop before any limit check. Otherwise the error ceiling is
    * enforced, and a recorded stop date ends the loop.
    */
   private boolean shouldContinueProcessing(final PublishingContext publishingContext,
                                            final PublishingPageToProcess currentPage) {
      if (currentPage.isErrorRetryPage()) {
         return true; /* Continue with the changed records after the error retry page */
      }
      if (!currentPage.hasNext()) {
         return false;
      }
      // Can throw and fail the whole run. It is checked only between pages, so the last page of
      // changed records never trips it.
      checkForMaxErrorCount(publishingContext);
      return !publishingContext.getStopProcessingWithCheckPointDate().isPresent();
   }

   /**
    * The ceiling counts errors from before the run plus those added in it, and is exceeded only
    * when the sum is strictly greater. With maxAllowedErrors 100 and 80 earlier errors, 20 new
    * errors pass, while 21 give 101 and throw.
    */
   private void checkForMaxErrorCount(final PublishingContext publishingContext) {
      final int errorCount =
            publishingContext.getTotalErrorCountBeforeRun() + publishingContext.getNewErrorCount();
      if (errorCount > publishingCalculatorConfig.getMaxAllowedErrors()) {
         log.error(
               "Failing calculator for tenant: {}, configId: {} due to too many errors, cnt: {}",
               publishingContext.getTenantId(),
               publishingContext.getProvisioningConfig().getId(),
               errorCount);
         throw new TooManyProvisioningPublishingErrorsException(publishingContext.getCalculationJobKey(), errorCount,
               publishingCalculatorConfig.getMaxAllowedErrors());
      }
   }

   /**
    * The run counts as long-running once start time plus maxAllowedRunningTime lies strictly
    * before now(). With a start at 08:00 and PT1H, 09:00 is not long-running but 09:00:01 is.
    * Reached only from the checkpoint step of a scheduled run.
    */
   private boolean isCalculatorJobLongRunning(final PublishingContext publishingContext) {
      // The Duration is reduced to whole milliseconds before it is added to the start time.
      final long longRunningThresholdInMillis = publishingCalculatorConfig.getMaxAllowedRunningTime().toMillis();
      if (publishingContext.getExecutionStartTime().plus(longRunningThresholdInMillis, ChronoUnit.MILLIS)
            .isBefore(now())) {
         log.warn(
               "calculator for tenant: {}, configId: {} started at {} will be stopped as it exceeds the maxAllowedRunningTime configured in milli-seconds: {}",
               publishingContext.getTenantId(), publishingContext.getProvisioningConfig().getId(),
               publishingContext.getExecutionStartTime(), longRunningThresholdInMillis);
         return true;
      }
      return false;
   }

   /* Setting auditContext in order to capture context for auditing */
   private void setAuditContextForAuditing(final CalculationJobExecutionReference calculationJobExecutionReference) {
      // Attaches the job reference as the audit object on the context returned by
      // AuditContext.getOrCreate.
      AuditContext.getOrCreate().withObject(calculationJobExecutionReference);
   }
}
