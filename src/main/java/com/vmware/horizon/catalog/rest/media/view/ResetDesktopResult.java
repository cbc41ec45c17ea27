package com.vmware.horizon.catalog.rest.media.view;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * Result of a desktop reset ("application/vnd.vmware.horizon.manager.resetdesktop+json"). Only the links are
 * read here; the other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResetDesktopResult extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.resetdesktop+json";
}
