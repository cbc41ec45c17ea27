/*
 * Wraps a list of AuthTypeMedia items as listing media under the auth type list media type,
 * storing the items in the base class through setItems.
 */
package com.vmware.vidm.amms;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "AuthTypeListMedia", description = "Media type of Auth Type list.")
public class AuthTypeListMedia extends AbstractListingMedia<AuthTypeMedia> {

    public static final String MEDIA_TYPE = Constants.AMMS_MEDIA_TYPE_BASE_NAME + ".auth.type.list+json";

    public AuthTypeListMedia() {
    }

    public AuthTypeListMedia(List<AuthTypeMedia> items) {
        setItems(items);
    }

}
