package com.vmware.horizon.common.api.components.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * Chart data of a report (counts by date, or maxima) from the analytics service. Only the links are read here;
 * the other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportChart extends AbstractMediaType {
}
