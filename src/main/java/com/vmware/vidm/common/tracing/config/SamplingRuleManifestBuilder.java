package com.vmware.vidm.common.tracing.config;

import com.amazonaws.xray.strategy.sampling.manifest.SamplingRuleManifest;
import com.amazonaws.xray.strategy.sampling.rule.SamplingRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an X-Ray sampling manifest. Version starts at 1 and the default rule starts as an empty
 * SamplingRule until one is set.
 */
public class SamplingRuleManifestBuilder {

    private static final Logger log = LoggerFactory.getLogger(SamplingRuleManifestBuilder.class);

    private Map<String, SamplingRule> rules;
    private SamplingRule defaultRule;
    private int version = 1;

    /**
     * Instances come only from aSamplingRuleManifest. Any failure is logged and rethrown
     * unchecked.
     */
    private SamplingRuleManifestBuilder() {
        try {
            log.debug("Inside SamplingRuleManifestBuilder");
            // Keyed by url path so each path has a single rule. Reverse order puts a deeper or
            // literal path before a wildcard path that also matches it, e.g. /a/*/b before /a/*.
            this.rules = new TreeMap<>(Comparator.reverseOrder());
            log.debug("Rules hashmap created");
            this.defaultRule = new SamplingRule();
            log.debug("SamplingRule and Reservoir objects created");
        } catch (Exception e) {
            log.error("Unable to create samplingRuleManifestBuilder", e);
            throw new RuntimeException(e);
        }
    }

    public static SamplingRuleManifestBuilder aSamplingRuleManifest() {
        log.debug("Inside aSamplingRuleManifest");
        return new SamplingRuleManifestBuilder();
    }

    /**
     * Not checked for null; the value goes into the manifest as given.
     */
    public SamplingRuleManifestBuilder withDefaultRule(SamplingRule defaultRule) {
        this.defaultRule = defaultRule;
        return this;
    }

    /**
     * A null rule throws NullPointerException when its url path is read.
     */
    public SamplingRuleManifestBuilder withSamplingRule(SamplingRule samplingRule) {
        // A later rule for the same url path replaces the earlier one
        this.rules.put(samplingRule.getUrlPath(), samplingRule);
        return this;
    }

    public SamplingRuleManifestBuilder withVersion(int version) {
        this.version = version;
        return this;
    }

    public SamplingRuleManifest build() {
        SamplingRuleManifest samplingRuleManifest = new SamplingRuleManifest();
        samplingRuleManifest.setDefaultRule(this.defaultRule);
        // Rules are copied into a new list in reverse url path order, so a more specific path is
        // tried before a wildcard path that also matches.
        samplingRuleManifest.setRules(new ArrayList<>(this.rules.values()));
        samplingRuleManifest.setVersion(this.version);
        return samplingRuleManifest;
    }
}
