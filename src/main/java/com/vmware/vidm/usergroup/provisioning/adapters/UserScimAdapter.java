package com.vmware.vidm.usergroup.provisioning.adapters;

import static com.vmware.vidm.usergroup.provisioning.AdapterOperation.CREATE;
import static com.vmware.vidm.usergroup.provisioning.AdapterOperation.DELETE;
import static com.vmware.vidm.usergroup.provisioning.AdapterOperation.NO_OP;
import static com.vmware.vidm.usergroup.provisioning.AdapterOperation.UPDATE;
import static com.vmware.vidm.usergroup.provisioning.model.AdapterStatus.CREATED;
import static com.vmware.vidm.usergroup.provisioning.model.AdapterStatus.CREATED_ON_UPDATE;
import static com.vmware.vidm.usergroup.provisioning.model.AdapterStatus.DELETED;
import static com.vmware.vidm.usergroup.provisioning.model.AdapterStatus.UPDATED;
import static com.vmware.vidm.usergroup.provisioning.model.AdapterStatus.UPDATED_ON_CREATE;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.UserResource;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.provisioning.AdapterOperation;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.exceptions.ScimProvisioningException;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalUserMapper;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningAdapterAuditData;
import com.vmware.vidm.usergroup.provisioning.model.PublishingRecordInfo;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;
import com.vmware.vidm.usergroup.scim2.UserListResponse;
import com.vmware.vidm.usergroup.scim2.schema.WorkspaceSchema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class UserScimAdapter extends AbstractScimAdapter<UserResource> implements GenericProvisioningAdapter<User> {
    private static final Logger log = LoggerFactory.getLogger(UserScimAdapter.class);

    private static final String SCIM_USERS_PATH = "/Users";
    private static final String SCIM_USER_ID_PATH = "/Users/{id}";
    private static final String ID_PARAM = "id";
    private static final String EXCLUDED_ATTRIBUTE_GROUPS = "groups";
    /**
     * These flags are only readable aliases for the isUserUpdate argument of createOrUpdate.
     */
    private static final boolean IS_UPDATE = true;
    private static final boolean IS_NOT_UPDATE = false;

    /**
     * Only attributes listed here are read back from downstream and returned for saving in the
     * publishing record.
     */
    private static final Set<String> SERVICE_SPECIFIC_SCIM_ATTRIBUTES_TO_SAVE =
            Set.of(
                    "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User:internalUserId"
            );

    private final Scim20InternalUserMapper scim20InternalUserMapper;

    @Autowired
    public UserScimAdapter(AdapterService adapterService, Scim20InternalUserMapper scim20InternalUserMapper,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        // The user resource type definition is built once here and is used for the audit value
        // maps.
        super(adapterService, adapterService.buildUserResourceTypeDefinition(), executor);
        this.scim20InternalUserMapper = scim20InternalUserMapper;
    }

    /**
     * Provisions the user in the downstream service. An existing downstream user is looked up with the configured
     * match attributes; if one is found it is PATCHed with the mapping of the UG User, otherwise the user is POSTed.
     *
     * @param adapterClient the generated adapter client
     * @param provisioningConfig the org config for provisioning
     * @param publishingRecordInfo the user publishing record info
     * @param failedDeletesByResourceIdInTarget ids in target whose deletion failed in the current batch
     */
    @Override
    public CompletableFuture<AdapterResponse> create(AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
            PublishingRecordInfo<User> publishingRecordInfo, Set<String> failedDeletesByResourceIdInTarget) {
        // CREATE is only the starting value; createOrUpdate replaces it once the lookup shows
        // whether the user exists.
        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData = new OutboundProvisioningAdapterAuditData()
                .withAdapterOperation(CREATE);

        // Passing !IS_UPDATE makes a match report UPDATED_ON_CREATE and lets the failed-deletes
        // set from the batch be checked against the matched id.
        return createOrUpdate(adapterClient, provisioningConfig, publishingRecordInfo.getProvisioningState(), !IS_UPDATE,
                failedDeletesByResourceIdInTarget, scim20InternalUserMapper.convert(publishingRecordInfo.getResource()),
                outboundProvisioningAdapterAuditData);
    }

    /**
     * Updates the mapping of the user in the downstream service.
     * <br/>
     * If the user exists downstream, PATCH user.
     * If the user does not exist downstream, CREATE user.
     *
     * @param adapterClient the generated adapter client
     * @param publishingRecordInfo the user publishing record info
     * @param provisioningConfig the org config for provisioning
     * @return adapter response with status UPDATED on success, unless user could not be found in downstream, in which case status is CREATED_ON_UPDATE.
     */
    @Override
    public CompletableFuture<AdapterResponse> update(AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
            PublishingRecordInfo<User> publishingRecordInfo) {
        User user = publishingRecordInfo.getResource();
        String resourceIdInTarget = publishingRecordInfo.getProvisioningState().getResourceIdInTarget();
        ProvisioningState provisioningState = publishingRecordInfo.getProvisioningState();
        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData = new OutboundProvisioningAdapterAuditData()
                .withAdapterOperation(UPDATE);
        GenericScimResource userScimResource = scim20InternalUserMapper.convert(user);

        // The stored id is checked first. Only when the GET returns not-found does the flow fall
        // back to the match-attribute lookup.
        return adapterService.ensureInternalConfig(provisioningConfig)
                .thenComposeAsync(ignored -> scimGetUserByResourceIdIfPresentInTarget(adapterClient, provisioningConfig, resourceIdInTarget), executor)
                .thenComposeAsync(optionalUserInTarget -> optionalUserInTarget.map(userInTarget ->
                        patchUser(adapterClient, provisioningConfig, userInTarget, userScimResource, outboundProvisioningAdapterAuditData)
                                .thenApplyAsync(id -> AdapterResponse.successResponse(provisioningState, UPDATED, resourceIdInTarget, outboundProvisioningAdapterAuditData), executor))
                        .orElseGet(() -> {
                            // The update fallback goes through createOrUpdate with IS_UPDATE and
                            // an empty failed-deletes set. So a lookup match is patched as UPDATED
                            // and a new user is reported as CREATED_ON_UPDATE.
                            log.debug("No downstream user found during update. ug-user-id: {}, target-id: {}", user.getId(), resourceIdInTarget);
                            return createOrUpdate(adapterClient, provisioningConfig, publishingRecordInfo.getProvisioningState(), IS_UPDATE, new HashSet<>(),
                                    userScimResource, outboundProvisioningAdapterAuditData);
                        }), executor)
                .exceptionally(throwable -> adapterService.handlePublishingException(throwable, provisioningState, ofNullable(resourceIdInTarget), outboundProvisioningAdapterAuditData));
    }

    /**
     * DELETE downstream user.
     *
     * @param adapterClient the generated adapter client
     * @param publishingRecordInfo the user publishing record info
     * @param provisioningConfig the org config for provisioning
     * @return successful adapter response if user was deleted.
     */
    @Override
    public CompletableFuture<AdapterResponse> delete(AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
            PublishingRecordInfo<User> publishingRecordInfo) {
        String resourceIdInTarget = publishingRecordInfo.getProvisioningState().getResourceIdInTarget();
        ProvisioningState provisioningState = publishingRecordInfo.getProvisioningState();
        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData = new OutboundProvisioningAdapterAuditData()
                .withAdapterOperation(DELETE);

        // Failures go to the delete-specific handler, not to the generic publishing handler used
        // by create and update.
        return adapterService.ensureInternalConfig(provisioningConfig)
                .thenComposeAsync(ignored -> deleteUser(adapterClient, provisioningConfig, resourceIdInTarget), executor)
                .thenApplyAsync(
                        id -> AdapterResponse.successResponse(provisioningState, DELETED, id, outboundProvisioningAdapterAuditData),
                        executor)
                .exceptionally(throwable -> adapterService.handleDeletePublishingException(throwable, provisioningState,
                        resourceIdInTarget, outboundProvisioningAdapterAuditData));
    }

    /**
     * POST user or PATCH existing user in downstream service,
     * user returned if either an existing user is found, or just created.
     *
     * Fetches the user from the downstream service to figure out custom service specific attributes that have been changed from creation/update response <br>
     * If changes are found, only the changed attributes are returned in response and the publishing record is updated with the changed attributes.
     *
     * @param provisioningState The provisioning state of the user being processed
     * @param isUserUpdate Whether it is an update or a create publish operation
     * @param failedDeletesByResourceIdInTarget Set containing batched ids of publishing records which had deletion failures in a batch of downstream send. This helps avoid recreating/updating those users if they exist in downstream due to a previous creation failure
     * @param userScimResource scim representation of the user resource
     * @param outboundProvisioningAdapterAuditData holding publish operation related audit data. eg: user data that was created
     * @return Adapter response for the publish operation on user with optional custom attributes
     */
    private CompletableFuture<AdapterResponse> createOrUpdate(AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
            ProvisioningState provisioningState, boolean isUserUpdate, Set<String> failedDeletesByResourceIdInTarget,
            GenericScimResource userScimResource, OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {

        // The status depends on the caller and on the lookup result. An update that finds no
        // downstream user and creates one reports CREATED_ON_UPDATE. A create that matches an
        // existing downstream user and patches it reports UPDATED_ON_CREATE.
        AdapterStatus createStatus = isUserUpdate ? CREATED_ON_UPDATE : CREATED;
        AdapterStatus updateStatus = isUserUpdate ? UPDATED : UPDATED_ON_CREATE;

        // remove service specific attributes from the user resource fetched from UGS to be later compared with the user in downstream
        Map<String, String> existingServiceAttributes = removeAndGetServiceSpecificAttributes(userScimResource);

        // The lambdas below need an effectively final holder, so the target id found by the lookup
        // is kept here for the final exceptionally handler. If the chain fails before the lookup
        // completes, the handler gets an empty Optional.
        AtomicReference<Optional<String>> resourceIdInTargetOptionalRef = new AtomicReference<>(empty());

        return adapterService.ensureInternalConfig(provisioningConfig)
                .thenComposeAsync(ignored -> findExistingUserInTarget(adapterClient, provisioningConfig, userScimResource,
                        outboundProvisioningAdapterAuditData), executor)
                .thenApplyAsync(optionalUser -> {
                    // The audit operation set at entry is overwritten once the lookup result is
                    // known. patchUser may later change it to NO_OP and addUser sets CREATE again.
                    outboundProvisioningAdapterAuditData.withAdapterOperation(
                            optionalUser.map(userResource -> UPDATE)
                                    .orElse(CREATE));
                    resourceIdInTargetOptionalRef.set(optionalUser.map(BaseScimResource::getId));
                    // This runs after the lookup and before any PATCH or POST. Anything it throws
                    // skips the downstream write and reaches the exceptionally handler with the id
                    // already stored at line 201. On the update fallback the set is a new empty
                    // one.
                    adapterService.ensureNoFailedDeletionForSameResource(isUserUpdate, failedDeletesByResourceIdInTarget,
                            optionalUser.map(BaseScimResource::getId), provisioningState);
                    return optionalUser;
                }, executor)
                .thenComposeAsync(optionalUserInTarget -> optionalUserInTarget.map(userInTarget ->
                        patchUser(adapterClient, provisioningConfig, userInTarget, userScimResource, outboundProvisioningAdapterAuditData)
                                .thenComposeAsync(patchedUserId -> {
                                    // The default is an already-completed empty result, so the
                                    // same thenApply below serves both the update and the
                                    // create-matched cases.
                                    CompletableFuture<Optional<Map<String, String>>> getAttributesFromPatchedUserFuture =
                                            CompletableFuture.completedFuture(empty());
                                    // Only a create that matched an existing user reads that user
                                    // back, because the matched user may differ from the one
                                    // requested. On the update path no extra GET is made and the
                                    // response carries no custom attributes.
                                    if (!isUserUpdate) {
                                        // the matched user that is patched could differ from the user that was requested for creation,
                                        // hence fetching the user from downstream and comparing service specific attributes with the cached user
                                        getAttributesFromPatchedUserFuture =
                                                scimGetUserByResourceIdInTarget(adapterClient, provisioningConfig, patchedUserId)
                                                .thenApplyAsync(downstreamUser ->
                                                        extractServiceSchemaAttributesToSave(existingServiceAttributes, downstreamUser),
                                                        executor);
                                    }
                                    return getAttributesFromPatchedUserFuture.thenApply(customAttributeMap ->
                                        AdapterResponse.successResponse(provisioningState, updateStatus, patchedUserId,
                                                customAttributeMap, outboundProvisioningAdapterAuditData)
                                    );
                                }, executor))
                        .orElseGet(() -> addUser(adapterClient, provisioningConfig, userScimResource, outboundProvisioningAdapterAuditData)
                                .thenApply(createdUser -> {
                                    // extract all service specific attributes from created user which need saving
                                    Optional<Map<String, String>> customAttributeMap = extractServiceSchemaAttributesToSave(
                                            existingServiceAttributes, createdUser);
                                    // The id comes from the POST response, so the publishing
                                    // record points at the id the downstream service assigned.
                                    return AdapterResponse.successResponse(provisioningState, createStatus, createdUser.getId(), customAttributeMap,
                                            outboundProvisioningAdapterAuditData);
                                })), executor)
                .exceptionally(throwable -> adapterService.handlePublishingException(throwable, provisioningState,
                        resourceIdInTargetOptionalRef.get(), outboundProvisioningAdapterAuditData));
    }

    /**
     * POST user in downstream service.
     *
     * @param adapterClient the dynamic adapter client instance.
     * @param provisioningConfig the config for performing downstream requests
     * @param userScimResource the user scim resource to create
     * @param outboundProvisioningAdapterAuditData holding publish operation related audit data. eg: user data that was created
     * @return the created user resource
     */
    private CompletableFuture<UserResource> addUser(AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
            GenericScimResource userScimResource, OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
        // supplyAsync here yields a future of the POST future. thenComposeAsync with identity
        // flattens it to the created user.
        return CompletableFutures.supplyAsync(() -> {
                    // record the operation and the user values for auditing
                    outboundProvisioningAdapterAuditData
                            .withAdapterOperation(CREATE)
                            .setValues(adapterService.getResourceAsMap(resourceTypeDefinition, userScimResource));
                    return scimCreateUser(adapterClient, provisioningConfig, userScimResource);
                    }, executor)
                .thenComposeAsync(Function.identity(), executor)
                .thenApplyAsync(createdUser -> {
                    log.debug("Successfully created downstream user. ug-user-id: {}, target-id: {}",
                            userScimResource.getId(), createdUser.getId());
                    return createdUser;
                }, executor);
    }

    /**
     * Service level attributes configured from UGS on the Downstream are sent in a format which is not recognized by the downstream service
     * which has a generic logic to recognize and save some of the service specific custom attributes
     *
     * @param userResourceInUgs user resource fetched from UGS
     * @return map of service specific attributes which have been removed from the user resource
     */
    private Map<String, String> removeAndGetServiceSpecificAttributes(GenericScimResource userResourceInUgs) {
        Map<String, String> existingServiceAttributes = new HashMap<>();
        for (String serviceSpecificSchemaUrn : WorkspaceSchema.SERVICE_SPECIFIC_SCHEMA_URNS) {
            // This removes the extension node from the resource itself, so the later lookup, PATCH
            // and POST all use the resource without these extensions. Keys are built as schema URN
            // + ":" + field name, the same shape as SERVICE_SPECIFIC_SCIM_ATTRIBUTES_TO_SAVE, so
            // line 308 can look them up. asText gives an empty string for object or array values.
            JsonNode node = userResourceInUgs.getObjectNode().remove(serviceSpecificSchemaUrn);
            if (node != null) {
                node.fieldNames().forEachRemaining(attributeName ->
                        existingServiceAttributes.put(serviceSpecificSchemaUrn + ":" + attributeName,
                                node.get(attributeName).asText()));
            }
            // The schema URN is also dropped from the schemas list so the sent resource does not
            // declare an extension it no longer carries. A null schemas list is skipped.
            ofNullable(userResourceInUgs.getSchemaUrns()).ifPresent(
                    schemaUrns -> schemaUrns.remove(serviceSpecificSchemaUrn));
        }

        return existingServiceAttributes;
    }

    /**
     * Compares the service schema attributes between the existing attributes corresponding to the user resource saved in publishing record and
     * the user resource to be saved in publishing record which is fetched from downstream service and returns an optional map of only the defined
     * service specific attributes that were changed <br/>
     * If no service specific attributes were changed or no service specific attributes are configured for saving, Optional.empty is returned
     *
     * @param existingServiceAttributes        service specific attributes previously fetched from UGS
     * @param downstreamUserResource final user resource fetched after create/update from downstream service
     * @return optional map of custom service attributes that were changed from the cached/old response
     */
    private Optional<Map<String, String>> extractServiceSchemaAttributesToSave(Map<String, String> existingServiceAttributes,
                                                                               UserResource downstreamUserResource)
    {
        Map<String, String> allCustomAttributes = new HashMap<>();
        for (String serviceSpecificScimAttrName : SERVICE_SPECIFIC_SCIM_ATTRIBUTES_TO_SAVE) {
            try {
                // Only the first extension value is used. It must be a non-blank JSON string;
                // other node types or blank text are ignored.
                downstreamUserResource.getExtensionValues(serviceSpecificScimAttrName)
                        .stream().findFirst()
                        .filter(JsonNode::isTextual)
                        .map(JsonNode::asText)
                        .filter(StringUtils::isNotBlank)
                        .ifPresent(downstreamAttributeValue -> {
                            // A value is saved only when it differs from the one removed from the
                            // UGS resource. If the key was absent there, get returns null, so any
                            // non-blank downstream value counts as changed.
                            if (!downstreamAttributeValue.equals(existingServiceAttributes.get(serviceSpecificScimAttrName))) {
                                allCustomAttributes.put(serviceSpecificScimAttrName, downstreamAttributeValue);
                            }
                        });
            } catch (ScimException e) {
                log.error("Error while getting existing service specific attribute {} for downstream user with Id {}",
                        serviceSpecificScimAttrName, downstreamUserResource.getId());
            }
        }
        // An empty map becomes Optional.empty, so callers never receive an empty map.
        return allCustomAttributes.isEmpty() ? empty() : of(allCustomAttributes);
    }

    /**
     * Perform PATCH with the mapping values of the provided user.
     *
     * @param adapterClient the generated adapter client
     * @param provisioningConfig the required config to perform ops on downstream
     * @param userResourceInTarget the input existing downstream user representation
     * @param userScimResource the user scim resource to patch with
     * @param outboundProvisioningAdapterAuditData holding publish operation related audit data. eg: user data that was created
     */
    private CompletableFuture<String> patchUser(AdapterClient adapterClient, ProvisioningConfig provisioningConfig, UserResource userResourceInTarget,
                                                GenericScimResource userScimResource, OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
        String resourceIdInTarget = userResourceInTarget.getId();
        // The PATCH request is built on the executor. An empty result means no differences, so no
        // HTTP call is made and the existing target id is returned as if patched.
        return CompletableFutures.supplyAsync(() ->
                        createPatchRequestForPublishing(provisioningConfig, userResourceInTarget, userScimResource, outboundProvisioningAdapterAuditData),
                executor)
                .thenComposeAsync(optionalPatchRequest -> optionalPatchRequest.map(patchRequest -> {
                    log.debug("Updating downstream user. ug-user-id: {}, target-id: {}", userScimResource.getId(), resourceIdInTarget);
                    return scimPatchUser(adapterClient, provisioningConfig, resourceIdInTarget, patchRequest);
                }).orElseGet(() -> {
                    // This overwrites the UPDATE operation so the audit shows that nothing was
                    // sent. The success log below is still written for this path.
                    outboundProvisioningAdapterAuditData.withAdapterOperation(NO_OP);
                    log.debug("Skipped patching user, no differences found. ug-user-id: {}, target-id: {}", userScimResource.getId(),
                            resourceIdInTarget);
                    return CompletableFuture.completedFuture(resourceIdInTarget);
                }), executor)
                .thenApplyAsync(idInTarget -> {
                            log.debug("Successfully updated downstream user. ug-user-id: {}, target-id: {}", userScimResource.getId(), idInTarget);
                            return idInTarget;
                        },
                        executor);
    }

    /**
     * DELETE downstream user by id.
     *
     * @param adapterClient the dynamic adapter client instance.
     * @param provisioningConfig the config for performing downstream requests
     * @param resourceIdInTarget the resource id of the user in the downstream service
     * @return the user resource id in downstream service
     */
    private CompletableFuture<String> deleteUser(AdapterClient adapterClient, ProvisioningConfig provisioningConfig, String resourceIdInTarget) {
        // The returned id is the one passed in; the DELETE response body is not read.
        return scimDeleteUser(adapterClient, provisioningConfig, resourceIdInTarget).thenApplyAsync(response -> {
            log.debug("Successfully deleted downstream user. target-id: {}", resourceIdInTarget);
            return resourceIdInTarget;
        }, executor);
    }

    /**
     * Perform lookup of an existing user in the downstream service by the configured user match attributes.
     *
     * @param adapterClient the generated adapter client
     * @param provisioningConfig the required config to perform ops on downstream
     * @param userScimResource the user scim resource to look up
     * @param outboundProvisioningAdapterAuditData holding publish operation related audit data. eg: user data that was created
     */
    private CompletableFuture<Optional<UserResource>> findExistingUserInTarget(AdapterClient adapterClient,
                                                                               ProvisioningConfig provisioningConfig,
                                                                               GenericScimResource userScimResource,
                                                                               OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
        // Audit values are set from the full mapped resource before the lookup, so they are
        // recorded even if the lookup or a later step fails. The filter falls back to the
        // idFromBroker extension attribute. Its values are resolved through
        // getUserAttributeForLookup.
        return CompletableFutures.runAsync(() -> outboundProvisioningAdapterAuditData.withValues(
                        adapterService.getResourceAsMap(resourceTypeDefinition, userScimResource))
                , executor)
                .thenCompose(ignored -> adapterService.buildResourceFilterWithFallback(provisioningConfig.getAdapterConfig().getUserMatchAttributes(),
                        userScimResource, "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:idFromBroker",
                        attributeName -> getUserAttributeForLookup(userScimResource, attributeName)))
                .thenComposeAsync(
                        userLookupFilter -> scimGetUsers(adapterClient, provisioningConfig, userLookupFilter)
                                .thenApply(userResources -> Pair.of(userLookupFilter, userResources)),
                        executor)
                .thenApplyAsync(filterAndResponse -> {
                            UserListResponse userListResponse = filterAndResponse.getRight();
                            // The branch is chosen on the reported totalResults, not on the size
                            // of the returned resource list.
                            int usersFound = userListResponse.getTotalResults();

                            if (usersFound == 1) {
                                UserResource foundUser = userListResponse.getResources().get(0);
                                log.debug("Found user in downstream service with filter lookup. ug-user-id: {}, target-id: {}",
                                        userScimResource.getId(), foundUser.getId());
                                return of(foundUser);
                            } else if (usersFound == 0) {
                                log.debug("No user found during filter lookup. ug-user-id: {}", userScimResource.getId());
                                return empty();
                            } else {
                                // More than one match is treated as a failure instead of picking
                                // one. The exception carries the filter that matched them.
                                log.error("Found multiple users during filter lookup for user with ug-user-id: {}", userScimResource.getId());
                                String userLookupFilter = filterAndResponse.getLeft();
                                throw ScimProvisioningException.multipleUsersFound(userLookupFilter);
                            }
                        },
                        executor);
    }

    /**
     * POST user in downstream service.
     *
     * @param adapterClient the dynamic adapter client instance.
     * @param provisioningConfig the required config to perform ops on downstream
     * @param userScimResourceToCreate the user resource to create
     */
    private CompletableFuture<UserResource> scimCreateUser(AdapterClient adapterClient,
            ProvisioningConfig provisioningConfig, GenericScimResource userScimResourceToCreate) {
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();
        return adapterClient.target(baseUri)
                .path(SCIM_USERS_PATH)
                .request()
                .withAccept("application/scim+json")
                .withContentType("application/scim+json")
                .withBody(userScimResourceToCreate)
                .post(UserResource.class);
    }

    /**
     * GET filtered users from downstream service, excluding association of groups.
     *
     * @param adapterClient the dynamic adapter client instance.
     * @param provisioningConfig the required config to perform ops on downstream
     * @param filterQuery the SCIM filter query
     */
    private CompletableFuture<UserListResponse> scimGetUsers(AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
            String filterQuery) {
        // Groups are excluded so the lookup response does not carry group membership. Only the
        // count and the user attributes are used.
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();
        return adapterClient.target(baseUri)
                .path(SCIM_USERS_PATH)
                .queryParam("filter", filterQuery)
                .queryParam("excludedAttributes", EXCLUDED_ATTRIBUTE_GROUPS)
                .request()
                .withAccept("application/scim+json")
                .get(UserListResponse.class);
    }

    /**
     * GET user by id from downstream service, excluding association of groups.
     *
     * @param adapterClient the dynamic adapter client instance.
     * @param provisioningConfig the required config to perform ops on downstream
     * @param resourceIdInTarget the resource id of the user in the downstream service
     */
    private CompletableFuture<UserResource> scimGetUserByResourceIdInTarget(AdapterClient adapterClient,
            ProvisioningConfig provisioningConfig, String resourceIdInTarget) {

        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();
        return adapterClient.target(baseUri)
                .path(SCIM_USER_ID_PATH)
                .resolveTemplate(ID_PARAM, resourceIdInTarget)
                .queryParam("excludedAttributes", EXCLUDED_ATTRIBUTE_GROUPS)
                .request()
                .withAccept("application/scim+json")
                .get(UserResource.class);
    }

    /**
     * GET user by id from downstream service, excluding association of groups.
     * Returns an empty optional if the user is not found.
     *
     * @param adapterClient the dynamic adapter client instance.
     * @param provisioningConfig the required config to perform ops on downstream
     * @param resourceIdInTarget the resource id of the user in the downstream service
     */
    private CompletableFuture<Optional<UserResource>> scimGetUserByResourceIdIfPresentInTarget(AdapterClient adapterClient,
            ProvisioningConfig provisioningConfig, String resourceIdInTarget) {
        // A 404 on the stored target id is turned into an empty Optional so update falls back to a
        // lookup and create. Any other failure is unwrapped by cleanse and rethrown wrapped in
        // CompletionException so it keeps propagating to update's exceptionally handler.
        return scimGetUserByResourceIdInTarget(adapterClient, provisioningConfig, resourceIdInTarget).thenApplyAsync(Optional::of, executor)
                .exceptionally(throwable -> {
                    Throwable ex = ExceptionUtils.cleanse(throwable);
                    if (ex instanceof ScNotFoundException) {
                        log.warn("Could not fetch user in downstream service by stored id in target. target-id: {}", resourceIdInTarget);
                        return empty();
                    } else {
                        throw new CompletionException(ex);
                    }
                });
    }

    /**
     * PATCH existing user.
     *
     * @param adapterClient the dynamic adapter client instance.
     * @param resourceIdInTarget the resource id of the user in the downstream service
     * @param patchRequest the patch to apply to the user resource
     */
    private CompletableFuture<String> scimPatchUser(AdapterClient adapterClient, ProvisioningConfig provisioningConfig, String resourceIdInTarget,
            PatchRequest patchRequest) {
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();
        // The PATCH response body is ignored. The result is the same target id that was patched.
        return adapterClient.target(baseUri)
                .path(SCIM_USER_ID_PATH).resolveTemplate(ID_PARAM, resourceIdInTarget)
                .request()
                .withAccept("application/scim+json")
                .withContentType("application/scim+json")
                .withHttpMethod(HttpMethod.PATCH)
                .withBody(patchRequest)
                .execute()
                .thenApply(none -> resourceIdInTarget);
    }

    /**
     * DELETE downstream user by id.
     *
     * @param adapterClient the generated adapter client
     * @param provisioningConfig the required config to perform ops on downstream
     * @param resourceIdInTarget ID of user in the downstream service
     * @return HTTP response
     */
    private CompletableFuture<Response> scimDeleteUser(AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
            String resourceIdInTarget) {
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();
        // DELETE is sent without Accept or Content-Type headers, since no body is sent or read.
        return adapterClient.target(baseUri)
                .path(SCIM_USER_ID_PATH).resolveTemplate(ID_PARAM, resourceIdInTarget)
                .request()
                .withHttpMethod(HttpMethod.DELETE)
                .execute();
    }

    @VisibleForTesting
    protected String getUserAttributeForLookup(GenericScimResource userScimResource, String attributeName) {
        try {
            // The lookup name "domain" is matched case-insensitively and read from the ws1b User
            // extension instead of as a core attribute. Other names are used as given.
            if (attributeName.equalsIgnoreCase("domain")) {
                return adapterService.extractAttributeValue(userScimResource,
                        "urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:domain");
            } else {
                return adapterService.extractAttributeValue(userScimResource, attributeName);
            }
        } catch (ScimException e) {
            log.error("Unexpected error when fetching user attribute with name: {}", attributeName, e);
            throw ScimProvisioningException.withResolvingLookupAttribute();
        }
    }
}
