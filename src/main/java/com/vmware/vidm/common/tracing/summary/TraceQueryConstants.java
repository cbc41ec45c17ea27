/*
 * Holds the pieces of metric annotation keys; the format templates fill their %s slots with a
 * metric name and, for dimensions, a dimension name, e.g. "Metric_x_Value".
 */
package com.vmware.vidm.common.tracing.summary;

/**
 * Constants use for building trace query
 */
public class TraceQueryConstants {

   public static final String METRIC_PREFIX = "Metric_";
   public static final String METRIC_DIMENSION = "_Dimension_";
   public static final String VALUE_SUFFIX = "_Value";
   public static final String FULL_METRIC_NAME_KEY = METRIC_PREFIX + "%s" + VALUE_SUFFIX;
   public static final String FULL_METRIC_DIMENSION_KEY = METRIC_PREFIX + "%s" + METRIC_DIMENSION + "%s";
   public static final String FULL_QUALIFIED_METRIC_NAME = "VIDM_%s_%s";
}
