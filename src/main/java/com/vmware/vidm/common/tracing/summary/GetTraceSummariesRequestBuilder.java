/*
 * Turns a CloudWatch alarm into an X-Ray GetTraceSummaries request with sampling off, covering the
 * alarm's evaluation window up to its state change time. The filter expression is built in one
 * StringBuilder, in a fixed order: the service clause, then an AND clause comparing the metric's
 * value annotation, then one AND equality clause per alarm dimension. Annotation keys are
 * assembled from the TraceQueryConstants pieces plus the alarm namespace, with its dots turned
 * into underscores.
 */
package com.vmware.vidm.common.tracing.summary;

import com.amazonaws.services.cloudwatch.model.ComparisonOperator;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.xray.model.GetTraceSummariesRequest;
import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.common.tracing.model.CloudWatchAlarm;
import com.vmware.vidm.common.tracing.model.Trigger;

import jakarta.annotation.Nonnull;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Build trace relates request from different params and configurations
 */
@ParametersAreNonnullByDefault
public class GetTraceSummariesRequestBuilder {

   private static final String AND = " AND ";
   private static final String SERVICE_FILTER = "service(\"%s\")";
   private static final String ANNOTATION_PREFIX = "annotation.";
   private static final String EQUAL_TO = "=";
   private static final String STR_ESCAPED_QUOTE = "\"";
   /**
    * Only these four operators have an entry, so getOperator returns null for any other comparison
    * operator.
    */
   private static final Map<ComparisonOperator, String> OPERATOR_MAP = ImmutableMap.of(
         ComparisonOperator.GreaterThanOrEqualToThreshold, ">=",
         ComparisonOperator.GreaterThanThreshold, ">",
         ComparisonOperator.LessThanThreshold, "<",
         ComparisonOperator.LessThanOrEqualToThreshold, "<=");

   private static final String NAMESPACE_SEPARATOR = "_";
   private static final String EXISTING_NAMESPACE_SEPARATOR = ".";

   /**
    * The custom filter may be null, in which case the trigger's own operator and threshold are
    * used; the end time is the moment the alarm changed state.
    */
   public GetTraceSummariesRequest buildTraceSummariesRequest(CloudWatchAlarm alarm,
         String serviceName,
         CustomMetricValueFilter customMetricValueFilter) {
      return new GetTraceSummariesRequest().withSampling(false)
            .withStartTime(getStartTime(alarm))
            .withEndTime(alarm.getStateChangeTime())
            .withFilterExpression(getFilterExpression(alarm, customMetricValueFilter, serviceName));
   }

   private Date getStartTime(CloudWatchAlarm alarm) {
      // The window spans period seconds times evaluation periods; for example, a 60-second period
      // with 5 evaluation periods gives 300000 ms, so the start is five minutes before the state
      // change.
      return new Date(alarm.getStateChangeTime().getTime() - alarm.getTrigger().getPeriod() * TimeUnit.SECONDS.toMillis(1) * alarm.getTrigger().getEvaluationPeriods());
   }

   private String getFilterExpression(CloudWatchAlarm alarm, CustomMetricValueFilter customMetricValueFilter, String serviceName) {
      // The service clause comes first, so every clause appended later can begin with " AND ".
      StringBuilder filterExpressionBuilder = new StringBuilder(String.format(SERVICE_FILTER, serviceName));
      appendMetricValueFilter(filterExpressionBuilder, alarm.getTrigger(), customMetricValueFilter);
      appendMetricDimensionsFilter(filterExpressionBuilder, alarm.getTrigger());
      return filterExpressionBuilder.toString();
   }

   private void appendMetricValueFilter(StringBuilder filterExpressionBuilder, Trigger trigger,
         CustomMetricValueFilter customMetricValueFilter) {
      filterExpressionBuilder.append(AND)
            .append(getFullMetricName(trigger));
      // A custom filter's operator is appended without mapping, so it must already be a filter
      // symbol such as ">="; the default path maps the trigger's operator name to its symbol.
      if (customMetricValueFilter != null) {
         filterExpressionBuilder.append(customMetricValueFilter.getComparisonOperator())
               .append(customMetricValueFilter.getMetricValue());
      } else {
         filterExpressionBuilder.append(getOperator(trigger.getComparisonOperator()))
               .append(trigger.getThreshold());
      }
   }

   /**
    * For namespace "a.b" and metric "Latency", this yields "annotation.Metric_a_b_Latency_Value",
    * giving a clause such as ` AND annotation.Metric_a_b_Latency_Value>=500`.
    */
   private String getFullMetricName(Trigger trigger) {
      return new StringBuilder(ANNOTATION_PREFIX)
            .append(getMetricName(trigger))
            .append(TraceQueryConstants.VALUE_SUFFIX)
            .toString();
   }

   /**
    * Builds the metric part of the annotation key: the metric prefix, the namespace with every "."
    * replaced by "_", then "_" and the metric name.
    */
   private String getMetricName(Trigger trigger) {
      return new StringBuilder(TraceQueryConstants.METRIC_PREFIX)
            .append(trigger.getNameSpace().replace(EXISTING_NAMESPACE_SEPARATOR, NAMESPACE_SEPARATOR))
            .append(NAMESPACE_SEPARATOR)
            .append(trigger.getMetricName())
            .toString();
   }

   /**
    * Dimension values are wrapped in double quotes, unlike the numeric threshold, which is
    * appended bare.
    */
   private void appendValueWithQuotes(StringBuilder filterExpressionBuilder, String value) {
      filterExpressionBuilder.append(STR_ESCAPED_QUOTE).append(value).append(STR_ESCAPED_QUOTE);
   }

   /**
    * Append metric dimensions filter for service name filter. If metric has more than one dimension
    * we add new filter in {@link StringBuilder} for every new dimension
    *
    * @param filterExpressionBuilder the builder the filter is appended to
    * @param trigger the alarm trigger holding the dimensions
    */
   private void appendMetricDimensionsFilter(StringBuilder filterExpressionBuilder, Trigger trigger) {
      // An alarm with no dimensions adds nothing here, leaving only the service and metric
      // clauses.
      trigger.getDimensions().forEach(dimension -> {
         filterExpressionBuilder
               .append(AND)
               .append(getMetricDimensionName(trigger, dimension))
               .append(EQUAL_TO);
         appendValueWithQuotes(filterExpressionBuilder, dimension.getValue());
      });
   }

   /**
    * With the same metric and a dimension named "Host", the key becomes
    * "annotation.Metric_a_b_Latency_Dimension_Host".
    */
   private String getMetricDimensionName(Trigger trigger, Dimension dimension) {
      return new StringBuilder(ANNOTATION_PREFIX)
            .append(getMetricName(trigger))
            .append(TraceQueryConstants.METRIC_DIMENSION)
            .append(dimension.getName())
            .toString();
   }

   /**
    * The argument must be the enum's string form, such as "GreaterThanThreshold", which fromValue
    * converts before the map lookup.
    */
   public static String getOperator(@Nonnull String comparisonOperator) {
      return OPERATOR_MAP.get(ComparisonOperator.fromValue(comparisonOperator));
   }
}
