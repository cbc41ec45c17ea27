/*
 * Records one user compared between the downstream system and the stored SCIM side: its DiffType,
 * a UserIdentifyingInfo from each side and each side's attribute map. Each with-method overwrites
 * one field and returns this. A null argument is wrapped as an empty Optional, so the Optional
 * getters never return null. diffType alone has no default and reads null until withDiffType runs.
 */
package com.vmware.vidm.usergroup.calculator.migration.model.diff;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;

/**
 * Model which cannot be insured to be immutable, so methods operate on the object, and return object for chaining like builder patter requires
 */
public class UserDiff
{
    private DiffType diffType;
    /**
     * Starts empty so that a side which is never set reads as absent rather than null.
     */
    private Optional<UserIdentifyingInfo> downstreamUserIdentifyingInfo = Optional.empty();
    private Optional<UserIdentifyingInfo> scimUserIdentifyingInfo = Optional.empty();
    private Optional<Map<String, String>> scimAttributes = Optional.empty();
    private Optional<Map<String, String>> downstreamAttributes = Optional.empty();

    public UserDiff withDiffType(DiffType diffType)
    {
        this.diffType = diffType;
        return this;
    }

    /**
     * Holds the given instance itself, so later changes to that object show through
     * getDownstreamUserIdentifyingInfo.
     */
    public UserDiff withDownstreamUserIdentifyingInfo(@Nullable UserIdentifyingInfo downstreamUserIdentifyingInfo)
    {
        this.downstreamUserIdentifyingInfo = Optional.ofNullable(downstreamUserIdentifyingInfo);
        return this;
    }

    public UserDiff withScimUserIdentifyingInfo(@Nullable UserIdentifyingInfo scimUserIdentifyingInfo)
    {
        this.scimUserIdentifyingInfo = Optional.ofNullable(scimUserIdentifyingInfo);
        return this;
    }

    /**
     * A null map clears any earlier value back to empty. A non-null map is held as given, so later
     * edits to it show through getScimAttributes.
     */
    public UserDiff withScimAttributes(@Nullable Map<String, String> scimAttributes)
    {
        this.scimAttributes = Optional.ofNullable(scimAttributes);
        return this;
    }

    public UserDiff withDownstreamAttributes(@Nullable Map<String, String> downstreamAttributes)
    {
        this.downstreamAttributes = Optional.ofNullable(downstreamAttributes);
        return this;
    }

    public DiffType getDiffType()
    {
        return diffType;
    }

    public Optional<UserIdentifyingInfo> getDownstreamUserIdentifyingInfo()
    {
        return downstreamUserIdentifyingInfo;
    }

    public Optional<UserIdentifyingInfo> getScimUserIdentifyingInfo()
    {
        return scimUserIdentifyingInfo;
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
