/*
 * Records login and authentication outcomes as metrics in two ways. Exception events and slow
 * responses are built as single data points and sent at once through the direct publisher, each in
 * its own batch labelled "federation". Success, failure and ruleset counts are instead added to
 * meters registered with the scheduled publisher. Three of those meters are registered once in the
 * constructor. Meters keyed by failure reason or auth type are registered on first use and cached
 * in concurrent maps, so each key gets one meter that later calls reuse.
 */
package com.vmware.vidm.federation.utils;

import com.amazonaws.services.cloudwatch.model.StandardUnit;
import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricStatisticsMeter;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.metrics.publisher.ScheduledMetricsPublisher;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetricsPublisherUtil {
    private final static Logger log = LoggerFactory.getLogger(MetricsPublisherUtil.class);

    private static final String DIMENSION_API_USE_CASE = "ApiUseCase";
    // SLOW_RESPONSE_METRIC to track all slow responses across API use cases
    private static final String SLOW_RESPONSE_METRIC = "SlowResponse";

    /**
     * Value sent with every exception data point, so each exception event counts as exactly one
     * occurrence.
     */
    private static final Integer FAILURE_COUNT = 1;

    // specific exception types for qualified processing
    private static final String DIMENSION_EXCEPTION = "ExceptionType";
    private static final String EXCEPTION_METRIC = "Exception";

    private static final String LOGIN_PROCESSING_EXCEPTION = "LoginProcessingException";
    private static final String SAML_PROCESSING_EXCEPTION = "SamlProcessingException";
    private static final String PERSISTENCE_EXCEPTION = "PersistenceException";
    private static final String OIDC_PROCESSING_EXCEPTION = "OidcProcessingException";
    private static final String OIDC_PASSWORD_GRANT_PROCESSING_EXCEPTION = "OidcPasswordGrantProcessingException";
    private static final String AUDIT_GENERATION_EXCEPTION = "AuditGenerationException";
    private static final String INVALID_LOGIN_REQUEST_EXCEPTION = "InvalidLoginRequestException";
    private static final String TOKEN_PUBLISHING_EXCEPTION = "TokenPublishingException";

    // Metrics
    private static final String LOGIN_SUCCESS_METRIC = "LoginSuccess";
    private static final String LOGIN_FAILURE_METRIC = "LoginFailure";
    private static final String APP_RULESET_EVALUATION_METRIC = "AppRulesetEvaluation";
    private static final String AUTHENTICATION_SUCCESS_METRIC = "AuthenticationSuccess";
    private static final String AUTHENTICATION_FAILURE_METRIC = "AuthenticationFailure";
    /**
     * Attribute value carried by the constructor's aggregate login-failure and ruleset meters; it
     * separates the aggregate login-failure meter from the per-reason meters that share the
     * LoginFailure metric name.
     */
    private static final String ALL_DIMENSION = "All";
    private static final String FAILURE_REASON_DIMENSION = "FailureReason";
    private static final String APP_RULESET_DIMENSION = "NumberOfRulesets";
    private static final String AUTH_TYPE_DIMENSION = "AuthType";
    private static final String SAML_AUTH_TYPE_DIMENSION_VALUE = "SAML";
    private static final String OIDC_AUTH_TYPE_DIMENSION_VALUE = "OIDC";
    private static final String EMBEDDED_AUTH_TYPE_DIMENSION_VALUE = "EMBEDDED";

    private static final String APP_CATALOG_INCONSISTENT_RULESET_EXCEPTION = "AppCatalogInconsistentRulesetException";

    private final MetricsPublisher publisher;
    private final ScheduledMetricsPublisher scheduledMetricsPublisher;
    private final MetricStatisticsMeter loginSuccessAllMetricMeter;
    private final MetricStatisticsMeter loginFailureAllMetricMeter;
    private final MetricStatisticsMeter appRulesetsEvaluatedAllMetricMeter;
    /**
     * Per-reason meter cache; computeIfAbsent registers at most one meter per key even when calls
     * race. Keys are the raw reason strings, so different spellings of the same reason create
     * separate meters.
     */
    private final ConcurrentHashMap<String, MetricStatisticsMeter> loginFailureByDenyReasonMetricMeter = new ConcurrentHashMap<>();
    /**
     * Same caching scheme as the failure-reason map, keyed by auth type name for success counts.
     */
    private final ConcurrentHashMap<String, MetricStatisticsMeter> authenticationSuccessByAuthType = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, MetricStatisticsMeter> authenticationFailureByAuthType = new ConcurrentHashMap<>();

    /**
     * Registers the aggregate meters once, at construction. The success meter has no attributes,
     * while the failure and ruleset meters carry an attribute with value "All".
     */
    @Autowired
    public MetricsPublisherUtil(ScheduledMetricsPublisher scheduledMetricsPublisher, MetricsPublisher publisher) {
        this.publisher = publisher;
        this.scheduledMetricsPublisher = scheduledMetricsPublisher;
        this.loginSuccessAllMetricMeter = scheduledMetricsPublisher.registerMetricsMeter(LOGIN_SUCCESS_METRIC, StandardUnit.Count.toString(), Collections.emptyList());
        this.loginFailureAllMetricMeter = scheduledMetricsPublisher.registerMetricsMeter(LOGIN_FAILURE_METRIC, StandardUnit.Count.toString(), Collections.singletonList(new MetricAttribute(FAILURE_REASON_DIMENSION, ALL_DIMENSION)));
        this.appRulesetsEvaluatedAllMetricMeter = scheduledMetricsPublisher.registerMetricsMeter(APP_RULESET_EVALUATION_METRIC, StandardUnit.Count.toString(), Collections.singletonList(new MetricAttribute(APP_RULESET_DIMENSION, ALL_DIMENSION)));
    }

    /**
     * Publishes one SlowResponse data point in milliseconds, tagged with the use case; for example
     * ("token", 1500L) sends 1500 with ApiUseCase=token. The method applies no threshold, so every
     * value passed in is published.
     */
    public void publishResponseTimeMetric(final String apiUseCase, final Long responseTime) {
        final var singleMetricValue = new MetricValue(SLOW_RESPONSE_METRIC, MetricValue.StandardUnit.Milliseconds);
        singleMetricValue.addAttribute(new MetricAttribute(DIMENSION_API_USE_CASE, apiUseCase));
        singleMetricValue.setValue(responseTime);
        // Timestamp is taken when publishing, not when the response time was measured.
        singleMetricValue.withTimestamp(Date.from(Instant.now()));

        // Each call builds a fresh one-value batch, so every event is a separate publish call.
        final var metrics = new Metrics("federation");
        metrics.setMetricValues(Collections.singletonList(singleMetricValue));
        publisher.publish(metrics);
    }

    public void publishLoginProcessingExceptionMetric() {
        log.warn("Failed to process login");
        publishExceptionMetric(LOGIN_PROCESSING_EXCEPTION);
    }

    public void publishAppCatalogInconsistentRuleSetExceptionMetric() {
        log.warn("Failed to evaluate AppCatalog Policies");
        publishExceptionMetric(APP_CATALOG_INCONSISTENT_RULESET_EXCEPTION);
    }

    public void publishSamlAuthenticationProcessingExceptionMetric() {
        log.warn("Failed to process SAML authentication");
        publishExceptionMetric(SAML_PROCESSING_EXCEPTION);
    }

    public void publishOidcResponseProcessingExceptionMetric() {
        log.warn("Failed to process OIDC authentication");
        publishExceptionMetric(OIDC_PROCESSING_EXCEPTION);
    }

    public void publishOidcPasswordGrantProcessingExceptionMetric() {
        log.warn("Failed to process OIDC password grant authentication");
        publishExceptionMetric(OIDC_PASSWORD_GRANT_PROCESSING_EXCEPTION);
    }

    /**
     * Logs at error level, as token publishing does; the other processing failures above log at
     * warn.
     */
    public void publicAuditingExceptionMetric() {
        log.error("Failed to publish login audit event");
        publishExceptionMetric(AUDIT_GENERATION_EXCEPTION);
    }

    /**
     * Publishes without logging, as the persistence variant below does.
     */
    public void publishInvalidRequestExceptionMetric() {
        publishExceptionMetric(INVALID_LOGIN_REQUEST_EXCEPTION);
    }

    public void publishTokenPublishingExceptionMetric() {
        log.error("Failed to publish token to SNS");
        publishExceptionMetric(TOKEN_PUBLISHING_EXCEPTION);
    }

    public void publishPersistenceExceptionMetric() {
        publishExceptionMetric(PERSISTENCE_EXCEPTION);
    }

    /**
     * Adds one per call to the aggregate meter; no per-type breakdown is recorded here.
     */
    public void addSuccessLogin() {
        loginSuccessAllMetricMeter.add(1.0);
    }

    /**
     * Adds the number of rulesets rather than one, so the meter totals rulesets evaluated; for
     * example, calls with 2, 0 and 5 add 7 in all.
     */
    public void addAppRuleSetEvaluated(int numberOfRuleSets) {
        appRulesetsEvaluatedAllMetricMeter.add(numberOfRuleSets);
    }

    /**
     * Feeds only the "All" meter; the overload taking a reason feeds only the per-reason meter, so
     * a caller wanting both counts must call both.
     */
    public void addLoginFailure() {
        loginFailureAllMetricMeter.add(1.0);
    }

    public void addLoginFailure(String failureReason) {
        log.info("Login failed due to reason: {}", failureReason);
        MetricStatisticsMeter meterLoginFailureByReason = getOrCreateMeterLoginFailureByReasonMetric(failureReason);
        meterLoginFailureByReason.add(1.0);
    }

    /**
     * The SAML, OIDC and EMBEDDED helpers pass fixed values; any other string registers a new
     * meter under its own name.
     */
    public void addAuthenticationSuccess(String authTypeName) {
        log.info("{} authentication successful", authTypeName);
        MetricStatisticsMeter meterAuthenticationSuccessByAuthType = getOrCreateMeterAuthenticationSuccessByAuthTypeMetric(authTypeName);
        meterAuthenticationSuccessByAuthType.add(1.0);
    }

    public void addSamlAuthenticationSuccess() {
        addAuthenticationSuccess(SAML_AUTH_TYPE_DIMENSION_VALUE);
    }

    public void addOidcAuthenticationSuccess() {
        addAuthenticationSuccess(OIDC_AUTH_TYPE_DIMENSION_VALUE);
    }

    public void addEmbeddedAuthenticationSuccess() {
        addAuthenticationSuccess(EMBEDDED_AUTH_TYPE_DIMENSION_VALUE);
    }

    public void addAuthenticationFailure(String authTypeName) {
        log.info("{} authentication failed", authTypeName);
        MetricStatisticsMeter meterAuthenticationFailureByAuthType = getOrCreateMeterAuthenticationFailureByAuthTypeMetric(authTypeName);
        meterAuthenticationFailureByAuthType.add(1.0);
    }

    public void addSamlAuthenticationFailure() {
        addAuthenticationFailure(SAML_AUTH_TYPE_DIMENSION_VALUE);
    }

    public void addOidcAuthenticationFailure() {
        addAuthenticationFailure(OIDC_AUTH_TYPE_DIMENSION_VALUE);
    }

    public void addEmbeddedAuthenticationFailure() {
        addAuthenticationFailure(EMBEDDED_AUTH_TYPE_DIMENSION_VALUE);
    }

    /**
     * The first call for a reason registers a LoginFailure meter with FailureReason set to that
     * reason; later calls return the cached meter. A null reason makes ConcurrentHashMap throw
     * NullPointerException.
     */
    private MetricStatisticsMeter getOrCreateMeterLoginFailureByReasonMetric(String failureReason) {
        return loginFailureByDenyReasonMetricMeter.computeIfAbsent(failureReason, failReason ->
                scheduledMetricsPublisher.registerMetricsMeter(LOGIN_FAILURE_METRIC, StandardUnit.Count.toString(),
                        Collections.singletonList(new MetricAttribute(FAILURE_REASON_DIMENSION, failureReason))));
    }

    /**
     * Registers an AuthenticationSuccess meter tagged AuthType=<name> the first time a name is
     * seen, then reuses it.
     */
    private MetricStatisticsMeter getOrCreateMeterAuthenticationSuccessByAuthTypeMetric(String authTypeName) {
        return authenticationSuccessByAuthType.computeIfAbsent(authTypeName, authType ->
                scheduledMetricsPublisher.registerMetricsMeter(AUTHENTICATION_SUCCESS_METRIC, StandardUnit.Count.toString(),
                        Collections.singletonList(new MetricAttribute(AUTH_TYPE_DIMENSION, authType))));
    }

    /**
     * Same pattern for failures, tagged AuthType=<name> under the AuthenticationFailure metric.
     */
    private MetricStatisticsMeter getOrCreateMeterAuthenticationFailureByAuthTypeMetric(String authenticationType) {
        return authenticationFailureByAuthType.computeIfAbsent(authenticationType, authType ->
                scheduledMetricsPublisher.registerMetricsMeter(AUTHENTICATION_FAILURE_METRIC, StandardUnit.Count.toString(),
                        Collections.singletonList(new MetricAttribute(AUTH_TYPE_DIMENSION, authType))));
    }

    /**
     * Builds one Exception data point with value 1 and ExceptionType set to the given name, and
     * publishes it immediately; for example, publishPersistenceExceptionMetric sends 1 with
     * ExceptionType=PersistenceException.
     */
    private void publishExceptionMetric(final String dimensionName) {
        final var singleMetricValue = new MetricValue(EXCEPTION_METRIC, MetricValue.StandardUnit.Count);
        singleMetricValue.addAttribute(new MetricAttribute(DIMENSION_EXCEPTION, dimensionName));
        singleMetricValue.setValue(FAILURE_COUNT);
        singleMetricValue.withTimestamp(Date.from(Instant.now()));

        final var metrics = new Metrics("federation");
        metrics.setMetricValues(Collections.singletonList(singleMetricValue));
        publisher.publish(metrics);
    }
}
