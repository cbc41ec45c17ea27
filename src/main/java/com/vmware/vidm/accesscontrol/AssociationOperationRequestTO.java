/*
 * Describes one ruleset association request: UUID lists of users, groups, clients and resources,
 * plus the AssociationMethodTO chosen for it. Each list starts empty. Its setter replaces the list
 * object, while its plural and single with methods append to the current one. Getters hand out the
 * live list, so changes made through them show up in the request.
 */
package com.vmware.vidm.accesscontrol;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Schema(name = "AssociationOperationRequest", description = "Associate operation for adding users, " +
        "groups, or resources to Rulesets")
public class AssociationOperationRequestTO {

    /**
     * All four lists start as empty ArrayLists, so the with methods can append without a null
     * check. Insertion order is kept and duplicates are not removed, e.g. withUser(a).withUser(a)
     * leaves users as [a, a].
     */
    private List<UUID> users = new ArrayList<>();
    private List<UUID> groups = new ArrayList<>();
    private List<UUID> clients = new ArrayList<>();
    private List<UUID> resources = new ArrayList<>();
    /**
     * Stays null until set or until withAssociationMethodTO is called, because this class gives it
     * no default.
     */
    private AssociationMethodTO associationMethodTO;

    public AssociationOperationRequestTO() {
        super();
    }

    @Schema(description = "List of Users by UUID's",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getUsers() {
        return users;
    }

    /**
     * Replaces the list object itself. If the new list is null or immutable, later withUsers or
     * withUser calls throw instead of appending.
     */
    public void setUsers(List<UUID> users) {
        this.users = users;
    }

    /**
     * Adds every element to the existing list, e.g. withUser(a).withUsers(List.of(b, c)) leaves
     * [a, b, c]. A null argument throws NullPointerException.
     */
    public AssociationOperationRequestTO withUsers(List<UUID> users) {
        this.users.addAll(users);
        return this;
    }

    public AssociationOperationRequestTO withUser(UUID user) {
        this.users.add(user);
        return this;
    }

    @Schema(description = "List of Groups by UUID's",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getGroups() {
        return groups;
    }

    public void setGroups(List<UUID> groups) {
        this.groups = groups;
    }

    public AssociationOperationRequestTO withGroups(List<UUID> groups) {
        this.groups.addAll(groups);
        return this;
    }

    public AssociationOperationRequestTO withGroup(UUID group) {
        this.groups.add(group);
        return this;
    }

    @Schema(description = "List of Clients by UUID's",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getClients() {
        return clients;
    }

    public void setClients(List<UUID> clients) {
        this.clients = clients;
    }

    public AssociationOperationRequestTO withClients(List<UUID> clients) {
        this.clients.addAll(clients);
        return this;
    }

    public AssociationOperationRequestTO withClient(UUID client) {
        this.clients.add(client);
        return this;
    }

    @Schema(description = "List of Resources by UUID's",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getResources() {
        return resources;
    }

    public void setResources(List<UUID> resources) {
        this.resources = resources;
    }

    public AssociationOperationRequestTO withResources(List<UUID> resources) {
        this.resources.addAll(resources);
        return this;
    }

    public AssociationOperationRequestTO withResource(UUID resource) {
        this.resources.add(resource);
        return this;
    }

    @Schema(description = "Association method", example = "\"POST\"")
    public AssociationMethodTO getAssociationMethodTO() {
        return associationMethodTO;
    }

    public void setAssociationMethodTO(AssociationMethodTO associationMethodTO) {
        this.associationMethodTO = associationMethodTO;
    }

    public AssociationOperationRequestTO withAssociationMethodTO(AssociationMethodTO associationMethodTO) {
        this.associationMethodTO = associationMethodTO;
        return this;
    }
}
