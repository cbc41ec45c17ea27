/*
 * A paginated list of RoleMedia that can also build a link carrying start_index and page_size
 * query parameters.
 */
package com.vmware.vidm.accesscontrol.role;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

@Schema(description = "The list of custom roles.")
public class RoleMediaList extends AbstractPaginatedMedia<RoleMedia> {
    public static final String BROKER_PAGE_SIZE_PARAM = "page_size";

    public static final String BROKER_START_INDEX_PARAM = "start_index";

    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.accesscontrol.roles.list+json";

    /**
     * The pageNumber value goes into start_index unchanged, so ("/roles", 2, 20) yields
     * /roles?start_index=2&page_size=20. A null number or size throws NullPointerException on
     * toString.
     */
    public URI buildUriWithPaginatedParams(String relativePath, Integer pageNumber, Integer pageSize) {
        final UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);
        uriBuilder.queryParam(BROKER_START_INDEX_PARAM, pageNumber.toString());
        uriBuilder.queryParam(BROKER_PAGE_SIZE_PARAM, pageSize.toString());
        return uriBuilder.build();
    }
}
