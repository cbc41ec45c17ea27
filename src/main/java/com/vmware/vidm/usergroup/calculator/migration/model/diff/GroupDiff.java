/*
 * Records one group compared between the downstream system and the stored SCIM side: its DiffType,
 * the identifying info from each side and the attribute map from each side. Each with-method
 * overwrites one field and returns the same object. A null argument is stored as an empty
 * Optional, so the Optional getters never return null. diffType has no default and reads null
 * until withDiffType is called.
 */
package com.vmware.vidm.usergroup.calculator.migration.model.diff;

import com.vmware.vidm.usergroup.model.migration.GroupIdentifyingInfo;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Model which cannot be insured to be immutable, so methods operate on the object, and return object for chaining like builder patter requires
 */
@ParametersAreNonnullByDefault
public class GroupDiff
{
    private DiffType diffType;
    /**
     * Starts empty so that a side which is never set reads as absent rather than null.
     */
    private Optional<GroupIdentifyingInfo> downstreamGroupIdentifyingInfo = Optional.empty();
    private Optional<GroupIdentifyingInfo> scimGroupIdentifyingInfo = Optional.empty();
    private Optional<Map<String, String>> scimAttributes = Optional.empty();
    private Optional<Map<String, String>> downstreamAttributes = Optional.empty();

    public GroupDiff withDiffType(DiffType diffType)
    {
        this.diffType = diffType;
        return this;
    }

    /**
     * Holds the given instance itself, so later changes to that object show through this diff.
     */
    public GroupDiff withDownstreamGroupIdentifyingInfo(@Nullable GroupIdentifyingInfo downstreamGroupIdentifyingInfo)
    {
        this.downstreamGroupIdentifyingInfo = Optional.ofNullable(downstreamGroupIdentifyingInfo);
        return this;
    }

    public GroupDiff withScimGroupIdentifyingInfo(@Nullable GroupIdentifyingInfo scimGroupIdentifyingInfo)
    {
        this.scimGroupIdentifyingInfo = Optional.ofNullable(scimGroupIdentifyingInfo);
        return this;
    }

    /**
     * Passing null clears a map set earlier back to empty. A non-null map is held as given, not
     * copied.
     */
    public GroupDiff withScimAttributes(@Nullable Map<String, String> scimAttributes)
    {
        this.scimAttributes = Optional.ofNullable(scimAttributes);
        return this;
    }

    public GroupDiff withDownstreamAttributes(@Nullable Map<String, String> downstreamAttributes)
    {
        this.downstreamAttributes = Optional.ofNullable(downstreamAttributes);
        return this;
    }

    public DiffType getDiffType()
    {
        return diffType;
    }

    public Optional<GroupIdentifyingInfo> getDownstreamGroupIdentifyingInfo()
    {
        return downstreamGroupIdentifyingInfo;
    }

    public Optional<GroupIdentifyingInfo> getScimGroupIdentifyingInfo()
    {
        return scimGroupIdentifyingInfo;
    }

    public Optional<Map<String, String>> getScimAttributes()
    {
        return scimAttributes;
    }

    public Optional<Map<String, String>> getDownstreamAttributes()
    {
        return downstreamAttributes;
    }
}
