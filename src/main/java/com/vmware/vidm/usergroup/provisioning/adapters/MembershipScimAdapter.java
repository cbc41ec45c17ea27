/*
 * Adds a user to, or removes a user from, a group held in a SCIM target by sending one PATCH to
 * that group's /Groups/{id} resource. create and update send an ADD on members, and delete sends a
 * REMOVE filtered on the user's value. All three go through patchMember, which first waits for the
 * adapter service's internal config step, then builds and sends the request on the injected
 * executor, and finally turns the outcome into an AdapterResponse. Failures from any of these
 * stages, including a patch request that cannot be built, are handed to the adapter service's
 * exception handlers.
 */
package com.vmware.vidm.usergroup.provisioning.adapters;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchOpType;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.http.client.HttpMethod;
import com.vmware.vidm.common.http.client.Response;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;
import com.vmware.vidm.usergroup.provisioning.AdapterOperation;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.exceptions.ScimProvisioningException;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningAdapterAuditData;
import com.vmware.vidm.usergroup.provisioning.model.PublishingRecordInfo;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Each call brings its own client, config and record, so the only state held is the injected
 * service and executor, both set once in the constructor.
 */
@ParametersAreNonnullByDefault
@Service
public class MembershipScimAdapter implements GenericProvisioningAdapter<UserGroupMembership> {
    private static final Logger log = LoggerFactory.getLogger(MembershipScimAdapter.class);
    private static final String SCIM_GROUPS_PATH = "/Groups";
    /**
     * resolveTemplate fills the {id} placeholder under the name in ID_PARAM, so the placeholder
     * text and that constant must match.
     */
    private static final String SCIM_GROUP_ID_PATH = "/Groups/{id}";
    private static final String ID_PARAM = "id";

    private final AdapterService adapterService;
    /**
     * Runs the async build, send and success-mapping stages of patchMember and patchGroupMember.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public MembershipScimAdapter(final AdapterService adapterService,
                                 @Qualifier("businessOperationsExecutorUgs")
                                 final ContextPassingExecutor executor) {
        this.adapterService = adapterService;
        this.executor = executor;
    }

    /**
     * The audit data is tagged CREATE and is passed to both the success response and the failure
     * handler, so either outcome carries the same operation.
     */
    @Override
    public CompletableFuture<AdapterResponse> create(final AdapterClient adapterClient,
        final ProvisioningConfig provisioningConfig,
        final PublishingRecordInfo<UserGroupMembership> publishingRecordInfo,
        final Set<String> failedDeletesByResourceIdInTarget) {
        UserGroupMembership userGroupMembership = publishingRecordInfo.getResource();
        log.debug("adding member {} to the group {}", userGroupMembership.getUserId(), userGroupMembership.getGroupId());
        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData =
            new OutboundProvisioningAdapterAuditData()
                .withAdapterOperation(AdapterOperation.CREATE);
        return patchMember(adapterClient, provisioningConfig, publishingRecordInfo, PatchOpType.ADD,
            AdapterStatus.CREATED, outboundProvisioningAdapterAuditData);
    }

    @Override
    public CompletableFuture<AdapterResponse> update(final AdapterClient adapterClient,
                                                     final ProvisioningConfig provisioningConfig,
                                                     final PublishingRecordInfo<UserGroupMembership> publishingRecordInfo) {
        // Update is served by create with an empty failed-delete set, so it sends the same ADD and
        // reports CREATED rather than any separate update status.
        log.warn("update operation invoked for membership adapter, calling create instead");
        return create(adapterClient, provisioningConfig, publishingRecordInfo, Collections.emptySet());
    }

    /**
     * Mirrors create with a REMOVE operation and the DELETED status, and its failures go to the
     * delete-specific exception handler.
     */
    @Override
    public CompletableFuture<AdapterResponse> delete(final AdapterClient adapterClient,
        final ProvisioningConfig provisioningConfig,
        final PublishingRecordInfo<UserGroupMembership> publishingRecordInfo) {
        UserGroupMembership userGroupMembership = publishingRecordInfo.getResource();
        log.debug("removing member {} from the group {}", userGroupMembership.getUserId(), userGroupMembership.getGroupId());
        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData =
            new OutboundProvisioningAdapterAuditData()
                .withAdapterOperation(AdapterOperation.DELETE);
        return patchMember(adapterClient, provisioningConfig, publishingRecordInfo, PatchOpType.REMOVE,
            AdapterStatus.DELETED, outboundProvisioningAdapterAuditData);
    }

