/*
 * Paginated list of relying party entries; paging and item storage come from
 * AbstractPaginatedMedia, and this class only adds its media type name.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media for Relying party request.")
public class RelyingPartyListMedia extends AbstractPaginatedMedia<RelyingPartyMedia> {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.broker.relying.party.list+json";
}
