package com.vmware.vidm.launcher.integration.horizon;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

/**
 * Whether a tenant's Horizon integration is ready for launches, as the Launcher service reports it
 * ("application/vnd.vmware.horizon.manager.launcher.horizon.integration.readiness+json"). Only the links are
 * read here; the other properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HorizonIntegrationReadinessMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE_NAME =
         "application/vnd.vmware.horizon.manager.launcher.horizon.integration.readiness+json";
}
