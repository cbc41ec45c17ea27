package com.vmware.vidm.federation.ruleset;

import com.vmware.vidm.common.accesscontrol.decision.matcher.exception.MissingConditionAttributesException;
import com.vmware.vidm.federation.ruleset.model.RulesetConditionData;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Supplies one attribute for rule matching. The engine calls resolve per request and compares the
 * data with the rule's metadata under getMetadataAttributeName.
 */
public interface RulesetCondition {
    /**
     * Returns name of the attribute that can be defined in matching metadata
     * of the rule (e.g. client IP range)
     *
     * @return attribute name
     */
    String getMetadataAttributeName();

    /**
     * For given request context returns information that is used
     * by Rule Engine to match a rule, can be optional
     *
     * @param tenantId Tenant identifier
     * @param rulesetResolveRequest the request being resolved
     * @return an optional with rule condition data or empty optional if information is not extracted
     */
    CompletableFuture<Optional<RulesetConditionData>> resolve(String tenantId,
                                                              RulesetResolveRequest rulesetResolveRequest);


    /**
     * Override this method to handle a missing condition attributes exception; rethrows it by default.
     * @param ex the exception
     */
    default void handleMissingConditionException(MissingConditionAttributesException ex) {
        // Rethrowing lets missing attributes fail the resolution unless an implementation chooses
        // to absorb them.
        throw ex;
    }

    /**
     * Whether the matching rule requires this condition when its data is present.
     * @return false by default
     */
    default boolean isRuleConditionRequiredWhenDataIsPresent() {
        return false;
    }
}
