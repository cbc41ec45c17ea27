package com.vmware.idm.analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * The root resource of the analytics service; its links point to the service's APIs. Only the links are read here; the other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RootMedia extends AbstractMediaType {
}
