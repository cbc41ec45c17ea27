/*
 * Paginated list of OAuth 2.0 client summaries; all paging state and item handling come from
 * AbstractPaginatedMedia, and this class only fixes the element type and names its media type.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "OAuth2ClientSummaryList", description = "The list of OAuth 2.0 client Summaries")
public class OAuth2ClientSummaryListMedia extends AbstractPaginatedMedia<OAuth2ClientSummaryMedia> {
   public static final String MEDIA_TYPE_NAME =
         "application/vnd.vmware.horizon.manager.oauth2clientsummarylist+json";

   public OAuth2ClientSummaryListMedia() { /* do nothing */ }
}
