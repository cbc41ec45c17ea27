/*
 * Publishes internal groups to a SCIM 2.0 target service, turning create, update and delete
 * requests into chains of asynchronous HTTP calls that each end in an AdapterResponse. Create, and
 * update when the stored target id is no longer found, go through createOrUpdate: it looks for an
 * existing target group with a filter built from the configured match attributes, then patches
 * that group or posts a new one. Update first fetches the group by its stored target id and
 * patches it when found. Each chain starts with ensureInternalConfig, runs later stages on the
 * injected executor, fills the audit data along the way, and passes failures to AdapterService
 * handlers through exceptionally.
 */
package com.vmware.vidm.usergroup.provisioning.adapters;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.GroupResource;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.provisioning.AdapterOperation;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.exceptions.ScimProvisioningException;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalGroupMapper;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningAdapterAuditData;
import com.vmware.vidm.usergroup.provisioning.model.PublishingRecordInfo;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;
import com.vmware.vidm.usergroup.scim2.GroupListResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring-managed adapter for group resources; the executor and resourceTypeDefinition used
 * throughout come from AbstractScimAdapter, which receives them in the constructor.
 */
@Service
public class GroupScimAdapter extends AbstractScimAdapter<GroupResource> implements GenericProvisioningAdapter<Group> {
    private static final Logger log = LoggerFactory.getLogger(GroupScimAdapter.class);

    private static final String SCIM_GROUPS_PATH = "/Groups";
    /**
     * The {id} template is filled through resolveTemplate with ID_PARAM by the get-by-id, patch
     * and delete requests.
     */
    private static final String SCIM_GROUP_ID_PATH = "/Groups/{id}";
    private static final String ID_PARAM = "id";

    /**
     * Passed as excludedAttributes on both GET requests, so lookup responses leave out group
     * member lists.
     */
    private static final String EXCLUDED_ATTRIBUTE_MEMBERS = "members";
    /**
     * These two flags name the isUpdate argument of createOrUpdate, which picks the pair of
     * statuses reported for create versus patch.
     */
    private static final boolean IS_UPDATE = true;
    private static final boolean IS_NOT_UPDATE = false;

    /**
     * Converts an internal Group into the GenericScimResource that serves as the POST body, the
     * source of lookup attribute values and the source side of the patch comparison.
     */
    private final Scim20InternalGroupMapper scim20InternalGroupMapper;

    /**
     * The group resource type definition is built by adapterService here and handed up;
     * getResourceAsMap later uses it to turn the resource into audit values.
     */
    @Autowired
    public GroupScimAdapter(AdapterService adapterService,
                            Scim20InternalGroupMapper scim20InternalGroupMapper,
                            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        super(adapterService, adapterService.buildGroupResourceTypeDefinition(), executor);
        this.scim20InternalGroupMapper = scim20InternalGroupMapper;
    }

    /**
     * The audit operation starts as CREATE, but createOrUpdate switches it to UPDATE when the
     * filter lookup finds a matching target group. failedDeletesByResourceIdInTarget is passed
     * along so a matched target id can be checked against earlier failed deletes.
     */
    @Override
    public CompletableFuture<AdapterResponse> create(AdapterClient adapterClient,
                                                     ProvisioningConfig provisioningConfig,
                                                     PublishingRecordInfo<Group> publishingRecordInfo,
                                                     Set<String> failedDeletesByResourceIdInTarget) {

        // Creates a group resource in SCIM2 service
        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData =
                new OutboundProvisioningAdapterAuditData()
                        .withAdapterOperation(AdapterOperation.CREATE);

        // IS_NOT_UPDATE makes the result CREATED when nothing matches, or UPDATED_ON_CREATE when
        // an existing target group is patched instead.
        return createOrUpdate(
                adapterClient,
                provisioningConfig,
                publishingRecordInfo.getProvisioningState(),
                IS_NOT_UPDATE,
                failedDeletesByResourceIdInTarget,
                scim20InternalGroupMapper.convert(publishingRecordInfo.getResource()),
                outboundProvisioningAdapterAuditData
        );
    }

