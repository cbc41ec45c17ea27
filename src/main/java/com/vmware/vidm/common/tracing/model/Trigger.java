/*
 * Jackson fills it from the Trigger object of an alarm notification, binding each field to the
 * capitalized key named in its annotation and skipping keys with no field.
 */
package com.vmware.vidm.common.tracing.model;

import com.amazonaws.services.cloudwatch.model.Dimension;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The condition of a CloudWatch alarm: the metric (namespace, name, dimensions), how it is compared with the
 * threshold, and over how many periods of how many seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trigger {

   @JsonProperty("MetricName")
   private String metricName;

   /**
    * The JSON key is Namespace even though the Java property is spelled nameSpace.
    */
   @JsonProperty("Namespace")
   private String nameSpace;

   /**
    * Primitive, so a missing Period stays 0; absence and zero look the same. EvaluationPeriods and
    * Threshold below behave the same way.
    */
   @JsonProperty("Period")
   private long period;

   @JsonProperty("EvaluationPeriods")
   private long evaluationPeriods;

   @JsonProperty("ComparisonOperator")
   private String comparisonOperator;

   @JsonProperty("Threshold")
   private double threshold;

   /**
    * Starts empty so a missing Dimensions key yields an empty list, but an explicit JSON null or
    * setDimensions(null) leaves it null.
    */
   @JsonProperty("Dimensions")
   private List<Dimension> dimensions = new ArrayList<>();

   public String getMetricName() {
      return metricName;
   }

   public void setMetricName(String metricName) {
      this.metricName = metricName;
   }

   public String getNameSpace() {
      return nameSpace;
   }

   public void setNameSpace(String nameSpace) {
      this.nameSpace = nameSpace;
   }

   public long getPeriod() {
      return period;
   }

   public void setPeriod(long period) {
      this.period = period;
   }

   public long getEvaluationPeriods() {
      return evaluationPeriods;
   }

   public void setEvaluationPeriods(long evaluationPeriods) {
      this.evaluationPeriods = evaluationPeriods;
   }

   public String getComparisonOperator() {
      return comparisonOperator;
   }

   public void setComparisonOperator(String comparisonOperator) {
      this.comparisonOperator = comparisonOperator;
   }

   public double getThreshold() {
      return threshold;
   }

   public void setThreshold(double threshold) {
      this.threshold = threshold;
   }

   public List<Dimension> getDimensions() {
      return dimensions;
   }

   /**
    * Keeps the given list itself, so later changes by the caller show through getDimensions.
    */
   public void setDimensions(List<Dimension> dimensions) {
      this.dimensions = dimensions;
   }
}
