/*
 * Paged list of emergency client token summaries whose page links carry start_index and page_size
 * query parameters.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

@Schema(description = "The list of emergency client token summaries.")
public class BrokerEmergencyClientTokenList extends AbstractPaginatedMedia<BrokerEmergencyClientTokenMedia> {
    public static final String BROKER_PAGE_SIZE_PARAM = "page_size";
    public static final String BROKER_START_INDEX_PARAM = "start_index";

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.broker.emergency.client.token.list+json";

    public BrokerEmergencyClientTokenList() {
        super();
    }

    /**
     * Appends start_index with pageNumber and page_size with pageSize. For example, ("/tokens", 2,
     * 20) gives /tokens?start_index=2&page_size=20. A null number or size throws
     * NullPointerException from toString.
     */
    @Override
    public URI buildUriWithPaginatedParams(String relativePath, Integer pageNumber, Integer pageSize) {
        UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);
        uriBuilder.queryParam(BROKER_START_INDEX_PARAM, pageNumber.toString());
        uriBuilder.queryParam(BROKER_PAGE_SIZE_PARAM, pageSize.toString());
        return uriBuilder.build();
    }
}
