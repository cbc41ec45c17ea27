/*
 * Creates, updates and deletes directories in a downstream SCIM service over HTTP. Create and
 * update share one path: once the internal config is ensured, it looks up the directory in the
 * target by its stored target id, or by external id when none is stored. It then patches the
 * directory if found, or posts it if not. Delete sends a DELETE for the stored target id without a
 * lookup. Every stage runs on the injected executor, failures are turned into AdapterResponses by
 * AdapterService handlers, and each operation fills the audit data passed into the responses.
 */
package com.vmware.vidm.usergroup.provisioning.adapters;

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
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.provisioning.AdapterOperation;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.exceptions.Scim20MappingException;
import com.vmware.vidm.usergroup.provisioning.mapper.Scim20InternalDirectoryMapper;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningAdapterAuditData;
import com.vmware.vidm.usergroup.provisioning.model.PublishingRecordInfo;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;
import com.vmware.vidm.usergroup.provisioning.types.DirectoryScimResource;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/*
 * Component responsible for provisioning downstream directories.
 */
@Service
@ParametersAreNonnullByDefault
public class DirectoryScimAdapter extends AbstractScimAdapter<DirectoryScimResource>
        implements GenericProvisioningAdapter<Directory> {

    private static final String SCIM_DIRECTORIES_PATH = "/Directories";
    private static final String SCIM_DIRECTORY_ID_PATH = "/Directories/{id}";
    private static final String ID_PARAM = "id";
    /**
     * Names the flag given to createOrUpdate; the flag only changes which AdapterStatus values are
     * reported, not which HTTP calls are made.
     */
    private static final boolean IS_UPDATE = true;
    private static final boolean IS_NOT_UPDATE = false;

    private static final Logger log = LoggerFactory.getLogger(DirectoryScimAdapter.class);
    /**
     * Turns an internal Directory into the GenericScimResource that is posted, compared for
     * patching and recorded in audit values.
     */
    private final Scim20InternalDirectoryMapper scim20InternalDirectoryMapper;

    @Autowired
    public DirectoryScimAdapter(AdapterService adapterService,
                                Scim20InternalDirectoryMapper scim20InternalDirectoryMapper,
                                @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        // The resource type definition is built by a static helper because it must exist before
        // super runs; if schema introspection fails, the helper throws and construction of this
        // service is aborted.
        super(adapterService, buildDirectoryResourceTypeDefinition(adapterService), executor);
        this.scim20InternalDirectoryMapper = scim20InternalDirectoryMapper;
    }

    // Method to create directory in target
    @Override
    public CompletableFuture<AdapterResponse> create(AdapterClient client,
                                                     ProvisioningConfig config,
                                                     PublishingRecordInfo<Directory> publishRequest,
                                                     Set<String> failedDeletesByResourceIdInTarget) {
        // Extract the directory object from the publish request
        Directory downstreamDirectory = publishRequest.getResource();
        // Logs the internal directory id; the target id is not known until the lookup in
        // createOrUpdate completes.
        log.info("Sending request to downstream service to create directory {}",downstreamDirectory.getId());
        OutboundProvisioningAdapterAuditData auditData = new OutboundProvisioningAdapterAuditData()
                .withAdapterOperation(AdapterOperation.CREATE);
        // A create whose directory already exists in the target is patched rather than posted, and
        // is then reported as UPDATED_ON_CREATE.
        return createOrUpdate(client, config, publishRequest, IS_NOT_UPDATE, auditData);
    }

    // Method to update directory in target
    @Override
    public CompletableFuture<AdapterResponse> update(AdapterClient client,
                                                     ProvisioningConfig config,
                                                     PublishingRecordInfo<Directory> publishRequest) {
        // Extract the directory object from the publish request
        Directory downstreamDirectory = publishRequest.getResource();
        log.info("Sending request to downstream service to update directory {}",downstreamDirectory.getId());
        OutboundProvisioningAdapterAuditData auditData = new OutboundProvisioningAdapterAuditData()
                .withAdapterOperation(AdapterOperation.UPDATE);
        // An update whose directory is not found in the target is posted as new, and is then
        // reported as CREATED_ON_UPDATE.
        return createOrUpdate(client, config, publishRequest, IS_UPDATE, auditData);
    }

    // Method to create or update directory in target
    private CompletableFuture<AdapterResponse> createOrUpdate(
            AdapterClient client,
            ProvisioningConfig config,
            PublishingRecordInfo<Directory> publishingRecordInfo,
            boolean isUpdate,
            OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {

        // For example, with isUpdate false a lookup that finds nothing yields CREATED, while one
        // that finds the directory yields UPDATED_ON_CREATE.
        AdapterStatus createStatus = isUpdate ? AdapterStatus.CREATED_ON_UPDATE : AdapterStatus.CREATED;
        AdapterStatus updateStatus = isUpdate ? AdapterStatus.UPDATED : AdapterStatus.UPDATED_ON_CREATE;

        Directory directory = publishingRecordInfo.getResource();
        ProvisioningState state = publishingRecordInfo.getProvisioningState();
        // Holds the target id known so far so that the exceptionally handler can report it; it
        // starts as the stored id, or empty when none is stored.
        AtomicReference<Optional<String>> atomicResourceIdInTarget = new AtomicReference<>(Optional.ofNullable(state.getResourceIdInTarget()));
        // Conversion runs synchronously before any future is built, so an exception from convert
        // escapes this call instead of reaching the exceptionally handler.
        GenericScimResource directoryScimResource = scim20InternalDirectoryMapper.convert(directory);

        // The lookup only starts after ensureInternalConfig completes; its result value is
        // ignored.
        return adapterService.ensureInternalConfig(config)  // Ensure the provisioning config is initialized
                .thenComposeAsync(dummy -> scimGetDirectoryByResourceIdInTarget(client, config, directoryScimResource, state.getResourceIdInTarget(), outboundProvisioningAdapterAuditData),
                        executor)
                .thenComposeAsync(optionalDirectoryResourceInTarget -> {  // Patch if the directory exists in target, otherwise add it
                    // Set before patching or adding, so a failed patch reports the found id, while
                    // a failed add (nothing found) reports empty, even when a stored id existed.
                    atomicResourceIdInTarget.set(optionalDirectoryResourceInTarget.map(directoryResourceInTarget -> directoryResourceInTarget.getId()));
                    return optionalDirectoryResourceInTarget
                            .map(directoryResourceInTarget ->
                                    patchDirectory(client, config, directoryResourceInTarget, directoryScimResource, outboundProvisioningAdapterAuditData)
                                            .thenApply(resourceIdInTarget -> AdapterResponse.successResponse(state, updateStatus, resourceIdInTarget, outboundProvisioningAdapterAuditData)))
                            .orElseGet(() ->
                                    addDirectory(client, config, directoryScimResource, outboundProvisioningAdapterAuditData)
                                            .thenApply(resourceIdInTarget -> AdapterResponse.successResponse(state, createStatus, resourceIdInTarget, outboundProvisioningAdapterAuditData)));
                }, executor)  //configuring the callbacks to execute in an executor
                .exceptionally(throwable -> {
                    // Whatever the handler returns becomes the result, so the returned future
                    // completes normally with a failure response instead of completing
                    // exceptionally.
                    return adapterService.handlePublishingException(throwable, state, atomicResourceIdInTarget.get(), outboundProvisioningAdapterAuditData);
                });
    }

    @Override
    public CompletableFuture<AdapterResponse> delete(AdapterClient client,
                                                     ProvisioningConfig config,
                                                     PublishingRecordInfo<Directory> publishRequest) {
        // Delete trusts the stored target id as is; unlike createOrUpdate it does no lookup by
        // external id.
        String resourceIdInTarget = publishRequest.getProvisioningState().getResourceIdInTarget();
        ProvisioningState provisioningState = publishRequest.getProvisioningState();
        log.info("Sending request to downstream service to delete directory {}",resourceIdInTarget);
        OutboundProvisioningAdapterAuditData auditData = new OutboundProvisioningAdapterAuditData()
                .withAdapterOperation(AdapterOperation.DELETE);
        // The success response carries the same id that was sent in the DELETE, and any failure
        // goes to the delete-specific handler with that id.
        return adapterService.ensureInternalConfig(config)
                .thenComposeAsync(dummy -> deleteDirectory(client, config, resourceIdInTarget), executor)
                .thenApplyAsync(id -> AdapterResponse.successResponse(provisioningState, AdapterStatus.DELETED, id,auditData),
                        executor)
                .exceptionally(throwable -> adapterService.handleDeletePublishingException(throwable,
                        provisioningState, resourceIdInTarget, auditData));
    }

    private CompletableFuture<String> addDirectory(AdapterClient client,
                                                   ProvisioningConfig config,
                                                   GenericScimResource directoryScimResource,
                                                   OutboundProvisioningAdapterAuditData auditData) {
        // The audit operation and values are set inside the async task, just before the POST.
        // supplyAsync yields a future of a future, so the identity compose that follows unwraps it
        // to the created resource.
        return CompletableFutures.supplyAsync(() -> {
            auditData.withAdapterOperation(AdapterOperation.CREATE);  // audit logging
            auditData.setValues(adapterService.getResourceAsMap(resourceTypeDefinition, directoryScimResource));  // audit logging
            return scimCreateDirectory(client, config, directoryScimResource);
        }, executor)
                .thenComposeAsync(Function.identity(), executor)  // Unwrap the nested future
                .thenApplyAsync(
                        directoryResourceInTarget -> {
                            // Logs the external id of the mapped resource, while the id returned
                            // below is the one the target assigned in its POST response.
                            log.debug("Successfully created downstream directory. id: {}",directoryScimResource.getExternalId());
                            // This target-assigned id becomes the resourceIdInTarget in
                            // createOrUpdate's success response.
                            return directoryResourceInTarget.getId();
                        },executor);
    }

    private CompletableFuture<String> patchDirectory(AdapterClient client,
                                                     ProvisioningConfig config,
                                                     DirectoryScimResource directoryResourceInTarget,
                                                     GenericScimResource directoryScimResource,
                                                     OutboundProvisioningAdapterAuditData auditData) {
        // The id comes from the fetched target resource, so a patch addresses the directory found
        // by the lookup, even when that lookup used the external id.
        String resourceIdInTarget = directoryResourceInTarget.getId();
        // Set to UPDATE up front and overwritten with NO_OP below when the comparison finds no
        // differences.
        auditData.withAdapterOperation(AdapterOperation.UPDATE); // audit logging
        // The inherited createPatchRequestForPublishing compares the target resource with the
        // mapped one and returns an empty Optional when there is nothing to change. The explicit
        // CompletionStage<String> witness lets the patch branch and the completed-future branch
        // share one type.
        return CompletableFutures.supplyAsync(() -> createPatchRequestForPublishing(config, directoryResourceInTarget,
                directoryScimResource, auditData), executor)
                .thenComposeAsync(optionalPatchRequest ->
                        optionalPatchRequest.<CompletionStage<String>>map(patchRequest -> {
                            log.debug("Updating downstream directory. directory-id: {}",resourceIdInTarget);
                            return scimPatchDirectory(
                                    client,
                                    config,
                                    resourceIdInTarget,
                                    patchRequest);
                        }).orElseGet(() -> {
                            // No HTTP call is made on this path; the existing target id is
                            // returned as if the patch had succeeded.
                            auditData.withAdapterOperation(AdapterOperation.NO_OP); // audit logging
                            log.debug("Skipped patching directory, no differences found. directory-id: {}",directoryScimResource.getExternalId());
                            return CompletableFuture.completedFuture(resourceIdInTarget);
                        }), executor)
                .thenApplyAsync(idInTarget -> {
                    // Reached for both a real patch and a skipped one, so "updated" here includes
                    // the no-op case.
                    log.debug("Successfully updated downstream directory. directory-id: {}", idInTarget);
                    return idInTarget;
                }, executor);
    }

    private CompletableFuture<String> deleteDirectory(
            AdapterClient client,
            ProvisioningConfig config,
            String resourceIdInTarget) {
        // The DELETE response is discarded; the future resolves to the id that was sent, or fails
        // with the HTTP error for the caller's handler.
        return scimDeleteDirectory(client, config, resourceIdInTarget)
                .thenApplyAsync(response -> {
                    log.debug("Successfully deleted downstream directory with id: {}",resourceIdInTarget);
                    return resourceIdInTarget;
                }, executor);
    }

    // Method to fetch a directory from target via its stored target id, or its external ID when none is stored
    private CompletableFuture<Optional<DirectoryScimResource>> scimGetDirectoryByResourceIdInTarget(
            AdapterClient client,
            ProvisioningConfig config,
            GenericScimResource directoryScimResource,
            String storedResourceIdInTarget,
            OutboundProvisioningAdapterAuditData auditData) {
        // Every request in this class is built from the connection details' base URI plus a
        // /Directories path.
        String baseUri = config.getConnectionDetails().getBaseUri();
        // The lookup key is the id held in the provisioning state, or the external id of the
        // mapped resource when none is stored, placed in the {id} path segment.
        String resourceIdInTarget = storedResourceIdInTarget != null ? storedResourceIdInTarget : directoryScimResource.getExternalId();
        // A successful GET is wrapped in Optional.of, so an empty Optional can only come from the
        // not-found branch below.
        return client.target(baseUri)
                .path(SCIM_DIRECTORY_ID_PATH)
                .resolveTemplate(ID_PARAM, resourceIdInTarget)
                .request()
                .withAccept("application/scim+json")
                .<DirectoryScimResource>get(DirectoryScimResource.class)
                .thenApplyAsync(Optional::of, executor)
                .exceptionally(throwable -> {
                    // Runs on any lookup failure, before its type is checked, so the mapped
                    // resource's values are in the audit data even if publishing then fails.
                    auditData.setValues(adapterService.getResourceAsMap(resourceTypeDefinition, directoryScimResource));  // audit logging
                    // Only a ScNotFoundException left by ExceptionUtils.cleanse counts as "absent,
                    // so create". Any other failure is rethrown in a CompletionException, which
                    // skips the patch-or-add stage and reaches createOrUpdate's exceptionally
                    // handler.
                    Throwable cause = ExceptionUtils.cleanse(throwable);
                    if (cause instanceof ScNotFoundException) {
                        log.info("Could not fetch directory in downstream service by stored id: {}",resourceIdInTarget);
                        return Optional.empty();
                    }
                    throw new CompletionException(cause);
                });
    }

    // Method to create a directory in target
    private CompletableFuture<DirectoryScimResource> scimCreateDirectory(
            AdapterClient client,
            ProvisioningConfig config,
            GenericScimResource directoryScimResource) {
        // POSTs the full mapped resource to the collection path and parses the reply as a
        // DirectoryScimResource, whose id addDirectory takes as the target id.
        String baseUri = config.getConnectionDetails().getBaseUri();
        return client.target(baseUri)
                .path(SCIM_DIRECTORIES_PATH)
                .request()
                .withAccept("application/scim+json")
                .withContentType("application/scim+json")
                .withBody(directoryScimResource)
                .post(DirectoryScimResource.class);
    }

    // Method to update a directory via Patch request on Target
    private CompletableFuture<String> scimPatchDirectory(
            AdapterClient client,
            ProvisioningConfig config,
            String resourceIdInTarget,
            PatchRequest patchRequest) {
        // Sends the SCIM PatchRequest with the PATCH method to the directory's own path; the
        // response body is ignored and the future resolves to the id it was given.
        String baseUri = config.getConnectionDetails().getBaseUri();
        return client.target(baseUri)
                .path(SCIM_DIRECTORY_ID_PATH)
                .resolveTemplate(ID_PARAM, resourceIdInTarget)
                .request()
                .withAccept("application/scim+json")
                .withContentType("application/scim+json")
                .withHttpMethod(HttpMethod.PATCH)
                .withBody(patchRequest)
                .execute()
                .thenApply(none -> resourceIdInTarget);
    }

    // Method to delete a directory via SCIM operation.
    private CompletableFuture<Response> scimDeleteDirectory(
            AdapterClient client,
            ProvisioningConfig config,
            String resourceIdInTarget) {
        // Sends a DELETE with no body or Accept header and resolves with the raw Response, which
        // deleteDirectory then discards.
        String baseUri = config.getConnectionDetails().getBaseUri();
        return client.target(baseUri)
                .path(SCIM_DIRECTORY_ID_PATH)
                .resolveTemplate(ID_PARAM, resourceIdInTarget)
                .request()
                .withHttpMethod(HttpMethod.DELETE)
                .execute();
    }

    // Builds the SCIM resource type definition for directories
    private static ResourceTypeDefinition buildDirectoryResourceTypeDefinition(AdapterService adapterService) {
        // Builds the definition named "Directory" from the SCIM schema read off
        // DirectoryScimResource, passing an empty list. An IntrospectionException is logged and
        // rethrown as Scim20MappingException.invalidSchema, which fails the constructor call that
        // uses this.
        try {
            return adapterService.createResourceTypeDefinition(
                    "Directory",
                    SchemaUtils.getSchema(DirectoryScimResource.class),
                    new ArrayList<>());
        } catch (IntrospectionException e) {
            log.error("Failed to generate resource definition for directory.", e);
            throw Scim20MappingException.invalidSchema("Directory");
        }
    }
}
