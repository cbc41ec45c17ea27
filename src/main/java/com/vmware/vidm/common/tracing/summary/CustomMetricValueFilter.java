/*
 * Holds a comparison operator and metric value that GetTraceSummariesRequestBuilder appends as
 * given, in place of the alarm's own operator and threshold, to the metric clause of its trace
 * filter.
 */
package com.vmware.vidm.common.tracing.summary;

/**
 * Metric value filter expression for tracing AWS service
 */
public class CustomMetricValueFilter {

   private String comparisonOperator;
   private String metricValue;

   public CustomMetricValueFilter(String comparisonOperator, String metricValue) {
      this.comparisonOperator = comparisonOperator;
      this.metricValue = metricValue;
   }

   public String getComparisonOperator() {
      return comparisonOperator;
   }

   public String getMetricValue() {
      return metricValue;
   }
}
