/*
 * Non-paginated listing of relying party responses built on AbstractListingMedia; its media type
 * string is identical to the one in RelyingPartyListMedia.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media for Relying party response.")
public class RelyingPartyResponseListMedia extends AbstractListingMedia<RelyingPartyResponseMedia> {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json";
}
