/*
 * Supplies the fed:groupUuids condition attribute from the group UUIDs in the user context, and
 * turns a missing-attribute failure into GroupInfoRequiredException. resolve does no asynchronous
 * work and returns an already-completed future.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.common.accesscontrol.decision.matcher.exception.MissingConditionAttributesException;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class GroupIdsRulesetCondition implements RulesetCondition {
    
    public static final String GROUP_UUIDS_ATTRIBUTE = "fed:groupUuids";

    @Override
    public String getMetadataAttributeName() {
        return GROUP_UUIDS_ATTRIBUTE;
    }

    @Override
    public void handleMissingConditionException(MissingConditionAttributesException ex) {
        // The incoming exception is not attached to the new one.
        throw new GroupInfoRequiredException();
    }

    @Override
    public CompletableFuture<Optional<RulesetConditionData>> resolve(String tenantId, RulesetResolveRequest request) {
        // Empty when there is no user context or the context has no group list; flatMap collapses
        // the nested Optional.
        Optional<List<UUID>> userGroupUuids = request.getUserContext()
                .map(UserContext::getGroupUuids)
                .flatMap(Function.identity());
                
        if (userGroupUuids.isPresent()) {
            // Commas match the separator EqualsAnyOperation splits on, so UUIDs u1 and u2 become
            // "u1,u2" and are compared one by one.
            String concatenatedUserGroupUuids = StringUtils.join(userGroupUuids.get(), ",");
            return CompletableFuture.completedFuture(Optional.of(
                new RulesetConditionData(GROUP_UUIDS_ATTRIBUTE, concatenatedUserGroupUuids)));
        }
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
