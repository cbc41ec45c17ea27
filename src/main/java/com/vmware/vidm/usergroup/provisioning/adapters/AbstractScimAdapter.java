/*
 * Builds a SCIM patch request that aligns a resource in a target system with the matching ugs
 * resource, records that change in audit data, and for internal configurations adds the
 * idFromBroker value when the target lacks it. createPatchRequestForPublishing drives the flow. It
 * asks the AdapterService for a generic patch and fills the audit data with a diff and an UPDATE
 * or NO_OP operation. It then passes the patch to validateAndSetIdFromBroker. The idFromBroker
 * path is worked out once at construction and stays null when the resource type has no extension
 * with the ws1b prefix, which turns the idFromBroker step off.
 */
package com.vmware.vidm.usergroup.provisioning.adapters;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.provisioning.AdapterOperation;
import com.vmware.vidm.usergroup.provisioning.exceptions.PatchFailureDuetoMismatchedIdInTargetException;
import com.vmware.vidm.usergroup.provisioning.exceptions.Scim20MappingException;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningAdapterAuditData;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;
import com.vmware.vidm.usergroup.provisioning.service.DiffMapKey;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public abstract class AbstractScimAdapter<T extends BaseScimResource> {

    private static Logger log = LoggerFactory.getLogger(AbstractScimAdapter.class);

    protected final AdapterService adapterService;
    protected final ResourceTypeDefinition resourceTypeDefinition;
    protected final ContextPassingExecutor executor;

    /**
     * The path to idFromBroker of the dependent resource.<br>
     * And null if not present in the scim schema of this resource<br>
     * Eg: "urn:ietf:params:scim:schemas:extension:ws1b:2.0:user:idFromBroker" <br>
     * *Note* : idFromBroker needs to be non-null and will be ensured to be present<br>
     * only if:<br>
     * 1. It is present in the scimSchema<br>
     * 2. config.isInternal() is true
     */
    @Nullable
    protected final String scimPathForIdFromBroker;

    /**
     * Takes the first schema extension whose id starts with the ws1b prefix and appends
     * ":idFromBroker" to its id, so an extension
     * "urn:ietf:params:scim:schemas:extension:ws1b:2.0:user" gives the path shown in the field
     * comment. If no extension matches, the Optional is empty and the field ends up null.
     */
    protected AbstractScimAdapter(AdapterService adapterService,
                                  ResourceTypeDefinition resourceTypeDefinition,
                                  ContextPassingExecutor executor) {
        this(
            adapterService,
            resourceTypeDefinition,
            executor,
            getWorkspaceSchemaExtension(resourceTypeDefinition)
                .map(workspaceSchema -> workspaceSchema + ":idFromBroker")
        );
    }

    @VisibleForTesting
    protected AbstractScimAdapter(AdapterService adapterService,
                                  ResourceTypeDefinition resourceTypeDefinition,
                                  ContextPassingExecutor executor,
                                  Optional<String> scimPathForIdFromBroker) {
        this.adapterService = adapterService;
        this.resourceTypeDefinition = resourceTypeDefinition;
        this.executor = executor;
        // Stored as a nullable String, so later code checks it against null instead of unwrapping
        // an Optional.
        this.scimPathForIdFromBroker = scimPathForIdFromBroker.orElse(null);
        log.info("Scim schema path for IdFromBroker identified: {}", scimPathForIdFromBroker);
    }

    /**
     * The audit data is changed in place before the idFromBroker step, so its diff and operation
     * describe only the patch the service generated, not the added idFromBroker operation. The
     * result is empty only when the service yields no patch and the idFromBroker step adds
     * nothing.
     */
    protected Optional<PatchRequest> createPatchRequestForPublishing(
        ProvisioningConfig config,
        T targetResource,
        GenericScimResource ugsResource,
        OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData
    ) throws PatchFailureDuetoMismatchedIdInTargetException, Scim20MappingException {
        GenericScimResource targetGenericScimResource = targetResource.asGenericScimResource();
        Optional<PatchRequest> patchRequestOpt = adapterService
            .generateGenericPatchRequest(
                resourceTypeDefinition,
                targetGenericScimResource,
                ugsResource
            );
        // The diff is computed only when a patch exists. With no patch, the audit values are left
        // as they were.
        patchRequestOpt.ifPresent(
            patchRequest -> setDiffMapForAuditing(
                outboundProvisioningAdapterAuditData,
                targetGenericScimResource,
                patchRequest
            )
        );
        // The operation is fixed before idFromBroker handling, so a returned patch that only sets
        // idFromBroker is still audited as NO_OP.
        outboundProvisioningAdapterAuditData.withAdapterOperation(
            patchRequestOpt.map(req -> AdapterOperation.UPDATE).orElse(AdapterOperation.NO_OP)
        );
        return validateAndSetIdFromBroker(config, patchRequestOpt, targetGenericScimResource, ugsResource);
    }

    /**
     * Returns the workspace ONE schema extension if present,
     * or empty if it is not present.
     */
    private static Optional<String> getWorkspaceSchemaExtension(ResourceTypeDefinition resourceTypeDefinition) {
        // Returns the first matching key in the extension map's iteration order. If several
        // extensions share the prefix, that order decides which one is used.
        return resourceTypeDefinition.getSchemaExtensions().keySet().stream()
            .filter(schemaExtension -> schemaExtension.getId().startsWith("urn:ietf:params:scim:schemas:extension:ws1b:2.0:"))
            .map(BaseScimResource::getId)
            .findFirst();
    }

    /**
     * Adds a replace for idFromBroker only when the path is known, the config is internal, the ugs
     * value is non-blank and the target value is blank. In every other case the incoming Optional
     * is returned unchanged. For example, with no generated patch and a blank target value, the
     * result is a new request holding that single replace.
     */
    private Optional<PatchRequest> validateAndSetIdFromBroker(
        ProvisioningConfig config,
        Optional<PatchRequest> patchRequestOpt,
        GenericScimResource resourceInTarget,
        GenericScimResource resourceInUgs
    ) throws PatchFailureDuetoMismatchedIdInTargetException, Scim20MappingException {
        // If this is internal, we can set the idFromBroker
        if (scimPathForIdFromBroker != null && config.isInternal()) {
            try {
                // check if resource in source has idFromBroker
                String idFromBrokerInSource = resourceInUgs.getStringValue(scimPathForIdFromBroker);
                // A blank source value leaves the patch unchanged instead of failing, so
                // publishing goes on without the id.
                if (StringUtils.isBlank(idFromBrokerInSource)) {
                    // Unexpected error, do not publish idFromBroker if the source doesn't have it
                    log.error(
                        "Unexpected error - idInBroker is null on resource with Id: {}, ignoring",
                        resourceInUgs.getId()
                    );
                    return patchRequestOpt;
                }

                // check if resource in target has idFromBroker
                String idFromBrokerInTarget = resourceInTarget.getStringValue(scimPathForIdFromBroker);
                // A non-blank target value is kept as it is, even if it differs from the source,
                // because the two are never compared here.
                if (!StringUtils.isBlank(idFromBrokerInTarget)) {
                    return patchRequestOpt;
                }

                log.debug("Sending idFromBroker in patch request");
                // Copies the existing operations into a new list, so the new request lists the
                // generated operations first and the idFromBroker replace last.
                List<PatchOperation> modifiedPatchOperations = new ArrayList<>();
                patchRequestOpt.ifPresent(
                    patchRequest -> modifiedPatchOperations.addAll(patchRequest.getOperations())
                );
                modifiedPatchOperations.add(PatchOperation.replace(scimPathForIdFromBroker, idFromBrokerInSource));
                return Optional.of(new PatchRequest(modifiedPatchOperations));
            } catch (ScimException e) {
                log.warn(
                    "Failed to read or write idFromBroker using path: {} in resource of type: {}",
                    scimPathForIdFromBroker,
                    resourceInTarget.getClass().getName(),
                    e
                );
                // Any ScimException from reading the path reaches the caller as a mapping failure
                // rather than as the SCIM error itself.
                throw Scim20MappingException.failedAttributeMapping();
            }
        }
        log.debug("Skipping idFromBroker logic");
        return patchRequestOpt;
    }

    private void setDiffMapForAuditing(OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData,
                                       GenericScimResource oldResource,
                                       PatchRequest patchRequest
    ) {
        // The diff compares the target resource as it was before the patch with the patch request,
        // giving old and new values under DiffMapKey entries.
        Map<DiffMapKey, Map<String, String>> diffMap = adapterService.getResourceDiffAsMap(
            oldResource,
            patchRequest
        );
        // If the NEW_VALUES or OLD_VALUES entry is missing, null is passed to the audit data
        // rather than an empty map.
        outboundProvisioningAdapterAuditData.setValues(diffMap.getOrDefault(DiffMapKey.NEW_VALUES, null));
        outboundProvisioningAdapterAuditData
            .withOldValues(diffMap.getOrDefault(DiffMapKey.OLD_VALUES, null));
    }
}
