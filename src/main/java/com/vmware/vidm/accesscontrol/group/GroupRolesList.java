/*
 * A page of GroupRoleDetailsMedia entries whose paging links are built by adding startIndex and
 * pageSize query parameters to a relative path.
 */
package com.vmware.vidm.accesscontrol.group;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

@Schema(description = "The list of roles assigned to groups in a specific tenant.")
public class GroupRolesList extends AbstractPaginatedMedia<GroupRoleDetailsMedia> {
    public static final String MEDIA_TYPE_NAME =
        "application/vnd.vmware.horizon.manager.accesscontrol.group.roles.list+json";

    @Override public URI buildUriWithPaginatedParams(final String relativePath, final Integer pageNumber,
                                                     final Integer pageSize) {
        UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);
        // The page number is sent as startIndex: path "/roles", page 2 and size 20 give
        // "/roles?startIndex=2&pageSize=20"; a null number throws NullPointerException on
        // toString.
        uriBuilder.queryParam("startIndex", pageNumber.toString());
        uriBuilder.queryParam("pageSize", pageSize.toString());
        return uriBuilder.build();
    }
}
