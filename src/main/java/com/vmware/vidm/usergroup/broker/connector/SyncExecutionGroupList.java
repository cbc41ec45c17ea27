/*
 * A paged listing of sync execution groups, using AbstractListingMedia for its list handling,
 * under the media type declared below.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a list of sync execution groups")
public class SyncExecutionGroupList extends AbstractListingMedia<SyncExecutionGroupMedia> {

	public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapsyncexecutiongroup.list+json";

}
