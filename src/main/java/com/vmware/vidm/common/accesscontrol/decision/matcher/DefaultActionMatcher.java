/*
 * Decides whether an action named on a resource falls under an action pattern from a rule, both
 * written as service:action and split at the first colon. A bare * in the rule matches anything,
 * and service:* matches every action of that service. Otherwise the service parts must agree
 * ignoring case, and then the action parts are compared exactly or by wildcard through
 * MatchingUtils. Malformed names without a colon produce false, not an exception.
 */
package com.vmware.vidm.common.accesscontrol.decision.matcher;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultActionMatcher implements ActionMatcher {

    private static final String COLON = ":";
    private static final String STAR = "*";

    private static final Logger log = LoggerFactory.getLogger(DefaultActionMatcher.class);

    @Override
    public boolean matches(String actionNameOnResource, String actionNameFromRule) {

        Pair<String, String> serviceActionNamePair = null;

        try {

            // Checked before parsing, so * matches even a resource action that has no colon.
            if (STAR.equals(actionNameFromRule)) {
                log.debug("Found an action that matches all the actions from all the services (namely *).");
                return true;
            }

            // Splits at the first colon, so "iam:user:read" gives service iam and action
            // user:read. A missing colon throws, and the catch below turns that into false.
            serviceActionNamePair = parseAction(actionNameOnResource);

        } catch (IllegalArgumentException e) {
            log.error("Action on resource {} not well formed.", actionNameOnResource, e);
            return false;
        }

        return matchSingleAction(serviceActionNamePair, actionNameFromRule);

    }

    private boolean matchSingleAction(Pair<String, String> serviceActionPair,
                                      String actionFromRule) {

        // Service-wide grant, tested on the raw rule text ignoring case. Resource "Iam:ReadUser"
        // with rule "IAM:*" matches here without the rule being parsed.
        if (actionFromRule.equalsIgnoreCase(serviceActionPair.getLeft() + COLON +  STAR)) {
            log.debug("Found an action that matches all the actions for the service {}.", serviceActionPair.getLeft());
            return true;
        }


        Pair<String, String> serviceActionPairFromRule = null;

        try {
            serviceActionPairFromRule = parseAction(actionFromRule);
        } catch (IllegalArgumentException e) {
            log.error("Action {} not well formed.", actionFromRule, e);
            return false;
        }

        // Services must agree ignoring case before actions are compared. A rule such as "other:*"
        // fails here for any action of the iam service.
        if (!serviceActionPair.getLeft().equalsIgnoreCase(serviceActionPairFromRule.getLeft())) {
            log.debug("The action does not belong to the same service. Action is {}. Service should belong to is {}.",
                    actionFromRule, serviceActionPair.getLeft());
            return false;
        }

        // Without a star, the action parts must be equal ignoring case. With a star, such as rule
        // action read* against ReadUser, the star may appear anywhere and stands for any run of
        // characters.
        if (!hasWildcards(serviceActionPairFromRule.getRight())) {
            return serviceActionPair.getRight().equalsIgnoreCase(serviceActionPairFromRule.getRight());
        }

        return MatchingUtils.matchWildcard(serviceActionPair.getRight(), serviceActionPairFromRule.getRight());
    }



    private boolean hasWildcards(String actionName) {
        return actionName.contains(STAR);
    }

    /**
     * Throws IllegalArgumentException when the name has no colon; both callers turn that into
     * false.
     */
    private Pair<String, String> parseAction(String actionName) {
        int index = actionName.indexOf(COLON);
        if (index == -1) {
            throw new IllegalArgumentException("Action name does not contain the service name.");
        }
        return Pair.of(actionName.substring(0, index), actionName.substring(index + 1, actionName.length()));
    }
}
