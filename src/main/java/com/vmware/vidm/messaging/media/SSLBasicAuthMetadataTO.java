package com.vmware.vidm.messaging.media;

import io.swagger.annotations.ApiModel;

/**
 * Basic authentication as {@link BasicAuthMetadataTO}, with the callback reached over SSL only.
 */
@ApiModel(value = "SSLBasicAuthMetadata", description = "Basic authentication over SSL to access the callback.")
public class SSLBasicAuthMetadataTO extends BasicAuthMetadataTO {
}
