/*
 * Pushes attribute-alias records to a remote SCIM service over HTTP and turns each outcome into an
 * AdapterResponse. create and update both go through createOrUpdate, which first GETs the alias by
 * id and then PATCHes it when the GET returns a resource or POSTs it when the GET reports not
 * found. delete first waits for adapterService.ensureInternalConfig and then sends a DELETE. Each
 * operation is a CompletableFuture chain whose stages mostly run on the inherited executor. A
 * failure raised inside the chain is turned into a response by an adapterService handler instead
 * of leaving the future failed. One OutboundProvisioningAdapterAuditData object per call is shared
 * by every stage of that call, and the stages overwrite its operation and values as they run, so
 * the last stage to write decides what is recorded.
 */
package com.vmware.vidm.usergroup.provisioning.adapters;

import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.utils.SchemaUtils;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.provisioning.AdapterOperation;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.exceptions.Scim20MappingException;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalAttributeAliasMapper;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningAdapterAuditData;
import com.vmware.vidm.usergroup.provisioning.model.PublishingRecordInfo;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;
import com.vmware.vidm.usergroup.provisioning.types.AttributeAliasResource;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Publishes AttributeAlias records to the target's SCIM endpoint at baseUri + "/AttributeAliases".
 * Create and update share one lookup-then-patch-or-post flow.
 */
