/*
 * Holds one page of client-with-roles entries through AbstractPaginatedMedia and builds page links
 * from a path plus the start_index and page_size query parameters.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

/**
 * Paginated list of OAuth 2.0 clients with their roles.
 */
@Schema(description = "The list of OAuth 2.0 client summaries.")
public class BrokerOAuth2ClientRolesList
        extends AbstractPaginatedMedia<BrokerOAuth2ClientRolesMedia> {
    /**
     * Query parameter names that buildUriWithPaginatedParams writes into each page link.
     */
    public static final String BROKER_PAGE_SIZE_PARAM = "page_size";
    public static final String BROKER_START_INDEX_PARAM = "start_index";

    public static final String MEDIA_TYPE_NAME
        = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.list+json";

    /**
     * Appends pageNumber as start_index and pageSize as page_size, so "/clients" with 2 and 20
     * yields "/clients?start_index=2&page_size=20". A null pageNumber or pageSize throws when
     * toString is called.
     */
    public URI buildUriWithPaginatedParams(String relativePath, Integer pageNumber, Integer pageSize) {
        final UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);
        uriBuilder.queryParam(BROKER_START_INDEX_PARAM, pageNumber.toString());
        uriBuilder.queryParam(BROKER_PAGE_SIZE_PARAM, pageSize.toString());
        return uriBuilder.build();
    }
}
