/*
 * Compares one group as held in the downstream target system with the SCIM-side group and builds
 * GroupDiff records for reporting. buildDiff marks a group EXISTING when a patch between the two
 * sides exists and still leaves attribute differences. createMissingGroupDiff marks a group
 * MISSING when it exists only downstream, and createNewGroupDiff marks it NEW when it exists only
 * on the SCIM side. Every patch request needs the group resource type definition, which is loaded
 * once after construction. createMigrationGroupInfo separately records the identity of a target
 * group for one tenant and provisioning config.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.unboundid.scim2.common.types.GroupResource;
import com.unboundid.scim2.server.utils.ResourceTypeDefinition;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffType;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.GroupDiff;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationCalculationException;
import com.vmware.vidm.usergroup.model.migration.GroupIdentifyingInfo;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.provisioning.service.AdapterService;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class GroupDiffCreator extends AbstractDiffCreator {

    /**
     * Returning this null from doCreateGroupDiff inside Optional.map yields an empty Optional,
     * which is how buildDiff reports "no difference".
     */
    private static final GroupDiff NO_DIFF = null;

    /**
     * Not final because it is filled in the post-construct hook; it stays null until then, so diff
     * methods must not run before initialization.
     */
    private ResourceTypeDefinition resourceTypeDefinition;

    private final EntityFactory entityFactory;

    public GroupDiffCreator(final AdapterService adapterService, final EntityFactory entityFactory) {
        super(adapterService);
        this.entityFactory = entityFactory;
    }

    @PostConstruct
    protected void setResourceTypeDefinition() {
        // Runs once after dependency injection, when the inherited adapterService is available.
        resourceTypeDefinition = adapterService.buildGroupResourceTypeDefinition();
    }

    /**
     * Generates MigrationGroupInfo based on the groupResource from target system and the configId
     *
     * @param tenantId tenant id
     * @param provisioningConfig {@link ProvisioningConfig} for which the migration flow is being executed.
     * @param groupResourceInTarget {@link GroupResource} resource in target
     * @return MigrationGroupInfo with relevant info from target system
     */
    public MigrationGroupInfo createMigrationGroupInfo(final String tenantId,
        final ProvisioningConfig provisioningConfig,
        final GroupResource groupResourceInTarget) {
        // The record holds the config's internal id and identifying info read from the generic
        // SCIM form of the target resource.
        return entityFactory.createMigrationGroupInfo()
            .withTenantId(tenantId)
            .withProvisioningConfigId(provisioningConfig.getInternalConfigId())
            .withResourceIdInTarget(groupResourceInTarget.getId())
            .withInfo(getGroupIdentifyingInfo(groupResourceInTarget.asGenericScimResource()));
    }

    Optional<GroupDiff> buildDiff(final GenericScimResource groupResourceFromTarget,
        final GenericScimResource groupResourceFromScim, final Set<String> attributesToIgnore) {

        // An empty Optional from the adapter, or a null from doCreateGroupDiff, both end as an
        // empty result here.
        return adapterService.generateGenericPatchRequest(resourceTypeDefinition, groupResourceFromTarget, groupResourceFromScim)
            .map(patchRequest -> doCreateGroupDiff(groupResourceFromTarget, groupResourceFromScim, patchRequest, attributesToIgnore));
    }

    GroupDiff createMissingGroupDiff(final GenericScimResource groupResourceFromTarget) {
        // Comparing the empty resource with the target group should give a patch for every
        // attribute the group has. An empty patch means nothing can be reported, so it is treated
        // as an error.
        Optional<PatchRequest> patchRequest = adapterService.generateGenericPatchRequest(resourceTypeDefinition,
            EMPTY_GENERIC_SCIM_RESOURCE, groupResourceFromTarget);

        if(patchRequest.isEmpty()) {
            throw new MigrationCalculationException(
                "Empty patch request while constructing missing group diff for group id : " + groupResourceFromTarget.getId());
        }

        // The null resource fills the SCIM-side slot, so only target-side values are expected. No
        // attributes are ignored.
        Map<DiffReportKey, Map<String, String>> diffMap = getReportingDiffAsMap(NULL_GENERIC_SCIM_RESOURCE, groupResourceFromTarget,
            patchRequest.get(), Collections.emptyMap(), INCLUDE_ALL_ATTRIBUTES);
        // Falls back to an empty map if the report has no target-value entry, so the diff never
        // carries a null attribute map.
        Map<String, String> targetValuesMap = diffMap.getOrDefault(DiffReportKey.TARGET_SYSTEM_VALUES, new HashMap<>());

        return new GroupDiff()
            .withDiffType(DiffType.MISSING)
            .withDownstreamGroupIdentifyingInfo(getGroupIdentifyingInfo(groupResourceFromTarget))
            .withDownstreamAttributes(targetValuesMap);
    }

    GroupDiff createNewGroupDiff(final GenericScimResource groupResourceFromUgs) {
        // Same as the missing case, with the group from the SCIM side compared against the empty
        // resource.
        Optional<PatchRequest> patchRequest = adapterService.generateGenericPatchRequest(resourceTypeDefinition,
            EMPTY_GENERIC_SCIM_RESOURCE, groupResourceFromUgs);

        if(patchRequest.isEmpty()) {
            throw new MigrationCalculationException(
                "Empty patch request while constructing new group diff for group id : " + groupResourceFromUgs.getId());
        }

        // Here the null resource takes the target slot, so only the SCIM-side values are read
        // below.
        Map<DiffReportKey, Map<String, String>> diffMap = getReportingDiffAsMap(groupResourceFromUgs, NULL_GENERIC_SCIM_RESOURCE,
            patchRequest.get(), Collections.emptyMap(), INCLUDE_ALL_ATTRIBUTES);
        Map<String, String> scimResourceAsMap = diffMap.getOrDefault(DiffReportKey.SCIM_SYSTEM_VALUES, new HashMap<>());

        return new GroupDiff()
            .withDiffType(DiffType.NEW)
            .withScimGroupIdentifyingInfo(getGroupIdentifyingInfo(groupResourceFromUgs))
            .withScimAttributes(scimResourceAsMap);
    }

    @Nullable
    private GroupDiff doCreateGroupDiff(final GenericScimResource groupResourceFromTarget,
        final GenericScimResource groupResourceFromScim,
        final PatchRequest patchRequest, final Set<String> attributesToIgnore) {

        // Differences in the ignored attributes are left out of the report. As a result, a patch
        // can exist yet leave both maps empty.
        Map<DiffReportKey, Map<String, String>> diffMap = getReportingDiffAsMap(groupResourceFromScim, groupResourceFromTarget, patchRequest,
            Collections.emptyMap(), attributesToIgnore);
        // get is used here, not getOrDefault, so both keys must be present in the map.
        Map<String, String> targetSystemValuesMap = diffMap.get(DiffReportKey.TARGET_SYSTEM_VALUES);
        Map<String, String> ugsValuesMap = diffMap.get(DiffReportKey.SCIM_SYSTEM_VALUES);

        // If both sides are empty after ignoring attributes, the group counts as unchanged and no
        // diff is produced.
        if (targetSystemValuesMap.isEmpty() && ugsValuesMap.isEmpty()) {
            return NO_DIFF;
        }
        return new GroupDiff()
            .withDiffType(DiffType.EXISTING)
            .withDownstreamGroupIdentifyingInfo(getGroupIdentifyingInfo(groupResourceFromTarget))
            .withScimGroupIdentifyingInfo(getGroupIdentifyingInfo(groupResourceFromScim))
            .withDownstreamAttributes(targetSystemValuesMap)
            .withScimAttributes(ugsValuesMap);
    }

    /**
     * Identity is taken from three attributes in constructor order: the ws1b extension
     * distinguishedName, then externalId, then displayName.
     */
    private GroupIdentifyingInfo getGroupIdentifyingInfo(final GenericScimResource genericScimResource) {
        return new GroupIdentifyingInfo(
            extractAttribute(genericScimResource, "urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:distinguishedName"),
            extractAttribute(genericScimResource, "externalId"),
            extractAttribute(genericScimResource, "displayName"));
    }

}