    /**
     * ensureInternalConfig must complete before the PATCH is built, because the build is composed
     * onto its future. On success the response carries the expected status and the group's id in
     * the target, not the user's. Any throwable from an earlier stage reaches exceptionally, where
     * opType picks the handler: ADD wraps the group id in an Optional that is empty when the id is
     * null, and REMOVE passes the id unchanged to handleDeletePublishingException.
     */
    private CompletableFuture<AdapterResponse> patchMember(final AdapterClient adapterClient,
        final ProvisioningConfig provisioningConfig,
        final PublishingRecordInfo<UserGroupMembership> publishingRecordInfo,
        final PatchOpType opType, AdapterStatus adapterStatusExpected,
        final OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
        return adapterService.ensureInternalConfig(provisioningConfig)
            .thenComposeAsync(ignored ->
                patchGroupMember(adapterClient, provisioningConfig,
                                     publishingRecordInfo.getUserResourceIdInTarget(),
                                     publishingRecordInfo.getGroupResourceIdInTarget(), opType),
                              executor)
            .thenApplyAsync(response -> {
                UserGroupMembership userGroupMembership = publishingRecordInfo.getResource();
                log.debug("Successfully updated downstream group. ug-group-id: {}, ug-user-id: {}",
                          userGroupMembership.getGroupId(), userGroupMembership.getUserId());
                // The Response object is not inspected here; whatever completes the PATCH future
                // normally is reported as success with the expected status.
                return AdapterResponse.successResponse(publishingRecordInfo.getProvisioningState(),
                                                       adapterStatusExpected,
                                                       publishingRecordInfo.getGroupResourceIdInTarget(),
                        outboundProvisioningAdapterAuditData);
            }, executor)
            .exceptionally(throwable -> opType == PatchOpType.ADD ?
                    adapterService.handlePublishingException(throwable,
                            publishingRecordInfo.getProvisioningState(),
                            Optional.ofNullable(publishingRecordInfo.getGroupResourceIdInTarget()),
                            outboundProvisioningAdapterAuditData) :
                    adapterService.handleDeletePublishingException(throwable,
                            publishingRecordInfo.getProvisioningState(),
                            publishingRecordInfo.getGroupResourceIdInTarget(),
                            outboundProvisioningAdapterAuditData));
    }

    /**
     * Building runs on the executor, so a build failure fails the returned future instead of
     * throwing to the caller. The exception is logged by message only and replaced by
     * failedToFormPatchRequest, which patchMember's exceptionally stage then receives.
     */
    private CompletableFuture<Response> patchGroupMember(final AdapterClient adapterClient,
                                                         final ProvisioningConfig provisioningConfig,
                                                         final String userResourceIdInTarget,
                                                         final String groupResourceIdInTarget,
                                                         final PatchOpType opType) {
        return CompletableFutures.supplyAsync(() -> {
            try {
                return createPatchRequest(opType, userResourceIdInTarget);
            } catch (Exception e) {
                log.error("exception while creating patch request {}", e.getMessage());
                throw ScimProvisioningException.failedToFormPatchRequest();
            }
        }, executor)
            .thenComposeAsync(patchRequest -> scimPatchGroup(adapterClient, provisioningConfig, groupResourceIdInTarget, patchRequest), executor)
            .thenApply(Function.identity());
    }

    private CompletableFuture<Response> scimPatchGroup(final AdapterClient adapterClient,
                                                       final ProvisioningConfig provisioningConfig,
                                                       final String resourceIdInTarget,
                                                       final PatchRequest patchRequest) {
        // The group id replaces {id} under the connection's base URI, so a group id g1 gives the
        // path /Groups/g1 after the base. Both Accept and Content-Type are set to the SCIM JSON
        // media type.
        String baseUri = provisioningConfig.getConnectionDetails().getBaseUri();
        return adapterClient.target(baseUri)
            .path(SCIM_GROUP_ID_PATH)
            .resolveTemplate(ID_PARAM, resourceIdInTarget)
            .request()
            .withAccept("application/scim+json")
            .withContentType("application/scim+json")
            .withHttpMethod(HttpMethod.PATCH)
            .withBody(patchRequest)
            .execute();
    }

    /**
     * Only ADD and REMOVE produce a request; any other op type throws the same
     * failedToFormPatchRequest that patchGroupMember uses for a build failure.
     */
    private PatchRequest createPatchRequest(final PatchOpType opType,
                                            final String userResourceIdInTarget) throws ScimException {
        if (PatchOpType.ADD.equals(opType)) {
            return createAddMemberPatchRequest(userResourceIdInTarget);
        } else if (PatchOpType.REMOVE.equals(opType)) {
            return createRemoveMemberPatchRequest(userResourceIdInTarget);
        } else {
            // this code should be never reached
            log.error("Invalid patch type {} for membership updated: {}", opType, userResourceIdInTarget);
            throw ScimProvisioningException.failedToFormPatchRequest();
        }
    }

    /**
     * Builds one ADD operation on the members attribute whose value is a one-element array. For
     * user id u1 the value is [{"value":"u1"}].
     */
    private PatchRequest createAddMemberPatchRequest(final String userResourceIdInTarget) throws ScimException {
        PatchOperation patchOperation =  PatchOperation.create(PatchOpType.ADD,
            "members",
            JsonNodeFactory.instance.arrayNode().add(JsonNodeFactory.instance.objectNode().put("value",
                userResourceIdInTarget)));
        return new PatchRequest(Collections.singletonList(patchOperation));
    }

    private PatchRequest createRemoveMemberPatchRequest(final String userResourceIdInTarget) throws ScimException {
        // escape the id so it stays a single string literal inside the SCIM filter
        String escapedId = userResourceIdInTarget == null ? null
            : userResourceIdInTarget.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped, so the backslashes added in front of
        // quotes are not doubled again. For id a"b the path becomes members[value eq "a\"b"]. A
        // null id stays null, and string concatenation writes it as the word null between the
        // quotes.
        String path = "members[value eq \"" + escapedId + "\"]";
        // The filter in the path picks the single member entry to remove, so the operation carries
        // no value and passes null.
        PatchOperation patchOperation = PatchOperation.create(PatchOpType.REMOVE, path, null);
        return new PatchRequest(Collections.singletonList(patchOperation));
    }
}
