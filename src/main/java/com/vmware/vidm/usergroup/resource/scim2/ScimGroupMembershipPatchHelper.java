/*
 * Reads SCIM PATCH requests for changes to group membership. Every check starts from the same
 * view: the operations whose path has "members" as its first element. Two boolean checks decide
 * whether the request touches only members and whether it replaces or clears them all. A third
 * step gathers member ids from the value filters of remove operations. Callers must rule out the
 * remove-all case first, because gathering the ids throws when it meets a remove without a filter.
 */
package com.vmware.vidm.usergroup.resource.scim2;

import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.FilterType;
import com.unboundid.scim2.common.messages.PatchOpType;
import com.unboundid.scim2.common.messages.PatchOperation;
import com.unboundid.scim2.common.messages.PatchRequest;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimFilterConversionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TraceSubsegment
public class ScimGroupMembershipPatchHelper {
    private static final Logger log = LoggerFactory.getLogger(ScimGroupMembershipPatchHelper.class);

    private ScimGroupMembershipPatchHelper() {
    }

    /**
     * @param  patchRequest the Scim2 patch request
     * @return true if the given patch request includes only operations on `members` of the group,
     * @see    #membersPatchOperations(PatchRequest)
     */
    public static boolean hasOnlyMemberPatchOps(PatchRequest patchRequest) {
        // Compares counts, so 3 operations of which 2 target members gives false. An empty request
        // gives 0 == 0, which is true.
        return membersPatchOperations(patchRequest).size()
                == patchRequest.getOperations()
                .size();
    }

    public static boolean shouldReplaceAllMembers(PatchRequest patchRequest) {
        // && binds tighter than ||, so this is true for any members REPLACE, with or without a
        // filter, or for a REMOVE whose first path element has no filter, meaning all members. A
        // REMOVE on members[value eq "x"] alone gives false.
        return membersPatchOperations(patchRequest)
                .stream()
                .anyMatch(op -> op.getOpType() == PatchOpType.REPLACE
                        || op.getOpType() == PatchOpType.REMOVE && op.getPath() != null && op.getPath()
                        .getElement(0)
                        .getValueFilter() == null);
    }

    public static List<GroupMember> getMembershipsToDelete(PatchRequest patchRequest,
                                                           List<GroupMember> membersToRetain) {
        log.debug("Processing patch request for deletes");

        // A set, so an id named in several operations is deleted only once.
        Set<String> idsToRemove = new HashSet<>();

        // Only REMOVE operations that have a path add ids, and the ids come from the value filter
        // on the first path element.
        membersPatchOperations(patchRequest)
                .stream()
                .filter(op -> op.getOpType() == PatchOpType.REMOVE && op.getPath() != null)
                .map(op -> op.getPath().getElement(0))
                .forEach(pathElem -> {
                    // A REMOVE without a filter means remove all members; getting here means
                    // shouldReplaceAllMembers was not checked first.
                    if (pathElem.getValueFilter() == null) {
                        throw new IllegalStateException(
                                "Must not process deleted members explicitly if RemoveAll is present in Patch");
                    }

                    gatherIdsFromFilter(pathElem.getValueFilter(), idsToRemove);
                });

        log.debug("Count of members to delete in patch request: {}", idsToRemove.size());

        // Members that are to be retained (e.g. removed and added again in the same patch)
        // are excluded from deletion.
        Set<String> memberIdsToNotDelete =
                membersToRetain
                        .stream()
                        .map(GroupMember::getMemberId)
                        .map(UUID::toString)
                        .collect(Collectors.toSet());

        List<GroupMember> groupMembersToDelete = new ArrayList<>();
        // Ids that are both removed and retained are dropped here. For example, remove {a, b} with
        // a retained leaves only b.
        idsToRemove.removeAll(memberIdsToNotDelete);

        idsToRemove.forEach(
                (String idToDelete) -> {
                    try {
                        // Ids that are not valid UUIDs are skipped with a debug log instead of
                        // failing the whole request.
                        groupMembersToDelete.add(new GroupMember().withMemberId(
                                UUID.fromString(idToDelete)));
                    } catch (IllegalArgumentException ex) {
                        log.debug("MemberId received in patch operation is not in UUID format: {}",
                                idToDelete);
                    }
                });

        log.debug("Count of members to delete after removing added members: {}",
                groupMembersToDelete.size());
        return groupMembersToDelete;
    }

    // AND filters are ignored; OR filters are processed recursively; only "value eq" is supported otherwise
    private static void gatherIdsFromFilter(Filter valueFilter, Set<String> idsToRemove) {
        if (valueFilter.getFilterType().equals(FilterType.AND)) {
            return;
        } else if (valueFilter.getFilterType().equals(FilterType.OR)) {
            // Each OR branch is walked in turn. members[value eq "a" or value eq "b"] yields a and
            // b, and any AND nested under the OR adds nothing.
            valueFilter.getCombinedFilters()
                    .forEach(filter -> gatherIdsFromFilter(filter, idsToRemove));
        } else if (valueFilter.getFilterType().equals(FilterType.EQUAL)) {
            // Only the first element of the filter's attribute path is checked. Any name other
            // than value, ignoring case, is rejected.
            String filterAttribute = valueFilter.getAttributePath().getElement(0).getAttribute();
            if (!filterAttribute.equalsIgnoreCase("value")) {
                throw new ScimFilterConversionException()
                        .withUnsupportedFilterAttribute(filterAttribute, "members");
            }
            if (valueFilter.getComparisonValue() != null) {
                // asText turns non-string JSON values into text too; an id that is not a UUID is
                // dropped later when it is parsed.
                idsToRemove.add(valueFilter.getComparisonValue().asText());
            }
        } else {
            // Any other operator, such as ne, co or sw, is rejected for members.
            throw new ScimFilterConversionException()
                    .withUnsupportedFilterOperation(valueFilter.getFilterType().getStringValue(),
                            "members");
        }
    }

    private static List<PatchOperation> membersPatchOperations(PatchRequest patchRequest) {
        // Operations without a path are left out before getElement(0) is called. The name match
        // ignores case, so "Members" counts as well.
        return patchRequest.getOperations()
                .stream()
                .filter(
                        op -> op.getPath() != null
                                && op.getPath().getElement(0).getAttribute().equalsIgnoreCase("members"))
                .collect(Collectors.toList());
    }
}
