/*
 * Records one user-to-group membership found by a comparison: its DiffType plus the identifying
 * info of both the user and the group, all fixed at construction. Only the downstream attribute
 * map can change afterwards. It starts as an empty HashMap, and withDownstreamAttributes replaces
 * it and returns this for chaining.
 */
package com.vmware.vidm.usergroup.calculator.migration.model.diff;

import com.vmware.vidm.usergroup.model.migration.GroupIdentifyingInfo;

import java.util.HashMap;
import java.util.Map;

public class MembershipDiff
{
    private final DiffType diffType;
    private final UserIdentifyingInfo userIdentifyingInfo;
    private final GroupIdentifyingInfo groupIdentifyingInfo;
    /**
     * The getter returns this same map, so a caller that modifies it changes the diff itself.
     */
    private Map<String, String> downstreamAttributes = new HashMap<>();

    public MembershipDiff(DiffType diffType, UserIdentifyingInfo userIdentifyingInfo, GroupIdentifyingInfo groupIdentifyingInfo)
    {
        this.diffType = diffType;
        this.userIdentifyingInfo = userIdentifyingInfo;
        this.groupIdentifyingInfo = groupIdentifyingInfo;
    }

    public DiffType getDiffType()
    {
        return diffType;
    }

    public UserIdentifyingInfo getUserIdentifyingInfo()
    {
        return userIdentifyingInfo;
    }

    public GroupIdentifyingInfo getGroupIdentifyingInfo()
    {
        return groupIdentifyingInfo;
    }

    public Map<String, String> getDownstreamAttributes()
    {
        return downstreamAttributes;
    }

    public MembershipDiff withDownstreamAttributes(final Map<String, String> downstreamAttributes)
    {
        this.downstreamAttributes = downstreamAttributes;
        return this;
    }
}
