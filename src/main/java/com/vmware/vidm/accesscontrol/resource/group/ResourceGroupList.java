/*
 * A page of ResourceGroupMedia entries whose paging links are built by adding startIndex and
 * pageSize query parameters to a relative path.
 */
package com.vmware.vidm.accesscontrol.resource.group;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

@Schema(description = "The list of resource groups.")
public class ResourceGroupList extends AbstractPaginatedMedia<ResourceGroupMedia> {

    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.horizon.manager.accesscontrol.resource.group.list+json";

    @Override
    public URI buildUriWithPaginatedParams(final String relativePath, final Integer pageNumber,
                                           final Integer pageSize) {
        UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);
        // The page number is sent as startIndex: "/groups", page 3 and size 10 give
        // "/groups?startIndex=3&pageSize=10"; a null argument throws NullPointerException on
        // toString.
        uriBuilder.queryParam("startIndex", pageNumber.toString());
        uriBuilder.queryParam("pageSize", pageSize.toString());
        return uriBuilder.build();
    }
}
