/*
 * Authentication subtype with no fields, chosen when authType is "service". Its only information
 * is the type itself.
 */
package com.vmware.vidm.messaging.media;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "ServiceAuthMetadata", description = "Can use suite token of Messaging Service to authenticate and access the callback .")
public class ServiceAuthMetadataTO extends AuthMetadataTO {
}
