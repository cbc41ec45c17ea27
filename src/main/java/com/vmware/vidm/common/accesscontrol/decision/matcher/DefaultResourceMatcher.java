/*
 * Decides whether a resource name matches a resource pattern from a rule, both written as
 * vrn:service:rest. After the null checks and the match-everything *, both names must start with
 * vrn: in any case. The prefix is stripped, each name is split at its first colon, and the service
 * parts must agree ignoring case. The rest is accepted when the rule part is *, compared exactly
 * ignoring case when it has no star, and otherwise handed to patternMatch.
 */
package com.vmware.vidm.common.accesscontrol.decision.matcher;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultResourceMatcher implements ResourceMatcher {

    private static final String VRN = "vrn";
    private static final String COLON = ":";
    private static final String VRN_PREFIX = "vrn:";
    private static final String STAR = "*";

    private static final Logger log = LoggerFactory.getLogger(DefaultResourceMatcher.class);


    // Matches the expected resource with another pattern that can possibly match multiple resources

    @Override
    public boolean matches(String resourceName, String resourceNameFromRule) {

        if (resourceName == null) {
            log.error("Looking for a null resource. ");
            return false;
        }

        if (resourceNameFromRule == null) {
            log.error("Looking for a null actual resource name");
            return false;
        }

        // The bare * is checked before the vrn checks, so it matches even names without the vrn:
        // prefix.
        if (STAR.equals(resourceNameFromRule)) {
            log.debug("Found the resource since it matched the all resources wildcard");
            return true;
        }

        if (!aVrnResource(resourceName)) {
            log.error("{} not VMware resource name.", resourceName);
            return false;
        }

        if (!aVrnResource(resourceNameFromRule)) {
            log.error("{} not VMware resource name.", resourceNameFromRule);
            return false;
        }


        // Strips four characters whatever their case, since the prefix test lower-cases first.
        // "VRN:tenant:users/42" becomes "tenant:users/42".
        resourceName = stripVrnPrefix(resourceName);
        resourceNameFromRule = stripVrnPrefix(resourceNameFromRule);
        Pair<String, String> expectedServiceResourcePair;
        try {
            expectedServiceResourcePair = parseResource(resourceName);
        } catch (IllegalArgumentException e) {
            log.error("invalid resource name", e);
            return false;
        }

        Pair<String, String> actualServiceResourcePair;
        try {
            // The rule name also needs a colon after the prefix. A rule of "vrn:*" strips to "*",
            // has no colon, and gives false rather than matching every service.
            actualServiceResourcePair = parseResource(resourceNameFromRule);
        } catch (IllegalArgumentException e) {
            log.error("invalid resource name", e);
            return false;
        }

        if (!expectedServiceResourcePair.getLeft().equalsIgnoreCase(actualServiceResourcePair.getLeft())) {
            log.debug("The expected and actual resources are from different services");
            return false;
        }


        // A rest part of exactly * admits every resource of the service.
        if (STAR.equals(actualServiceResourcePair.getRight())) {
            log.debug("Found resource that allows all resources for a service");
            return true;
        }

        if (!hasWildcards(actualServiceResourcePair.getRight())) {
            return expectedServiceResourcePair.getRight().equalsIgnoreCase(actualServiceResourcePair.getRight());
        }

        return patternMatch(expectedServiceResourcePair.getRight(), actualServiceResourcePair.getRight());


    }



    protected boolean patternMatch(String lookForString, String targetString) {

        if (targetString.endsWith(STAR)) {
            String prefix = targetString.substring(0, targetString.length() - 1);
            return lookForString.regionMatches(true, 0, prefix, 0, prefix.length());
        }

        log.error("Only support wildcards in resources at the end of the resource name");
        return false;
    }

    private boolean hasWildcards(String resourceName) {
        return resourceName.contains(STAR);
    }

    /**
     * Splits at the first colon, so any later colons stay in the resource part.
     */
    private Pair<String, String> parseResource(String resourceName) {
        int index = resourceName.indexOf(COLON);
        if (index == -1) {
            throw new IllegalArgumentException("Resource name does not contain the service name.");
        }

        return Pair.of(resourceName.substring(0, index), resourceName.substring(index + 1, resourceName.length()));
    }

    private boolean aVrnResource(String resource) {
        return resource.toLowerCase().startsWith(VRN_PREFIX);
    }

    private String stripVrnPrefix(String resource) {
        return resource.substring(VRN_PREFIX.length(), resource.length());
    }
}
