/*
 * Collects, for one rule set id, the user, group, client and resource UUIDs associated with it,
 * plus an association method. Plural with methods append to the current lists and singular ones
 * add one entry, while set methods replace a list outright; withSubject routes a typed pair to the
 * matching singular adder. combine merges another instance's four lists into this one when both
 * carry the same rule set id.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

public class RuleSetAssociations {
    private UUID                        ruleSetId;
    /**
     * The four lists start as empty ArrayLists, so the adders work without a prior set call; once
     * a set method stores null, any adder for that list throws NullPointerException.
     */
    private List<UUID>                  users =             new ArrayList<>();
    private List<UUID>                  groups =            new ArrayList<>();
    private List<UUID>                  clients =           new ArrayList<>();
    private List<UUID>                  resources =         new ArrayList<>();
    /**
     * Null until setMethod or withMethod runs, and combine never copies it from the other
     * instance.
     */
    private AssociationMethod           method;

    public RuleSetAssociations() {
    }

    public UUID getRuleSetId() {
        return ruleSetId;
    }

    public void setRuleSetId(final UUID ruleSetId) {
        this.ruleSetId = ruleSetId;
    }

    public RuleSetAssociations withRuleSetId(final UUID rulesetId) {
        this.ruleSetId = rulesetId;
        return this;
    }

    @Nullable
    public List<UUID> getUsers() {
        return users;
    }

    public void setUsers(final List<UUID> users) {
        this.users = users;
    }

    /**
     * Appends rather than replaces, keeping duplicates; a null argument throws
     * NullPointerException from addAll.
     */
    public RuleSetAssociations withUsers(final List<UUID> users) {
        this.users.addAll(users);
        return this;
    }

    public RuleSetAssociations withUser(final UUID uuid) {
        this.users.add(uuid);
        return this;
    }

    @Nullable
    public List<UUID> getGroups() {
        return groups;
    }

    public void setGroups(final List<UUID> groups) {
        this.groups = groups;
    }

    public RuleSetAssociations withGroups(final List<UUID> groups) {
        this.groups.addAll(groups);
        return this;
    }

    public RuleSetAssociations withGroup(final UUID uuid) {
        this.groups.add(uuid);
        return this;
    }

    @Nullable
    public List<UUID> getClients() {
        return clients;
    }

    public void setClients(final List<UUID> clients) {
        this.clients = clients;
    }

    public RuleSetAssociations withClients(final List<UUID> clients) {
        this.clients.addAll(clients);
        return this;
    }

    public RuleSetAssociations withClient(final UUID uuid) {
        this.clients.add(uuid);
        return this;
    }

    @Nullable
    public List<UUID> getResources() {
        return resources;
    }

    public void setResources(final List<UUID> resources) {
        this.resources = resources;
    }

    public RuleSetAssociations withResources(final List<UUID> resources) {
        this.resources.addAll(resources);
        return this;
    }

    public RuleSetAssociations withResource(final UUID resourceId) {
        this.resources.add(resourceId);
        return this;
    }

    @NotNull
    public AssociationMethod getMethod() {
        return method;
    }

    public RuleSetAssociations withMethod(final AssociationMethod associationMethod) {
        this.method = associationMethod;
        return this;
    }

    public void setMethod(final AssociationMethod method) {
        this.method = method;
    }

    public RuleSetAssociations withSubject(final Pair<SubjectType, UUID> subjectPair) {
        // getKey returns the left element, the SubjectType; a null type throws
        // NullPointerException at the switch. For example, a pair of group and some id appends
        // that id to groups and returns this.
        switch (subjectPair.getKey()) {
            case user:
                return this.withUser(subjectPair.getRight());
            case group:
                return this.withGroup(subjectPair.getRight());
            case client:
                return this.withClient(subjectPair.getRight());
            case resource:
                return this.withResource(subjectPair.getRight());
            // Reached by any SubjectType constant other than the four handled above.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + subjectPair.getKey());
        }
    }

    /**
     * Combine ext into this object. They must belong to the same ruleSetId. Behaviour is to add all to the respective
     * set lists. If duplicate entries occur for those list, no filtering is to take place
     *
     * @param ext
     *         - valid entries are users, groups, clients and resources with same ruleSetId as current object
     */
    public void combine(final RuleSetAssociations ext) {
        // A null ruleSetId on this object throws NullPointerException here. Lists are appended in
        // full, so combining users [a] with users [a, b] gives [a, a, b]; a null list on ext
        // throws from addAll.
        if (this.ruleSetId.equals(ext.ruleSetId)) {
            this.withUsers(ext.getUsers());
            this.withGroups(ext.getGroups());
            this.withClients(ext.getClients());
            this.withResources(ext.getResources());
        } else {
            // Any id mismatch, including a null id on ext against a non-null one here, rejects the
            // merge before any list changes.
            throw new RuleSetInvalidException();
        }

    }
}
