package com.vmware.idm.analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * A page of audit documents from the analytics service, read by scrolling through the search results. Only the links are read here; the other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScrollResultsMedia extends AbstractMediaType {
}
