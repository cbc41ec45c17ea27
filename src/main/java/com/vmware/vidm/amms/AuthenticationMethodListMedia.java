/*
 * Wraps a list of AuthenticationMethodMedia items as listing media under the auth method list
 * media type; the only public constructor takes the item list.
 */
package com.vmware.vidm.amms;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Media type of authentication method list.")
public class AuthenticationMethodListMedia extends AbstractListingMedia<AuthenticationMethodMedia> {

    public static final String MEDIA_TYPE = Constants.AMMS_MEDIA_TYPE_BASE_NAME
            + ".auth.method.list+json";

    @SuppressWarnings("unused")
    private AuthenticationMethodListMedia() {
    }

    public AuthenticationMethodListMedia(List<AuthenticationMethodMedia> items) {
        setItems(items);
    }
}
