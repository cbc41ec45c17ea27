/*
 * Paged list of user-role entries, with a helper that appends paging query parameters to a path.
 */
package com.vmware.vidm.accesscontrol.user;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

@Schema(description = "The list of roles assigned to users in a specific tenant.")
public class UserRolesList extends AbstractPaginatedMedia<UserRoleDetailsMedia> {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.accesscontrol.user.roles.list+json";

    /**
     * For example, "/users", 2 and 20 give /users?startIndex=2&pageSize=20. A null pageNumber or
     * pageSize throws NullPointerException at toString.
     */
    public URI buildUriWithPaginatedParams(final String relativePath, final Integer pageNumber, final Integer pageSize) {
        UriBuilder uriBuilder = UriBuilder.fromUri(relativePath);
        uriBuilder.queryParam("startIndex", pageNumber.toString());
        uriBuilder.queryParam("pageSize", pageSize.toString());
        return uriBuilder.build();
    }
}
