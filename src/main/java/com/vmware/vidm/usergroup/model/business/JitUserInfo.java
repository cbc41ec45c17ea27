/*
 * Mutable carrier of a user's details: id, user name, domain, group list, admin rule set ids, an
 * integer internal id, last login time and a string attribute map. Fields can be set through plain
 * setters or through chained with-methods that return this. Only withLastLoginTime goes through
 * its setter; the others assign directly. Nothing is copied or checked, so callers share any list,
 * set or map they pass in.
 */
package com.vmware.vidm.usergroup.model.business;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JitUserInfo {
    private UUID id;
    private String userName;
    private String domain;
    /**
     * Starts as null, unlike attributes, until groups are supplied.
     */
    private List<JitGroupInfo> groups;
    private Set<UUID> adminRuleSetIds;

    private Integer accessInternalUserId;

    /**
     * Boxed Long, so it is null when no login time was set.
     */
    private Long lastLoginTime;

    /**
     * Starts as an empty HashMap, so getAttributes returns a map rather than null until
     * withAttributes or setAttributes replaces it, possibly with null.
     */
    private Map<String, String> attributes = new HashMap<>();

    public UUID getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public List<JitGroupInfo> getGroups() {
        return groups;
    }

    public Set<UUID> getAdminRuleSetIds() {
        return adminRuleSetIds;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Long getLastLoginTime() {
        return lastLoginTime;
    }

    public JitUserInfo withId(UUID id){
        this.id = id;
        return this;
    }

    /**
     * Sets userName, although the method name leaves out the user prefix.
     */
    public JitUserInfo withName(String userName){
        this.userName = userName;
        return this;
    }

    public JitUserInfo withDomain(String domain){
        this.domain = domain;
        return this;
    }

    public JitUserInfo withAttributes(Map<String, String> attributes){
        this.attributes = attributes;
        return this;
    }

    public JitUserInfo withAccessInternalUserId(Integer accessInternalUserId){
        this.accessInternalUserId = accessInternalUserId;
        return this;
    }

    public JitUserInfo withGroups(List<JitGroupInfo> groups){
        this.groups = groups;
        return this;
    }

    public JitUserInfo withAdminRuleSetIds(Set<UUID> adminRuleSetIds){
        this.adminRuleSetIds = adminRuleSetIds;
        return this;
    }

    public JitUserInfo withLastLoginTime(Long lastLoginTime){
        setLastLoginTime(lastLoginTime);
        return this;
    }

    public void setId(UUID id) {
        this.id = id;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Integer getAccessInternalUserId()  {
        return accessInternalUserId;
    }

    public void setAccessInternalUserId(Integer accessInternalUserId) {
        this.accessInternalUserId = accessInternalUserId;
    }

    public void setLastLoginTime(Long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * Accepts null, so getAdminRuleSetIds can return null afterwards.
     */
    public void setAdminRuleSetIds(@Nullable Set<UUID> adminRuleSetIds) {
        this.adminRuleSetIds = adminRuleSetIds;
    }

    public void setGroups(@Nullable List<JitGroupInfo> groups) {
        this.groups = groups;
    }

}
