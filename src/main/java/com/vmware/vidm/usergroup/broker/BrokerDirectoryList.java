/*
 * Typed listing response whose items are BrokerDirectoryMedia, with MEDIA_TYPE naming its vendor
 * JSON content type.
 */
package com.vmware.vidm.usergroup.broker;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a list of directories")
public class BrokerDirectoryList extends AbstractListingMedia<BrokerDirectoryMedia> {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.broker.directory.list+json";
}
