/*
 * Specializes ListResponse for SCIM user resources, passing each of its four constructors through
 * unchanged to the superclass, and ignores unknown JSON properties when deserialized.
 */
package com.vmware.vidm.usergroup.scim2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.unboundid.scim2.common.types.UserResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserListResponse extends ListResponse<UserResource> {

    /**
     * Passes a new empty ArrayList, so the no-argument form starts with zero resources.
     */
    public UserListResponse() {
        super(new ArrayList<>());
    }

    public UserListResponse(Map<String, Object> props) {
        super(props);
    }

    public UserListResponse(int totalResults, List<UserResource> resources, Integer startIndex, Integer itemsPerPage) {
        super(totalResults, resources, startIndex, itemsPerPage);
    }

    public UserListResponse(Collection<UserResource> resources) {
        super(resources);
    }
}
