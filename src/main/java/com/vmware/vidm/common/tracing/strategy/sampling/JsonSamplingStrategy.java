package com.vmware.vidm.common.tracing.strategy.sampling;

import com.amazonaws.xray.strategy.sampling.SamplingRequest;
import com.amazonaws.xray.strategy.sampling.SamplingResponse;
import com.amazonaws.xray.strategy.sampling.SamplingStrategy;
import com.amazonaws.xray.strategy.sampling.manifest.SamplingRuleManifest;
import com.amazonaws.xray.strategy.sampling.rule.SamplingRule;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class is a customized sampling strategy that uses the rules from a local json string.
 * In the event that string is invalid or not found, it will load the default rules from DefaultSamplingRules.json.
 */
public class JsonSamplingStrategy implements SamplingStrategy {

  private static final Log logger = LogFactory.getLog(JsonSamplingStrategy.class);
  /**
   * This is read from the classpath root and used as the fallback for every rejected rules string.
   */
  private static final URL DEFAULT_RULES_PATH = JsonSamplingStrategy.class.getResource("/DefaultSamplingRules.json");
  private List<SamplingRule> rules;
  private SamplingRule defaultRule;
  /**
   * SNAKE_CASE maps JSON keys such as fixed_target onto fixedTarget. Unknown keys are ignored and
   * comments are allowed in the JSON.
   */
  private ObjectMapper mapper = new ObjectMapper()
          .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
          .configure(JsonParser.Feature.ALLOW_COMMENTS, true);

  /**
   * Decide the rules to be used using the samplingRules provided. If there is a problem with the sampling rules,
   * which would cause parsing errors, resolve to using the defaults.
   *
   * @param samplingRules The JSON document containing the sampling rules.
   */
  public JsonSamplingStrategy(String samplingRules) {
    // Any failure in parsing or validation falls back to the bundled defaults. If the defaults
    // also fail, the RuntimeException leaves the constructor.
    try {
      processRuleManifest(getRuleManifest(samplingRules));
    } catch (Exception e) {
      logger.info("XRay sampling rules string cannot be processed: " + samplingRules, e);
      processRuleManifest(getDefaultRuleManifest());
      logger.info("Fall back to default sampling rules json from jar");
    }
  }

  /**
   * Check to see if a trace should be sampled or not.
   *
   * @param samplingRequest The request to create a sample for.
   * @return The response containing the sampling decision.
   */
  @NonNull
  @Initialized
  @Override
  public SamplingResponse shouldTrace(@NonNull @Initialized SamplingRequest samplingRequest) {
    String serviceName = samplingRequest.getService().orElse(null);
    String path = samplingRequest.getUrl().orElse(null);
    String method = samplingRequest.getMethod().orElse(null);

    if (logger.isDebugEnabled()) {
      logger.debug("Determining shouldTrace decision for:\n\tserviceName: "
        + serviceName + "\n\tpath: " + path + "\n\tmethod: " + method);
    }

    SamplingResponse sampleResponse = new SamplingResponse();
    SamplingRule firstApplicableRule = null;
    if (null != rules) {
      firstApplicableRule = rules
        .stream()
        .filter(rule -> rule.appliesTo(serviceName, path, method))
        .findFirst()
        .orElse(null);
    }
    // Rules are tried in manifest order and the first match wins. The default rule is used only
    // when no rule matches.
    boolean shouldTrace = (null == firstApplicableRule) ? shouldTrace(defaultRule) : shouldTrace(firstApplicableRule);
    // Indicate that the sampled value should be used.
    sampleResponse.setSampled(shouldTrace);
    return sampleResponse;
  }

  /**
   * Indicates whether {@link #shouldTrace(SamplingRequest)} supports making
   * decisions for requests that have the "sampled" parameter set to "1".
   *
   * @return true if "sampled" is supported, false otherwise.
   */
  @Override
  public boolean isForcedSamplingSupported() {
    // Requests already marked sampled=1 may still be passed to shouldTrace.
    return true;
  }

  @VisibleForTesting
  public List<SamplingRule> getRules() {
    return rules;
  }

  @VisibleForTesting
  public SamplingRule getDefaultRule() {
    return defaultRule;
  }

  /**
   * Parse the sampling rules from the string passed in. A failure will cause the parse to fall back to the default
   * sampling rule manifest.
   *
   * @param samplingRules the JSON document containing the sampling rules.
   * @return the {@link SamplingRuleManifest} containing the sampling rules.
   */
  private SamplingRuleManifest getRuleManifest(@Nonnull String samplingRules) {
    // Null input goes to the defaults with an error log rather than an exception.
    if (null == samplingRules) {
      logger.error("Unable to parse null URL. Falling back to default rule set: " + DEFAULT_RULES_PATH.getPath());
      return getDefaultRuleManifest();
    }

    SamplingRuleManifest ruleManifest;
    try {
      ruleManifest = mapper.readValue(samplingRules, SamplingRuleManifest.class);
    } catch (IOException ioException) {
      // The whole unparsable input is logged before the fallback.
      logger.error("Unable to parse \n" + samplingRules +
        "\n Falling back to default rule set: " + DEFAULT_RULES_PATH.getPath(), ioException);
      ruleManifest = getDefaultRuleManifest();
    }
    return ruleManifest;
  }

