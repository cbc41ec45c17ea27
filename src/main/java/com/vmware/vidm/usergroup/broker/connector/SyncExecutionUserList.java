/*
 * A listing of synced users, serialized under its own media type. All state and behavior come from
 * AbstractListingMedia.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a list of sync execution users")
public class SyncExecutionUserList extends AbstractListingMedia<SyncExecutionUserMedia> {

  public final static String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapsyncexecutionuser.list+json";
}
