/*
 * Wraps a list of AuthenticationMethodsSummaryTO entries as listing media under the summary list
 * media type. The only public constructor takes the item list and hands it to the base class's
 * setItems.
 */
package com.vmware.vidm.amms;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Media type of authentication methods summary list.")
public class AuthenticationMethodsSummaryListMedia extends
        AbstractListingMedia<AuthenticationMethodsSummaryTO> {
    public static final String MEDIA_TYPE = Constants.AMMS_MEDIA_TYPE_BASE_NAME
            + ".auth.methods.summary.list+json";

    @SuppressWarnings("unused")
    private AuthenticationMethodsSummaryListMedia() {
    }

    public AuthenticationMethodsSummaryListMedia(List<AuthenticationMethodsSummaryTO> items) {
        setItems(items);
    }
}
