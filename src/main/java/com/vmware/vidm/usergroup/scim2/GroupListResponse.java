/*
 * Specializes ListResponse for SCIM group resources, passing each of its four constructors through
 * unchanged to the superclass, and ignores unknown JSON properties when deserialized.
 */
package com.vmware.vidm.usergroup.scim2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.unboundid.scim2.common.types.GroupResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupListResponse extends ListResponse<GroupResource> {

    /**
     * Passes a new empty ArrayList, so reflective callers such as Jackson get a no-argument form
     * that starts with zero resources.
     */
    public GroupListResponse() {
        super(new ArrayList<>());
    }

    public GroupListResponse(Map<String, Object> props) {
        super(props);
    }

    public GroupListResponse(int totalResults, List<GroupResource> resources,
                             Integer startIndex, Integer itemsPerPage) {
        super(totalResults, resources, startIndex, itemsPerPage);
    }

    public GroupListResponse(Collection<GroupResource> resources) {
        super(resources);
    }
}