    /**
     * Updates by stored target id first: a GET on that id that succeeds leads to a patch; a
     * not-found result falls back to createOrUpdate, which may still find a match by attributes
     * and patch it, or create a new group.
     */
    @Override
    public CompletableFuture<AdapterResponse> update(AdapterClient adapterClient,
                                                     ProvisioningConfig provisioningConfig,
                                                     PublishingRecordInfo<Group> publishingRecordInfo) {

        // Updates a group in SCIM2 service
        Group internalGroup = publishingRecordInfo.getResource();

        // This stored id is wrapped with Optional.ofNullable in the error handler below, so a null
        // id still reaches the handler as an empty Optional.
        String resourceIdInTarget = publishingRecordInfo.getProvisioningState().getResourceIdInTarget();
        ProvisioningState provisioningState = publishingRecordInfo.getProvisioningState();

        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData =
                new OutboundProvisioningAdapterAuditData()
                        .withAdapterOperation(AdapterOperation.UPDATE);
        // Converted once here and reused by both the patch branch and the fallback create branch.
        GenericScimResource groupScimResource = scim20InternalGroupMapper.convert(internalGroup);

        // The lookup yields an empty Optional only on a not-found response; any other lookup
        // failure completes the chain exceptionally and reaches the handler at the end.
        return adapterService
                .ensureInternalConfig(provisioningConfig)
                .thenComposeAsync(ignored -> scimGetGroupByResourceIdInTarget(
                        adapterClient,
                        provisioningConfig,
                        resourceIdInTarget),
                        executor)
                .thenComposeAsync(optionalGroupInTarget -> (CompletionStage<AdapterResponse>) optionalGroupInTarget
                                .map(groupInTarget -> patchGroup(
                                        adapterClient,
                                        provisioningConfig,
                                        groupInTarget,
                                        groupScimResource,
                                        outboundProvisioningAdapterAuditData)
                        .thenApplyAsync(id -> AdapterResponse.successResponse(provisioningState,
                                AdapterStatus.UPDATED,
                                resourceIdInTarget,
                                outboundProvisioningAdapterAuditData), executor))
                                .orElseGet(() -> {
                                    // Reached when the group at the stored id is gone from the
                                    // target, for example after a delete made directly in the
                                    // target service.
                                    log.debug("No downstream group found during update. ug-group-id: {}, target-id: {}",
                                            internalGroup.getId(), resourceIdInTarget);
                                    // IS_UPDATE makes the result CREATED_ON_UPDATE when a new
                                    // group is posted, or UPDATED when the lookup finds one to
                                    // patch. The empty set means no failed deletes are checked on
                                    // this path, and createOrUpdate handles its own failures
                                    // before returning.
                                    return createOrUpdate(
                                            adapterClient,
                                            provisioningConfig,
                                            publishingRecordInfo.getProvisioningState(),
                                            IS_UPDATE,
                                            new HashSet<>(),
                                            groupScimResource,
                                            outboundProvisioningAdapterAuditData);
                                }), executor)
                .exceptionally(throwable -> adapterService.handlePublishingException(throwable,
                        provisioningState,
                        Optional.ofNullable(resourceIdInTarget),
                        outboundProvisioningAdapterAuditData));
    }

    /**
     * Sends a DELETE for the stored target id; on success the response carries that same id with
     * status DELETED, and failures go to the delete-specific handler instead of the publishing
     * one.
     */
    @Override
    public CompletableFuture<AdapterResponse> delete(AdapterClient adapterClient,
                                                     ProvisioningConfig provisioningConfig,
                                                     PublishingRecordInfo<Group> publishingRecordInfo) {

        // Deletes a group from SCIM2 service
        String resourceIdInTarget = publishingRecordInfo.getProvisioningState().getResourceIdInTarget();
        ProvisioningState provisioningState = publishingRecordInfo.getProvisioningState();

        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData =
                new OutboundProvisioningAdapterAuditData()
                        .withAdapterOperation(AdapterOperation.DELETE);

        // ensureInternalConfig must complete before deleteGroup runs, because the DELETE is only
        // started inside thenComposeAsync.
        return adapterService
                .ensureInternalConfig(provisioningConfig)
                .thenComposeAsync(ignored -> deleteGroup(
                        adapterClient,
                        provisioningConfig,
                        resourceIdInTarget),
                        executor)
                .thenApplyAsync(id -> AdapterResponse.successResponse(provisioningState,
                        AdapterStatus.DELETED,
                        id,
                        outboundProvisioningAdapterAuditData), executor)
                .exceptionally(throwable -> adapterService.handleDeletePublishingException(throwable,
                        provisioningState,
                        resourceIdInTarget,
                        outboundProvisioningAdapterAuditData));
    }

