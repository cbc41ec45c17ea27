/*
 * Carries one JIT user's identity, admin flag, attributes and group data between Java and JSON,
 * with plain getters and setters for Jackson and chaining with-methods for building an instance in
 * code; both kinds write the same fields.
 */
package com.vmware.horizon.restapi.manager.media.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A just-in-time user as sent to and returned by the legacy JIT user API
 * ("application/vnd.vmware.horizon.manager.internal.jit.user.media+json"). Null fields are left out
 * of the JSON; unknown ones are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JitUserInfoMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = MEDIA_TYPE_NAME_BASE + "internal.jit.user.media" + SERIALIZATION_FORMAT_JSON;

    private UUID id;
    private String userName;
    private String domain;
    /**
     * Boolean wrappers here and below let null mean unset, which NON_NULL then leaves out of the
     * JSON instead of writing false.
     */
    private Boolean isAdministrator;
    /**
     * Starts as an empty map, so it is written as an empty object unless set to null; NON_NULL
     * drops only nulls, not empty maps.
     */
    private Map<String, String> attributes = new HashMap<>();
    private Boolean dynamicUserAttributesEnabled;
    private Boolean groupMembershipsEnabled;
    /**
     * Null until set, so absent from the JSON by default, as is adminRulesetIds.
     */
    private List<String> groupMemberships;
    private Set<UUID> adminRulesetIds;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Pins the JSON name for both read and write, so the getter and setter bind to one property
     * called isAdministrator.
     */
    @JsonProperty("isAdministrator")
    public Boolean getIsAdministrator() {
        return isAdministrator;
    }

    @JsonProperty("isAdministrator")
    public void setIsAdministrator(Boolean isAdministrator) {
        this.isAdministrator = isAdministrator;
    }

    /**
     * Returns the stored map itself, so changes made through it change this object.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Boolean getDynamicUserAttributesEnabled() {
        return dynamicUserAttributesEnabled;
    }

    public void setDynamicUserAttributesEnabled(Boolean dynamicUserAttributesEnabled) {
        this.dynamicUserAttributesEnabled = dynamicUserAttributesEnabled;
    }

    public Boolean getGroupMembershipsEnabled() {
        return groupMembershipsEnabled;
    }

    public void setGroupMembershipsEnabled(Boolean groupMembershipsEnabled) {
        this.groupMembershipsEnabled = groupMembershipsEnabled;
    }

    public List<String> getGroupMemberships() {
        return groupMemberships;
    }

    public void setGroupMemberships(List<String> groupMemberships) {
        this.groupMemberships = groupMemberships;
    }

    public Set<UUID> getAdminRulesetIds() {
        return adminRulesetIds;
    }

    public void setAdminRulesetIds(Set<UUID> adminRulesetIds) {
        this.adminRulesetIds = adminRulesetIds;
    }

    /**
     * The with-methods change this instance and return it.
     */
    public JitUserInfoMedia withId(UUID id) {
        this.id = id;
        return this;
    }

    public JitUserInfoMedia withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public JitUserInfoMedia withDomain(String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * Takes a primitive, so the flag is always set to true or false; only setIsAdministrator can
     * put it back to null and drop it from the JSON.
     */
    public JitUserInfoMedia withIsAdministrator(boolean isAdministrator) {
        this.isAdministrator = isAdministrator;
        return this;
    }

    /**
     * Keeps the given map itself, and passing null removes attributes from the JSON.
     */
    public JitUserInfoMedia withAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

    /**
     * Like the other boolean with-methods, this always stores a non-null value.
     */
    public JitUserInfoMedia withDynamicUserAttributesEnabled(boolean dynamicUserAttributesEnabled) {
        this.dynamicUserAttributesEnabled = dynamicUserAttributesEnabled;
        return this;
    }

    public JitUserInfoMedia withGroupMembershipsEnabled(boolean groupMembershipsEnabled) {
        this.groupMembershipsEnabled = groupMembershipsEnabled;
        return this;
    }

    /**
     * Keeps the given list itself, not a copy; the same holds for withAdminRulesetIds.
     */
    public JitUserInfoMedia withGroupMemberships(List<String> groupMemberships) {
        this.groupMemberships = groupMemberships;
        return this;
    }

    public JitUserInfoMedia withAdminRulesetIds(Set<UUID> adminRulesetIds) {
        this.adminRulesetIds = adminRulesetIds;
        return this;
    }
}
