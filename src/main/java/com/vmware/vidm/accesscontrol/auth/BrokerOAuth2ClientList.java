/*
 * Paged list of OAuth 2.0 client summaries whose page links carry start_index and page_size query
 * parameters.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

@Schema(description = "The list of OAuth 2.0 client summaries.")
public class BrokerOAuth2ClientList extends AbstractPaginatedMedia<BrokerOAuth2ClientSummaryMedia>
{
   public static final String BROKER_PAGE_SIZE_PARAM = "page_size";
   public static final String BROKER_START_INDEX_PARAM = "start_index";

   public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.list+json";

   public BrokerOAuth2ClientList()
   {
      super();
   }

   /**
    * The pageNumber value is sent unchanged as start_index, so the caller decides whether it is a
    * page or an offset. For example, ("/clients", 0, 50) gives
    * /clients?start_index=0&page_size=50, and null arguments throw NullPointerException.
    */
   @Override
   public URI buildUriWithPaginatedParams(String relativePath, Integer pageNumber, Integer pageSize)
   {
      UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);
      uriBuilder.queryParam(BROKER_START_INDEX_PARAM, pageNumber.toString());
      uriBuilder.queryParam(BROKER_PAGE_SIZE_PARAM, pageSize.toString());
      return uriBuilder.build();
   }
}