    /**
     * Shared by create and by the update fallback. It resolves an existing target group through
     * the filter lookup, records the found id, checks it against failed deletes, and then patches
     * or creates. The status pair chosen from isUpdate tells the caller which of the four outcomes
     * took place.
     */
    private CompletableFuture<AdapterResponse> createOrUpdate(AdapterClient adapterClient,
                                                              ProvisioningConfig provisioningConfig,
                                                              ProvisioningState provisioningState,
                                                              boolean isUpdate,
                                                              Set<String> failedDeletesByResourceIdInTarget,
                                                              GenericScimResource groupScimResource,
                                                              OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {


        // Worked cases: create with no match gives CREATED and with a match gives
        // UPDATED_ON_CREATE; the update fallback with no match gives CREATED_ON_UPDATE and with a
        // match gives UPDATED.
        AdapterStatus createStatus = isUpdate ? AdapterStatus.CREATED_ON_UPDATE : AdapterStatus.CREATED;
        AdapterStatus updateStatus = isUpdate ? AdapterStatus.UPDATED : AdapterStatus.UPDATED_ON_CREATE;

        // Holds the matched target id so the exceptionally handler, which cannot see the values of
        // earlier stages, can include it in the failure response. It stays empty if the chain
        // fails before the lookup completes or when no group matched.
        AtomicReference<Optional<String>> resourceIdInTargetOptionalRef = new AtomicReference<>(Optional.empty());

        // The order matters: the lookup must finish before the status, the audit operation and the
        // failed-delete check can be decided.
        return adapterService
                .ensureInternalConfig(provisioningConfig)
                .thenComposeAsync(
                        // Find existing group by SCIM2 look-up filter query
                        ignored -> findExistingGroupInTarget(
                                adapterClient,
                                provisioningConfig,
                                groupScimResource,
                                outboundProvisioningAdapterAuditData),
                        executor)
                .thenApply(optionalGroupInTarget -> {
                    // Corrects the audit operation to match what will actually happen; addGroup
                    // sets CREATE again before posting.
                    outboundProvisioningAdapterAuditData.withAdapterOperation(optionalGroupInTarget
                            .map(groupResource -> AdapterOperation.UPDATE)
                            .orElse(AdapterOperation.CREATE));

                    // Store the target id to resurface in failed responses
                    resourceIdInTargetOptionalRef
                            .set(optionalGroupInTarget.map(BaseScimResource::getId));

                    // Checks the found target id against the failed deletes
                    adapterService.ensureNoFailedDeletionForSameResource(isUpdate,
                            failedDeletesByResourceIdInTarget,
                            optionalGroupInTarget.map(BaseScimResource::getId),
                            provisioningState);

                    // Reached only if ensureNoFailedDeletionForSameResource returns normally; an
                    // exception thrown from this stage skips both patch and create and goes
                    // straight to the exceptionally handler.
                    return optionalGroupInTarget;
                })
                .thenComposeAsync(optionalGroupInTarget -> (CompletionStage<AdapterResponse>) optionalGroupInTarget
                        .map(groupInTarget -> patchGroup(
                                adapterClient,
                                provisioningConfig,
                                groupInTarget,
                                groupScimResource,
                                outboundProvisioningAdapterAuditData)
                                .thenApply(patchedGroupId -> AdapterResponse.successResponse(
                                        provisioningState,
                                        updateStatus,
                                        patchedGroupId,
                                        outboundProvisioningAdapterAuditData)))
                        .orElseGet(() -> addGroup(
                                adapterClient,
                                provisioningConfig,
                                groupScimResource,
                                outboundProvisioningAdapterAuditData)
                                .thenApply(addedGroupId -> AdapterResponse.successResponse(provisioningState,
                                        createStatus,
                                        addedGroupId,
                                        outboundProvisioningAdapterAuditData))), executor)
                .exceptionally(throwable -> adapterService.handlePublishingException(throwable,
                        provisioningState,
                        resourceIdInTargetOptionalRef.get(),
                        outboundProvisioningAdapterAuditData));
    }

    /**
     * Records the resource as audit values and POSTs it to the target, completing with the id the
     * target assigned. The supplier returns a future, so supplyAsync yields a future of a future,
     * which thenComposeAsync with Function.identity flattens into a single future.
     */
    private CompletableFuture<String> addGroup(AdapterClient adapterClient,
                                               ProvisioningConfig provisioningConfig,
                                               GenericScimResource groupScimResource,
                                               OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {

        return CompletableFutures.supplyAsync(() -> {
            outboundProvisioningAdapterAuditData
                    .withAdapterOperation(AdapterOperation.CREATE)
                    .setValues(adapterService.getResourceAsMap(resourceTypeDefinition, groupScimResource));

            // Building the request inside the supplier keeps the audit update and the POST on the
            // executor, in that order.
            return scimCreateGroup(adapterClient, provisioningConfig, groupScimResource);
        }, executor).thenComposeAsync(Function.identity(), executor)
                .thenApplyAsync(createdGroup -> {
                    log.debug("Successfully created downstream group. ug-group-id: {}, target-id: {}",
                            groupScimResource.getId(),
                            createdGroup.getId());

                    // Returns the persisted group id in target system
                    return createdGroup.getId();
                }, executor);
    }

    /**
     * Compares the target group with the source through createPatchRequestForPublishing, inherited
     * from the base adapter. An empty Optional means nothing differs, so no HTTP call is made.
     * Both branches complete with the target id: the skip branch returns the existing id and
     * scimPatchGroup echoes the id it was given.
     */
    private CompletableFuture<String> patchGroup(AdapterClient adapterClient,
                                                 ProvisioningConfig provisioningConfig,
                                                 GroupResource groupResourceInTarget,
                                                 GenericScimResource groupResourceInSource,
                                                 OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {

        String resourceIdInTarget = groupResourceInTarget.getId();

        // The patch request is built on the executor, and it also receives the audit data.
        return CompletableFutures.supplyAsync(() -> createPatchRequestForPublishing(
                provisioningConfig,
                groupResourceInTarget,
                groupResourceInSource,
                outboundProvisioningAdapterAuditData),
                executor)

                // Performs a patch group operation in SCIM2 service
                .thenComposeAsync(optionalPatchRequest -> (CompletionStage) optionalPatchRequest.map(patchRequest -> {
                            // Only this branch sends a PATCH; its result is the same
                            // resourceIdInTarget, not data read from the response.
                            log.debug("Updating downstream group. ug-group-id: {}, target-id: {}",
                                    groupResourceInSource.getId(), resourceIdInTarget);

                            return scimPatchGroup(adapterClient, provisioningConfig, resourceIdInTarget,
                                    patchRequest);
                        }
                ).orElseGet(() -> {
                    log.debug("Skipped patching group, no differences found. ug-group-id: {}, target-id: {}",
                            groupResourceInSource.getId(), resourceIdInTarget);
                    // An already completed future lets the chain go on with the existing id and no
                    // network call.
                    return CompletableFuture.completedFuture(resourceIdInTarget);
                }), executor)
                .thenApplyAsync(idInTarget -> {
                    // Logged after both branches, so it also appears when the patch was skipped.
                    log.debug("Successfully updated downstream group. ug-group-id: {}, target-id: {}",
                            groupResourceInSource.getId(), idInTarget);

                    return idInTarget;
                }, executor);
    }

    /**
     * Completes with the id that was passed in once the DELETE succeeds; the Response body is
     * discarded, and any HTTP failure propagates to the exceptionally handler in delete.
     */
    private CompletableFuture<String> deleteGroup(AdapterClient adapterClient,
                                                  ProvisioningConfig provisioningConfig,
                                                  String resourceIdInTarget) {

        // Deletes the target group in SCIM2 service by resource id stored on internal persistence
        return scimDeleteGroup(adapterClient, provisioningConfig, resourceIdInTarget)
                .thenApplyAsync(response -> {
                    log.debug("Successfully deleted downstream group. target-id: {}", resourceIdInTarget);

                    // Returns the target id deleted
                    return resourceIdInTarget;
                }, executor);
    }

    /**
     * Records the resource as audit values, has adapterService build a lookup filter from the
     * configured group match attributes (with the idFromBroker extension attribute as fallback),
     * and queries the target with it. The filter is paired with the response so the multiple-match
     * error can cite it. The result is one group, none, or an exception.
     */
    private CompletableFuture<Optional<GroupResource>> findExistingGroupInTarget(
            AdapterClient adapterClient,
            ProvisioningConfig provisioningConfig,
            GenericScimResource groupScimResource,
            OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {

        // Attribute values for the filter are resolved through getGroupAttributeForLookup, which
        // maps a domain attribute to its extension URN.
        return CompletableFutures.runAsync(() -> outboundProvisioningAdapterAuditData
                .withValues(adapterService.getResourceAsMap(resourceTypeDefinition, groupScimResource)), executor)
                .thenCompose(ignored -> adapterService.buildResourceFilterWithFallback(provisioningConfig
                        .getAdapterConfig()
                        .getGroupMatchAttributes(),
                        groupScimResource,
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:idFromBroker",
                        attributeName -> getGroupAttributeForLookup(groupScimResource, attributeName)))
                .thenComposeAsync(groupLookupFilter -> scimGetGroups(adapterClient,
                        provisioningConfig,
                        groupLookupFilter).thenApply(groupResources -> Pair.of(groupLookupFilter, groupResources)),
                        executor)
                .thenApplyAsync(filterAndResponse -> {
                    // Converts value to GroupListResponse
                    GroupListResponse groupListResponse = filterAndResponse.getRight();

                    // Checks how many group resources exist with the generated lookup filter query
                    int groupsFound = groupListResponse.getTotalResults();

                    // The decision uses totalResults reported by the target, not the size of the
                    // returned list; totalResults 1 takes the first listed resource.
                    if (groupsFound == 1) {
                        GroupResource foundGroup = groupListResponse.getResources().get(0);
                        log.debug(
                                "Found group in downstream service with filter lookup. ug-group-id: {}, target-id: {}",
                                groupScimResource.getId(), foundGroup.getId());

                        // The group exists in the target system
                        // Returns the group object
                        return Optional.of(groupListResponse.getResources().get(0));
                    }

                    // totalResults 0 means no match, so createOrUpdate goes on to create a new
                    // group.
                    if (groupsFound == 0) {
                        log.debug("No group found during filter lookup. ug-group-id: {}",
                                groupScimResource.getId());

                        // The group does not exist in the target system
                        return Optional.empty();
                    }

                    // More than one group is found with the expected unique match attribute
                    log.error("Found multiple groups during filter lookup for group with ug-group-id: {}",
                            groupScimResource.getId());
                    // The left side of the pair is the exact filter string sent to the target,
                    // kept for the error message.
                    String groupLookupFilter = filterAndResponse.getLeft();

                    // With two or more matches it cannot pick a group; the thrown exception
                    // completes the future exceptionally, and createOrUpdate passes it to
                    // handlePublishingException.
                    throw ScimProvisioningException.multipleGroupsFound(groupLookupFilter);
                }, executor);
    }

    /**
     * POSTs to baseUri plus /Groups with SCIM JSON media types and reads the reply as a
     * GroupResource, whose id becomes the target id.
     */
    private CompletableFuture<GroupResource> scimCreateGroup(AdapterClient adapterClient,
                                                             ProvisioningConfig provisioningConfig,
                                                             GenericScimResource groupResourceToCreate) {
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();

        return adapterClient.target(baseUri)
                .path(SCIM_GROUPS_PATH)
                .request()
                .withAccept("application/scim+json")
                .withContentType("application/scim+json")
                .withBody(groupResourceToCreate)
                .post(GroupResource.class);
    }

    /**
     * Sends GET /Groups with the filter and excludedAttributes=members as query parameters; each
     * map value is a single-element list, as queryParam expects here.
     */
    private CompletableFuture<GroupListResponse> scimGetGroups(AdapterClient adapterClient,
                                                               ProvisioningConfig provisioningConfig,
                                                               String filterQuery) {
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();

        Map<String, List<String>> queryParams = new HashMap<>();
        queryParams.put("filter", Collections.singletonList(filterQuery));
        queryParams.put("excludedAttributes", Collections.singletonList(EXCLUDED_ATTRIBUTE_MEMBERS));

        return adapterClient.target(baseUri)
                .path(SCIM_GROUPS_PATH)
                .queryParam(queryParams)
                .request()
                .withAccept("application/scim+json")
                .get(GroupListResponse.class);
    }

    /**
     * Public lookup by stored target id, used by update. A not-found failure becomes an empty
     * Optional so the caller can fall back to the filter path; every other failure fails the
     * returned future.
     */
    public CompletableFuture<Optional<GroupResource>> scimGetGroupByResourceIdInTarget(
            AdapterClient adapterClient,
            ProvisioningConfig provisioningConfig,
            String resourceIdInTarget) {
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();

        return adapterClient.target(baseUri)
                .path(SCIM_GROUP_ID_PATH)
                .resolveTemplate(ID_PARAM, resourceIdInTarget)
                .queryParam("excludedAttributes", EXCLUDED_ATTRIBUTE_MEMBERS)
                .request()
                .withAccept("application/scim+json")
                .get(GroupResource.class)
                .thenApplyAsync(Optional::of, executor)
                .exceptionally(throwable -> {
                    // The failure is passed through ExceptionUtils.cleanse before its type is
                    // tested, so the check below looks at that result rather than at the throwable
                    // as received.
                    Throwable ex = ExceptionUtils.cleanse(throwable);

                    if (ex instanceof ScNotFoundException) {
                        log.warn("Could not fetch group in downstream service by stored id in target. target-id: {}",
                                resourceIdInTarget);
                        return Optional.empty();
                    }

                    // Rethrowing inside a CompletionException keeps the future failed for the
                    // caller's exceptionally stage.
                    throw new CompletionException(ex);
                });
    }

    /**
     * The PatchRequest body comes from createPatchRequestForPublishing; the future completes with
     * the same id it received, so callers report the id they patched.
     */
    private CompletableFuture<String> scimPatchGroup(AdapterClient adapterClient,
                                                     ProvisioningConfig provisioningConfig,
                                                     String resourceIdInTarget,
                                                     PatchRequest patchRequest) {
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();

        // The response is ignored; the target id is returned instead
        return adapterClient.target(baseUri)
                .path(SCIM_GROUP_ID_PATH)
                .resolveTemplate(ID_PARAM, resourceIdInTarget)
                .request()
                .withAccept("application/scim+json")
                .withContentType("application/scim+json")
                .withHttpMethod(HttpMethod.PATCH)
                .withBody(patchRequest)
                .execute()
                .thenApply(none -> resourceIdInTarget);
    }

    /**
     * Returns the raw Response; no Accept or content type is set on this request, and deleteGroup
     * ignores the body.
     */
    private CompletableFuture<Response> scimDeleteGroup(AdapterClient adapterClient,
                                                        ProvisioningConfig provisioningConfig,
                                                        String resourceIdInTarget) {
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();

        return adapterClient.target(baseUri)
                .path(SCIM_GROUP_ID_PATH)
                .resolveTemplate(ID_PARAM, resourceIdInTarget)
                .request()
                .withHttpMethod(HttpMethod.DELETE)
                .execute();
    }

    /**
     * Resolves one match attribute value for the lookup filter. A domain name in any letter case
     * is read from the ws1b Group extension domain attribute, and other names are passed unchanged
     * to extractAttributeValue.
     */
    @VisibleForTesting
    protected String getGroupAttributeForLookup(GenericScimResource groupScimResource,
                                                String attributeName) {
        try {
            // Mask the incoming domain attribute with the SCIM2 specific schema URN
            if (attributeName.equalsIgnoreCase("domain")) {
                // For example, an attribute named Domain or DOMAIN reads
                // urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain from the resource.
                return adapterService.extractAttributeValue(groupScimResource,
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:domain");
            }

            return adapterService.extractAttributeValue(groupScimResource, attributeName);
        } catch (ScimException e) {
            // The ScimException is logged here and is not passed to the exception thrown next, so
            // the log entry is where its cause can be found.
            log.error("Unexpected error when fetching group attribute with name: {}", attributeName, e);
            throw ScimProvisioningException.withResolvingLookupAttribute();
        }
    }
}
