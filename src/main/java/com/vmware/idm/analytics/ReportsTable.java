package com.vmware.idm.analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * A page of the audit report (audit events by actor, object, action and time) from the analytics service. Only the links are read here; the other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportsTable extends AbstractMediaType {
}
