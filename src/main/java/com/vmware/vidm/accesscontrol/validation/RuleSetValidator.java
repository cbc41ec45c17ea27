/*
 * Validates a rule set asynchronously on the supplied executor as a chain of stages. First,
 * service prefixes in resources, actions and condition keys are checked against registered service
 * metadata. Next, rules carrying restricted ctg actions are flagged, and rule sets that are not
 * built in then pass through validateByServiceValidationURL. Problems are recorded on the
 * RuleSetInvalidException held by the base class rather than thrown here, and the future completes
 * with the rule set. Prefix checks are skipped when the optional metadata names the 'acs' service.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleAttributeType;
import com.vmware.vidm.accesscontrol.model.RuleCondition;
import com.vmware.vidm.accesscontrol.model.RuleConditionElement;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;
import com.vmware.vidm.accesscontrol.utils.ServicePrefixExtractor;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.validation.AbstractValidator;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Nonnull
public class RuleSetValidator extends AbstractValidator<RuleSet, RuleSetInvalidException> {

    private static final Logger log = LoggerFactory.getLogger(RuleSetValidator.class);

    public static final String ALL_WILDCARD = "*";
    public static final String ACTIONS_CTG_MANAGE_WEB_APP = "ctg:manageWebApp";
    public static final String RESOURCES_VRN_CTG_WEB_APP = "vrn:ctg:web/app/*";
    public static final String RESOURCES_VRN_CTG_APP_SOURCES = "vrn:ctg:appSources/*";
    public static final String ACTIONS_CTG_MANAGE_APP_SOURCES = "ctg:manageAppSources";

    /**
     * Registered services whose prefixes form the allowed set.
     */
    private final List<ServiceMetadata> metadataList;
    /**
     * When present with prefix 'acs', prefix validation is skipped; the three-argument constructor
     * leaves it empty, so that skip never applies there.
     */
    private final Optional<ServiceMetadata> serviceMetadataOptional;

    public RuleSetValidator(ContextPassingExecutor executor, List<ServiceMetadata> metadataList, RuleSet ruleSet) {
        super(executor, new RuleSetInvalidException(), ruleSet);
        this.metadataList = metadataList;
        this.serviceMetadataOptional = Optional.empty();
    }

    public RuleSetValidator(ContextPassingExecutor executor, List<ServiceMetadata> metadataList, RuleSet ruleSet,
                            Optional<ServiceMetadata> serviceMetadataOptional) {
        super(executor, new RuleSetInvalidException(), ruleSet);
        this.metadataList = metadataList;
        this.serviceMetadataOptional = serviceMetadataOptional;
    }

    public CompletableFuture<RuleSet> validate() {
        // Each stage runs on the executor; the first two stages pass the same rule set along, and
        // the last yields the entity for sets that are not built in, or the received set
        // otherwise.
        return CompletableFuture
                .supplyAsync(this::validateRuleSetBySyntax, executor)
                .thenComposeAsync(ruleSet -> {
                    // Verify if rule set contains any rules with restricted action like ctg:manageAppSources
                    restrictCtgRules(ruleSet);
                    return CompletableFuture.completedFuture(ruleSet);
                }, executor)
                .thenComposeAsync(ruleSetToValidate -> {
                    if (!ruleSetToValidate.isBuiltIn()) {
                        return validateByServiceValidationURL();
                    }
                    return CompletableFuture.completedFuture(ruleSetToValidate);
                }, executor);
    }

    /**
     * Validates Rule Set by syntax.
     *
     * @return the validated rule set
     */
    @VisibleForTesting
    RuleSet validateRuleSetBySyntax() {
        // entity is the rule set given to the constructor.
        RuleSet ruleSet = entity;
        if (skipServicePrefixValidationForACSMetadata()) { // will skip service prefix validations for ACS policy
            return ruleSet;
        }
        // Collected into a set for hash lookups; duplicate prefixes across metadata entries
        // collapse.
        Set<String> registeredServicePrefixes = metadataList.stream()
                .map(ServiceMetadata::getServicePrefix)
                .collect(Collectors.toSet());

        ruleSet.getRules()
                .forEach(rule -> {
                    validateServicePrefix(rule.getResources(),
                            registeredServicePrefixes,
                            RuleAttributeType.RULE_ATTRIBUTE_RESOURCE);

                    validateServicePrefix(rule.getActions(),
                            registeredServicePrefixes,
                            RuleAttributeType.RULE_ATTRIBUTE_ACTION);

                    List<RuleCondition> conditions = rule.getConditions();

                    // Rules without conditions skip the condition-key check; the elements of all
                    // conditions are flattened into one key list.
                    if (conditions != null && !conditions.isEmpty()) {
                        List<String> conditionKeys = conditions.stream()
                                .flatMap(condition -> condition.getConditionElements().stream())
                                .map(RuleConditionElement::getConditionKey)
                                .collect(Collectors.toList());

                        validateServicePrefix(conditionKeys, registeredServicePrefixes,
                                RuleAttributeType.RULE_ATTRIBUTE_CONDITION_KEY);
                    }
                });

        // Reports every error accumulated so far on the shared exception, including those from
        // earlier rules.
        if (log.isDebugEnabled()) {
            log.debug("RuleSet validations completed for ruleSet: {} with errors: {}", ruleSet.getName(),
                    exception.getFormattables());
        }

        return ruleSet;
    }

    private boolean skipServicePrefixValidationForACSMetadata() {
        // Exact, case-sensitive comparison; the metadata's prefix must be non-null when it is
        // present.
        return serviceMetadataOptional.isPresent() && serviceMetadataOptional.get().getServicePrefix().equals("acs");
    }

    private void validateServicePrefix(final List<String> valueList, final Set<String> serviceNamesInMetaData,
                                       RuleAttributeType type) {
        Stream<String> s = valueList.stream();
        // A bare '*' in resources or actions carries no prefix and is exempt; condition keys are
        // not filtered.
        if (type == RuleAttributeType.RULE_ATTRIBUTE_RESOURCE || type == RuleAttributeType.RULE_ATTRIBUTE_ACTION) {
            s = s.filter(resource -> !resource.equals(ALL_WILDCARD));
        }

        s.forEach(value -> {
            String servicePrefix = "";
            // Each attribute kind has its own extraction rule in ServicePrefixExtractor; any other
            // type throws IllegalStateException.
            switch (type) {
                case RULE_ATTRIBUTE_RESOURCE:
                    servicePrefix = ServicePrefixExtractor.fromResource(value);
                    break;

                case RULE_ATTRIBUTE_ACTION:
                    servicePrefix = ServicePrefixExtractor.fromAction(value);
                    break;

                case RULE_ATTRIBUTE_CONDITION_KEY:
                    servicePrefix = ServicePrefixExtractor.fromConditionKey(value);
                    break;
                default:
                    throw new IllegalStateException("Unmapped type : " + type);
            }

            // Unknown prefixes are recorded rather than thrown, so bad values across all rules are
            // collected, and withInvalidServicePrefix is called once per occurrence.
            if (!serviceNamesInMetaData.contains(servicePrefix)) {
                exception.withInvalidServicePrefix(servicePrefix, type);
                log.debug("Rule contains invalid service prefix '{}' in attribute: {}", servicePrefix, type);
            }
        });
    }

    /**
     * Restrict Rule Set action with ctg:manageAppSources and ctg:manageWebApp scope.
     * A rule with action ctg:manageAppSources that lacks the resource vrn:ctg:appSources/*, or with action
     * ctg:manageWebApp that lacks the resource vrn:ctg:web/app/*, is recorded as a restricted rule error.
     *
     * @param ruleSet rule set whose rules are checked
     */
    private void restrictCtgRules(RuleSet ruleSet) {
        ruleSet.getRules().forEach(rule -> {
            // Either restricted action without its matching wildcard resource flags the rule.
            if (isCtgActionWithConditionalResourcePresent(rule, ACTIONS_CTG_MANAGE_APP_SOURCES, RESOURCES_VRN_CTG_APP_SOURCES)
                    || isCtgActionWithConditionalResourcePresent(rule, ACTIONS_CTG_MANAGE_WEB_APP, RESOURCES_VRN_CTG_WEB_APP)) {
                log.warn("Restricting ruleset action : {}, resource : {}, condition : {}", rule.getActions(), rule.getResources(), rule.getConditions());
                // The same message key is recorded once per offending rule.
                exception.withRestrictedRule("ruleset.restricted.rule");
            }
        });
    }


    /**
     * Checks whether the rule has the given ctg action and does not list the given wildcard resource.
     */
    private boolean isCtgActionWithConditionalResourcePresent(Rule rule, String actionName, String resourceName) {
        boolean isCtgActionPresent = rule.getActions().stream().anyMatch(action -> action.equalsIgnoreCase(actionName));
        // True when no resource equals the given one, ignoring case.
        boolean isCtgConditionalResourcePresent = rule.getResources().stream().filter(resource -> resource.equalsIgnoreCase(resourceName)).findFirst().isEmpty();
        return isCtgActionPresent && isCtgConditionalResourcePresent;
    }

    /**
     * Completes immediately with the rule set being validated.
     *
     * @return future holding the rule set
     */
    @VisibleForTesting
    CompletableFuture<RuleSet> validateByServiceValidationURL() {
        // Performs no check and returns the constructor's rule set, which validate uses as its
        // result for sets that are not built in.
        return CompletableFuture.completedFuture(entity);
    }
}
