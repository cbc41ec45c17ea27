package com.vmware.vidm.federation.login.context;

import com.vmware.vidm.federation.ruleset.OrgNetworkRulesetCondition;
import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Entry point for the whole complete auth/ruleset resolution done for a login request.
 * Contains all the resolution conditions applied against the LoginContext.
 * Extracted from the list of evaluated OrgNetworkRulesetConditionData to provide convenience getter access
 */
@ParametersAreNonnullByDefault
public class RulesetResolutionContext {

    private List<RulesetConditionData> rulesetConditionData;
    private RulesetResolutionResult resolutionResult;

    /**
     * The condition list is kept as given. Its order decides which org-network condition
     * getOrgNetworkRefs returns.
     */
    public RulesetResolutionContext(List<RulesetConditionData> rulesetConditionData,
                                    RulesetResolutionResult resolutionResult) {
        this.rulesetConditionData = rulesetConditionData;
        this.resolutionResult = resolutionResult;
    }

    /**
     * Only the first org-network condition is used and later ones are ignored. Returns an empty
     * list when there is none.
     */
    public List<UUID> getOrgNetworkRefs() {
        for (RulesetConditionData resolution : rulesetConditionData) {
            if (resolution instanceof OrgNetworkRulesetCondition.OrgNetworkRulesetConditionData) {
                return ((OrgNetworkRulesetCondition.OrgNetworkRulesetConditionData) resolution).getOrgNetworkUuids();
            }
        }
        return Collections.emptyList();
    }

    public RulesetResolutionResult getResolutionResult() {
        return resolutionResult;
    }

}