@Service
public class AttributeAliasScimAdapter extends AbstractScimAdapter<AttributeAliasResource> implements
                                                                                              GenericProvisioningAdapter<AttributeAlias> {
    /**
     * Static so that buildResourceTypeForAlias, which runs inside the constructor's super
     * arguments before any instance field exists, can use it; elsewhere it only records debug
     * traces of each HTTP outcome.
     */
    private static final Logger log = LoggerFactory.getLogger(AttributeAliasScimAdapter.class);

    protected static final String PATH_SEPERATOR = "/";
    /**
     * Collection path used only by the POST in scimCreateAttributeAlias; the GET, PATCH and DELETE
     * all address a single alias through SCIM_ATTRIBUTE_ALIAS_ID_PATH instead.
     */
    protected static final String SCIM_ATTRIBUTE_ALIAS_PATH = PATH_SEPERATOR + "AttributeAliases";

    /**
     * The same constant builds the braces in SCIM_ATTRIBUTE_ALIAS_ID_PATH and names the variable
     * in every resolveTemplate call, so changing it keeps template and lookup in step; a separate
     * literal in either place would leave the placeholder unresolved.
     */
    public static final String ID_PARAM = "id";
    /**
     * Gives "/AttributeAliases/{id}". The "{id}" placeholder is filled by resolveTemplate with
     * ID_PARAM before every request.
     */
    protected static final String SCIM_ATTRIBUTE_ALIAS_ID_PATH = SCIM_ATTRIBUTE_ALIAS_PATH
                                                                      + PATH_SEPERATOR
                                                                      + "{"
                                                                      + ID_PARAM
                                                                      + "}";

    /**
     * Turns the internal AttributeAlias into the GenericScimResource that is sent to the target;
     * that resource's externalId is the lookup key when no target id is stored, and it is also the
     * source of the audit values.
     */
    private Scim20InternalAttributeAliasMapper scim20InternalAttributeAliasMapper;

    /**
     * adapterService, resourceTypeDefinition and executor are used throughout this class but not
     * declared in it; they are inherited from AbstractScimAdapter, which receives the values
     * handed to super here.
     */
    public AttributeAliasScimAdapter(AdapterService adapterService,
                                Scim20InternalAttributeAliasMapper scim20InternalAttributeAliasMapper,
                                @Qualifier("businessOperationsExecutorUgs")
                                ContextPassingExecutor executor) {
        // The resource type is built during construction. A schema introspection failure throws
        // Scim20MappingException, so the adapter cannot be constructed.
        super(adapterService, buildResourceTypeForAlias(adapterService), executor);
        // Assigned only after super returns, so the mapper cannot be used by
        // buildResourceTypeForAlias; that builder needs nothing but the service passed in.
        this.scim20InternalAttributeAliasMapper = scim20InternalAttributeAliasMapper;
    }

    /**
     * A create becomes a patch when the alias already exists in the target. The response then
     * reports UPDATED_ON_CREATE instead of CREATED.
     */
    @Override
    public CompletableFuture<AdapterResponse> create(AdapterClient adapterClient,
                                                     ProvisioningConfig provisioningConfig,
                                                     PublishingRecordInfo<AttributeAlias> publishingRecordInfo,
                                                     Set<String> failedDeletesByResourceIdInTarget) {
        // A fresh audit object for each call. CREATE is only its starting value, because later
        // stages overwrite it: a found alias ends as UPDATE, or NO_OP when no patch is needed, and
        // a missing one is set to CREATE again right before the POST.
        final OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData = new OutboundProvisioningAdapterAuditData()
                                                                                                                                      .withAdapterOperation(
                                                                                                                                                            AdapterOperation.CREATE);
        // Argument order matters: the fourth value is the status reported after a POST and the
        // fifth the status after a PATCH, so here a POST yields CREATED and a PATCH of an existing
        // alias yields UPDATED_ON_CREATE.
        return createOrUpdate(adapterClient,
                              provisioningConfig,
                              publishingRecordInfo,
                              AdapterStatus.CREATED,
                              AdapterStatus.UPDATED_ON_CREATE,
                              outboundProvisioningAdapterAuditData);
    }

    /**
     * An update becomes a POST when the alias is not found in the target. The response then
     * reports CREATED_ON_UPDATE instead of UPDATED.
     */
    @Override
    public CompletableFuture<AdapterResponse> update(AdapterClient adapterClient,
                                                     ProvisioningConfig provisioningConfig,
                                                     PublishingRecordInfo<AttributeAlias> publishingRecordInfo) {
        // Starts as UPDATE; when the lookup reports not found, createAttributeAlias switches it to
        // CREATE before the POST, so the audit shows the request that was actually made.
        final OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData = new OutboundProvisioningAdapterAuditData()
                                                                                                                                      .withAdapterOperation(
                                                                                                                                                            AdapterOperation.UPDATE);
        // Same helper as create with the roles of the two statuses reversed: a POST after a
        // not-found lookup reports CREATED_ON_UPDATE and a PATCH reports UPDATED.
        return createOrUpdate(adapterClient,
                              provisioningConfig,
                              publishingRecordInfo,
                              AdapterStatus.CREATED_ON_UPDATE,
                              AdapterStatus.UPDATED,
                              outboundProvisioningAdapterAuditData);
    }

    /**
     * The DELETE is sent only after ensureInternalConfig completes. A failure from either step
     * goes to handleDeletePublishingException with the stored target id. The success response
     * returns that same id, not anything read from the reply.
     */
    @Override
    public CompletableFuture<AdapterResponse> delete(AdapterClient adapterClient,
                                                     ProvisioningConfig provisioningConfig,
                                                     PublishingRecordInfo<AttributeAlias> publishingRecordInfo) {
        // Read from stored provisioning state and not checked for null before it goes into the
        // request path.
        final String resourceIdInTarget = publishingRecordInfo.getProvisioningState().getResourceIdInTarget();
        // Captured once and passed to both the success response and the failure handler, so both
        // outcomes are tied to the same state object.
        final ProvisioningState provisioningState = publishingRecordInfo.getProvisioningState();
        // Unlike createOrUpdate, no later stage changes this operation or sets values, so the
        // audit data of a delete carries only DELETE.
        final OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData = new OutboundProvisioningAdapterAuditData()
                                                                                                                                      .withAdapterOperation(
                                                                                                                                                            AdapterOperation.DELETE);
        // The result of ensureInternalConfig is discarded; it only has to finish before the DELETE
        // is sent. exceptionally is the last stage, so it also catches a failure while building
        // the success response, and once a failure is handled the returned future completes
        // normally with that response.
        return adapterService.ensureInternalConfig(provisioningConfig)
                             .thenComposeAsync(ignored -> deleteAttributeAlias(adapterClient,
                                                                          provisioningConfig,
                                                                          resourceIdInTarget),
                                               executor)
                             .thenApplyAsync(id -> AdapterResponse.successResponse(provisioningState,
                                                                                   AdapterStatus.DELETED,
                                                                                   id,
                                                                                   outboundProvisioningAdapterAuditData),
                                             executor)
                             .exceptionally(throwable -> adapterService.handleDeletePublishingException(throwable,
                                                                                                   provisioningState,
                                                                                                   resourceIdInTarget,
                                                                                                   outboundProvisioningAdapterAuditData));

    }

    /**
     * Looks the alias up in the target, patches it when found and posts it otherwise. The status
     * arguments decide which AdapterStatus each branch reports. Any failure, including from the
     * lookup, is turned into a response by handlePublishingException.
     */
    private CompletableFuture<AdapterResponse> createOrUpdate(AdapterClient adapterClient,
                                                              ProvisioningConfig provisioningConfig,
                                                              PublishingRecordInfo<AttributeAlias> publishingRecordInfo,
                                                              AdapterStatus createStatus,
                                                              AdapterStatus updatedStatus,
                                                              OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
        // Its stored target id seeds the holder below; the state object itself is passed unchanged
        // into every success and failure response of this call.
        final ProvisioningState provisioningState = publishingRecordInfo.getProvisioningState();
        // The lambda below can update this holder, and the failure handler reads its latest value.
        // That value is the stored id if the lookup itself fails, the found id if it succeeds, and
        // empty if the alias was not found.
        AtomicReference<Optional<String>> resourceIdInTargetOptionalRef = new AtomicReference<>(Optional.ofNullable(provisioningState.getResourceIdInTarget()));
        // Conversion runs on the calling thread before any future exists. A throw here leaves the
        // method directly and does not reach the exceptionally handler below.
        final GenericScimResource attributeAliasScimResource = scim20InternalAttributeAliasMapper
                                                                                           .convert(publishingRecordInfo.getResource());
        // Lookup key example: with no stored id and an externalId of "ug-1",
        // Optional.empty().orElse("ug-1") gives "ug-1", so the GET goes to /AttributeAliases/ug-1.
        // The holder is read here, before the lambda below can change it, so the key always comes
        // from the stored state or the externalId.
        return scimGetAttributeAliasByResourceIdInTarget(adapterClient,
                                       provisioningConfig,
                                       resourceIdInTargetOptionalRef.get().orElse(attributeAliasScimResource.getExternalId()),
                                       attributeAliasScimResource,
                                       outboundProvisioningAdapterAuditData)
                                                                            .thenCompose(resourceInTargetOpt -> {
                                                                                // Set before the patch or post is started, so if
                                                                                // either write then fails, the handler already sees
                                                                                // the id from this lookup rather than the one first
                                                                                // read from storage.
                                                                                resourceIdInTargetOptionalRef.set(resourceInTargetOpt.map(
                                                                                                                                          BaseScimResource::getId));
                                                                                // Optional.map takes the PATCH path only when the
                                                                                // GET returned a resource, and orElseGet starts the
                                                                                // POST only when it is empty, so at most one write
                                                                                // request follows the lookup; each branch wraps the
                                                                                // id it yields in a success response carrying its
                                                                                // own status.
                                                                                return resourceInTargetOpt
                                                                                                          .map(resourceInTarget -> patchAttributeAlias(adapterClient,
                                                                                                                                                  provisioningConfig,
                                                                                                                                                  resourceInTarget,
                                                                                                                                                  attributeAliasScimResource,
                                                                                                                                                  outboundProvisioningAdapterAuditData)
                                                                                                                                                                                      .thenApply(
                                                                                                                                                                                                 addedAttributeAliasId -> AdapterResponse
                                                                                                                                                                                                                                         .successResponse(provisioningState,
                                                                                                                                                                                                                                                          updatedStatus,
                                                                                                                                                                                                                                                          addedAttributeAliasId,
                                                                                                                                                                                                                                                          outboundProvisioningAdapterAuditData)))
                                                                                                          .orElseGet(() -> createAttributeAlias(adapterClient,
                                                                                                                                           provisioningConfig,
                                                                                                                                           attributeAliasScimResource,
                                                                                                                                           outboundProvisioningAdapterAuditData)
                                                                                                                                                                                .thenApply(
                                                                                                                                                                                           addedAttributeAliasId -> AdapterResponse
                                                                                                                                                                                                                                   .successResponse(provisioningState,
                                                                                                                                                                                                                                                    createStatus,
                                                                                                                                                                                                                                                    addedAttributeAliasId,
                                                                                                                                                                                                                                                    outboundProvisioningAdapterAuditData)));
                                                                            })
                                                                            .exceptionally(throwable -> adapterService
                                                                                                                          .handlePublishingException(throwable,
                                                                                                                                           provisioningState,
                                                                                                                                           resourceIdInTargetOptionalRef
                                                                                                                                                                      .get(),
                                                                                                                                           outboundProvisioningAdapterAuditData));
    }

    /**
     * Yields the id that was passed in once the DELETE completes. The response body is not
     * inspected.
     */
    private CompletableFuture<String> deleteAttributeAlias(AdapterClient adapterClient,
                                                      ProvisioningConfig provisioningConfig,
                                                      String resourceIdInTarget) {

        // The Response object is dropped; only completion matters. thenApplyAsync moves the
        // logging and the return onto the executor instead of the thread that completed the HTTP
        // request.
        return scimDeleteAttributeAlias(adapterClient,
                                    provisioningConfig,
                                    resourceIdInTarget)
                                                       .thenApplyAsync(response -> {
                                                           log.debug("Successfully deleted downstream attributeAlias. target-id: {}",
                                                                               resourceIdInTarget);
                                                           // This returned input id is what delete places in
                                                           // its DELETED response.
                                                           return resourceIdInTarget;
                                                       },
                                                                     executor);
    }
    
    /**
     * Audit data is set to CREATE with the full converted resource before the POST is sent, so it
     * is filled even if the POST fails. The supplier returns a future, and the identity compose
     * unwraps it. The id assigned by the target becomes the result.
     */
    private CompletableFuture<String> createAttributeAlias(AdapterClient adapterClient,
                                                      ProvisioningConfig provisioningConfig,
                                                      GenericScimResource attributeAliasScimResource,
                                                      OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {

        // The audit writes sit inside the supplier, so they run on the executor and only when this
        // branch is taken, which is after the lookup reported not found.
        return CompletableFutures
                                 .supplyAsync(
                                              () -> {
                                                  // Overrides the UPDATE set by update(), so a POST
                                                  // made during an update is audited as CREATE.
                                                  outboundProvisioningAdapterAuditData
                                                                                      .withAdapterOperation(
                                                                                                            AdapterOperation.CREATE);
                                                  // The not-found handler of the lookup already wrote
                                                  // values built from the same definition and
                                                  // resource; they are written again here as part of
                                                  // the create step.
                                                  outboundProvisioningAdapterAuditData
                                                                                      .setValues(adapterService.getResourceAsMap(
                                                                                                                                 resourceTypeDefinition,
                                                                                                                                 attributeAliasScimResource));
                                                  // Returned without waiting; if this POST future
                                                  // fails, the failure travels through the compose and
                                                  // the log stage to the exceptionally handler in
                                                  // createOrUpdate.
                                                  return scimCreateAttributeAlias(adapterClient,
                                                                             provisioningConfig,
                                                                             attributeAliasScimResource);
                                              },
                                              executor)
                                 .thenComposeAsync(Function.identity(),
                                                   executor)
                                 .thenApplyAsync(createdAttributeAlias -> {
                                     // Logs the internal externalId next to the id the target
                                     // assigned, which ties the two records together in the debug
                                     // trace.
                                     log.debug("Successfully created downstream attribute alias. ug-attributeAlias-id: {}, target-id: {}",
                                                         attributeAliasScimResource.getExternalId(),
                                                         createdAttributeAlias.getId());
                                     return createdAttributeAlias.getId();
                                 },
                                                 executor);
    }

    /**
     * Audit operation starts as UPDATE and may be reset to NO_OP by the patch builder or by the
     * empty branch below. With no patch needed, no request is sent and the existing target id is
     * returned. The final success log runs in both cases.
     */
    private CompletableFuture<String> patchAttributeAlias(AdapterClient adapterClient,
                                                     ProvisioningConfig provisioningConfig,
                                                     AttributeAliasResource attributeAliasResourceInTarget,
                                                     GenericScimResource attributeAliasScimResource,
                                                     OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
        // Taken from the resource the GET returned, not from stored state, so the PATCH goes to
        // the id the target reported even when the lookup key was the externalId.
        final String resourceIdInTarget = attributeAliasResourceInTarget.getId();

        // Set on the calling thread before any stage runs, whereas the CREATE in
        // createAttributeAlias is set later on the executor.
        outboundProvisioningAdapterAuditData.withAdapterOperation(AdapterOperation.UPDATE);
        // The patch is built on the executor from the target's copy and the converted resource; an
        // empty Optional from this step means no request is sent.
        return CompletableFutures
                                 .supplyAsync(() -> createPatchRequestForPublishing(provisioningConfig,
                                                                          attributeAliasResourceInTarget,
                                                                          attributeAliasScimResource,
                                                                          outboundProvisioningAdapterAuditData),
                                              executor)
                                 .thenComposeAsync(optionalPatchRequest -> optionalPatchRequest.map(patchRequest -> {
                                                        log.debug("Updating downstream attribute alias. ug-attribute-alias-id: {}, target-id: {}",
                                                                            attributeAliasScimResource.getExternalId(),
                                                                            resourceIdInTarget);
                                                        // The PATCH goes to the target's own id, and its
                                                        // future yields that same id once the request
                                                        // completes.
                                                        return scimPatchAttributeAlias(adapterClient,
                                                                                  provisioningConfig,
                                                                                  resourceIdInTarget,
                                                                                  patchRequest);
                                                    })
                                                    .orElseGet(() -> {
                                                        // Recorded as NO_OP so the audit shows that nothing
                                                        // was sent, even though createOrUpdate still reports
                                                        // the update status for this call.
                                                        outboundProvisioningAdapterAuditData.withAdapterOperation(AdapterOperation.NO_OP);
                                                         log.debug("Skipped patching attributeAlias, no differences found. ug-attributeAlias-id: {}, target-id: {}",
                                                                             attributeAliasScimResource.getExternalId(),
                                                                             resourceIdInTarget);
                                                        // An already-completed future gives both branches
                                                        // the same type, which thenComposeAsync needs in
                                                        // order to flatten either one.
                                                        return CompletableFuture.completedFuture(resourceIdInTarget);
                                                    }),
                                                   executor)
                                 .thenApplyAsync(idInTarget -> {
                                     // Runs for both branches, so this log line also appears when
                                     // the PATCH was skipped because nothing differed.
                                     log.debug("Successfully updated downstream attribute alias. ug-attribute-alias-id: {}, target-id: {}",
                                                         attributeAliasScimResource.getExternalId(),
                                                         idInTarget);
                                     return idInTarget;
                                 },
                                                 executor);
    }

    /**
     * The target path uses the given id: the stored resourceIdInTarget, or the converted
     * resource's externalId when none is stored.
     */
    private CompletableFuture<Optional<AttributeAliasResource>> scimGetAttributeAliasByResourceIdInTarget(AdapterClient adapterClient,
                                                                                                    ProvisioningConfig provisioningConfig,
                                                                                                    String resourceIdInTarget,
                                                                                                    GenericScimResource attributeAliasScimResource,
                                                                                                    OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
        // Read from the config on each request rather than stored in a field, so every call uses
        // the connection details of the config it was given.
        final String baseUri = provisioningConfig.getConnectionDetails()
                                                 .getBaseUri();
        // A successful GET is always wrapped as present; only the exceptionally branch below can
        // turn the result into empty.
        return adapterClient.target(baseUri)
                            .path(SCIM_ATTRIBUTE_ALIAS_ID_PATH)
                            .resolveTemplate(ID_PARAM,
                                             resourceIdInTarget)
                            .request()
                            .withAccept("application/scim+json")
                            .get(AttributeAliasResource.class)
                            .thenApplyAsync(Optional::of, executor)
                            .exceptionally(throwable -> {
                                // Values are written before the exception is inspected, so they
                                // are recorded for every failure kind, including one rethrown
                                // below that ends in createOrUpdate's handler.
                                outboundProvisioningAdapterAuditData.setValues(
                                                                               adapterService.getResourceAsMap(
                                                                                                               resourceTypeDefinition,
                                                                                                               attributeAliasScimResource));
                                // The not-found check below is made on the cleansed throwable
                                // rather than on the raw one delivered by the future.
                                Throwable ex = ExceptionUtils.cleanse(throwable);
                                // Only not-found is treated as "absent" and leads to a create.
                                // Every other failure keeps the future failed, so createOrUpdate's
                                // handler receives it.
                                if (ex instanceof ScNotFoundException) {
                                    log.debug("Could not fetch attribute alias in downstream service by stored id in target. target-id: {}",
                                                        resourceIdInTarget);
                                    // Empty makes createOrUpdate POST the alias; for example, a
                                    // stored id that the target no longer knows leads to a new
                                    // record being created instead of an error.
                                    return Optional.empty();
                                } else {
                                    // The cleansed throwable, not the original, is what is wrapped
                                    // and passed on.
                                    throw new CompletionException(ex);
                                }
                            });
    }

    /**
     * POSTs the full resource as SCIM JSON and returns the created resource as parsed from the
     * reply.
     */
    private CompletableFuture<AttributeAliasResource> scimCreateAttributeAlias(AdapterClient adapterClient,
                                                               ProvisioningConfig provisioningConfig,
                                                               GenericScimResource genericScimResource) {
        final String baseUri = provisioningConfig.getConnectionDetails()
                                                 .getBaseUri();
        // Unlike the PATCH, the reply body is parsed here, because createAttributeAlias reads the
        // new id from the returned resource.
        return adapterClient.target(baseUri)
                            .path(SCIM_ATTRIBUTE_ALIAS_PATH)
                            .request()
                            .withAccept("application/scim+json")
                            .withContentType("application/scim+json")
                            .withBody(genericScimResource)
                            .post(AttributeAliasResource.class);
    }

    /**
     * PATCH reply body is ignored. The result is always the id that was passed in.
     */
    private CompletableFuture<String> scimPatchAttributeAlias(AdapterClient adapterClient,
                                                          ProvisioningConfig provisioningConfig,
                                                          String resourceIdInTarget,
                                                          PatchRequest patchRequest) {
        final String baseUri = provisioningConfig.getConnectionDetails()
                                                 .getBaseUri();
        // execute() is used because no body is read back. thenApply is not the async form, so the
        // mapping to the id runs on whichever thread completes the request, not on the executor.
        return adapterClient.target(baseUri)
                            .path(SCIM_ATTRIBUTE_ALIAS_ID_PATH)
                            .resolveTemplate(ID_PARAM,
                                             resourceIdInTarget)
                            .request()
                            .withAccept("application/scim+json")
                            .withContentType("application/scim+json")
                            .withHttpMethod(HttpMethod.PATCH)
                            .withBody(patchRequest)
                            .execute()
                            .thenApply(none -> resourceIdInTarget);
    }

    /**
     * Sends the DELETE with no Accept header and hands the raw Response back to the caller.
     */
    private CompletableFuture<Response> scimDeleteAttributeAlias(AdapterClient adapterClient,
                                                         ProvisioningConfig provisioningConfig,
                                                         String resourceIdInTarget) {
        final String baseUri = provisioningConfig.getConnectionDetails()
                                                 .getBaseUri();
        // No failure is caught here, not even not-found; every failure reaches delete's
        // handleDeletePublishingException together with the stored id.
        return adapterClient.target(baseUri)
                            .path(SCIM_ATTRIBUTE_ALIAS_ID_PATH)
                            .resolveTemplate(ID_PARAM,
                                             resourceIdInTarget)
                            .request()
                            .withHttpMethod(HttpMethod.DELETE)
                            .execute();
    }

    /**
     * Builds the schema from AttributeAliasResource and passes an empty extension list.
     */
    private static ResourceTypeDefinition buildResourceTypeForAlias(AdapterService adapterService) {
        // IntrospectionException from SchemaUtils.getSchema is the only checked exception this
        // builder has to handle.
        try {

            return adapterService
                                  .createResourceTypeDefinition("AttributeAlias",
                                                       SchemaUtils.getSchema(
                                                                             AttributeAliasResource.class),
                                                       new ArrayList<>());
        } catch (IntrospectionException e) {
            log.error("Failed to generate resource definition for user.",
                      e);
            // Thrown from a static call inside the constructor's super arguments, so it leaves the
            // constructor; the IntrospectionException is not passed to it and is recorded only by
            // the error log above.
            throw Scim20MappingException.invalidSchema("AttributeAlias");
        }
    }
}
