package com.vmware.vidm.launcher.delegate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request body for SAML delegation; answered with a {@link SamlDelegateResponseMedia}.
 */
@Schema(
  name = "SamlDelegateRequestMedia",
  description = "Request media for SAML delegation"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlDelegateRequestMedia extends AbstractMediaType {
  /**
   * Vendor-specific JSON media type string that names this request format.
   */
  public static final String MEDIA_TYPE_NAME =
      "application/vnd.vmware.horizon.manager.launch.delegate.saml.request+json";
}
