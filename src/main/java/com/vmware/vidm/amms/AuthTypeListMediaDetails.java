/*
 * Wraps a list of AuthTypeDisplayDetailsTO items as listing media, storing them through the base
 * class's setItems; its media type string equals AuthTypeListMedia's.
 */
package com.vmware.vidm.amms;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "AuthTypeListMediaDetails", description = "Media type of Auth Type Details list.")
public class AuthTypeListMediaDetails extends AbstractListingMedia<AuthTypeDisplayDetailsTO> {

    public static final String MEDIA_TYPE = Constants.AMMS_MEDIA_TYPE_BASE_NAME + ".auth.type.list+json";

    public AuthTypeListMediaDetails() {
    }

    public AuthTypeListMediaDetails(List<AuthTypeDisplayDetailsTO> items) {
        setItems(items);
    }

}