  /**
   * Get the default sampling rule set.
   *
   * @return The {@link SamplingRuleManifest} contained in DEFAULT_RULES_PATH.
   */
  private SamplingRuleManifest getDefaultRuleManifest() {
    SamplingRuleManifest ruleManifestDefault;
    try {
      ruleManifestDefault =
        mapper.readValue(DEFAULT_RULES_PATH, SamplingRuleManifest.class);
    } catch (IOException ioException) {
      // Nothing is left to fall back to, so this failure is unchecked and fatal to construction.
      throw new RuntimeException("Unable to parse rules in file " + DEFAULT_RULES_PATH + ".", ioException);
    }
    return ruleManifestDefault;
  }

  /**
   * Validates and processes the rules provided in the {@link SamplingRuleManifest}.
   *
   * @param ruleManifest The {@link SamplingRuleManifest} containing the sampling rules.
   */
  private void processRuleManifest(SamplingRuleManifest ruleManifest) {
    if (null != ruleManifest) {
      // The default rule is assigned before it is validated. After a failure, the fallback
      // manifest overwrites it.
      this.defaultRule = ruleManifest.getDefaultRule();
      if (null != this.defaultRule) {
        // The default rule must not set url_path, service_name or http_method, and must have
        // non-negative fixed_target and rate.
        if (null == this.defaultRule.getUrlPath() && null == this.defaultRule.getServiceName()
           && null == this.defaultRule.getHttpMethod()) {
          // Through the else-if, the version is checked only when the targets are non-negative.
          // Either failure throws, and the constructor then falls back to the defaults.
          if (this.defaultRule.getFixedTarget() < 0 || this.defaultRule.getRate() < 0) {
            throwInvalidSamplingRuleManifestException(
               "The default rule must specify non-negative values for fixed_target and rate.");
          } else if (ruleManifest.getVersion() != 1) {
            throwInvalidSamplingRuleManifestException(
               "Manifest version: " + ruleManifest.getVersion() + " is not supported.");
          }
        } else {
          throwInvalidSamplingRuleManifestException("The default rule must not specify values for url_path," +
            " service_name, or http_method.");
        }

        // Validate all non-default rules to ensure url_path, service_name and http_method are present
        // and fixed_target and rate are non-negative.
        if (null != ruleManifest.getRules()) {
          ruleManifest.getRules().forEach(rule -> {
            if (ruleManifest.getVersion() == 1) {
              // The version is always 1 here, since the default-rule check throws otherwise. Each
              // rule's host is taken from its service_name.
              rule.setHost(rule.getServiceName());
            }
            if (null != rule.getUrlPath() && null != rule.getServiceName() && null != rule.getHttpMethod()) {
              if (rule.getFixedTarget() < 0 || rule.getRate() < 0) {
                throwInvalidSamplingRuleManifestException(
                   "All rules must have non-negative values for fixed_target and rate.");
              }
            } else {
              throwInvalidSamplingRuleManifestException("All rules must have values for url_path, service_name, " +
                "and http_method.");
            }
          });
          // The rules list is set only after every rule has passed, in manifest order.
          this.rules = ruleManifest.getRules();
        } else {
          // Without rules, every request is decided by the default rule.
          this.rules = new ArrayList<>();
        }
      } else {
        throwInvalidSamplingRuleManifestException("A default rule must be provided.");
      }
    }
  }

  /**
   * Throws a standardized exception due to invalid {@link SamplingRuleManifest}.
   *
   * @param detail The additional detail to provide in the exception.
   */
  private void throwInvalidSamplingRuleManifestException(String detail) {
    // This is unchecked so that the constructor's catch turns it into a fallback to the defaults.
    throw new RuntimeException("Invalid sampling rule manifest provided. " + detail);
  }

  /**
   * Helper method to determine if a trace should be sampled.
   *
   * @param samplingRule The sampling rule that applies.
   * @return true if the trace should be sampled, false otherwise.
   */
  private boolean shouldTrace(SamplingRule samplingRule) {
    if (logger.isDebugEnabled()) {
      logger.debug("Applicable sampling rule: " + samplingRule);
    }
    // A reservoir grant samples the request whatever the rate. Otherwise nextFloat() in [0, 1) is
    // compared with the rate, so rate 0 never samples, rate 1 always does, and rate 0.05 samples
    // about 5 in 100.
    return (samplingRule.getReservoir().take()) ? true :
      (ThreadLocalRandom.current().nextFloat() < samplingRule.getRate());
  }

}
