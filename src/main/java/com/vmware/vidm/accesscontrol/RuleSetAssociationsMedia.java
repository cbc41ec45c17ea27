/*
 * Links one rule set, by UUID, to lists of user, group, OAuth2 client and resource UUIDs. Every
 * list is null until set, and the setters keep the caller's list by reference without copying or
 * removing duplicates. The schema examples show the IDs as quoted UUID strings. Equality and hash
 * code cover the rule set id, all four lists and superclass state.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "RuleSetAssociations",
        description = "Ruleset to user/group/client associations media")
public class RuleSetAssociationsMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.ruleset.associations.bulk+json";
    private UUID ruleSetId;
    /**
     * A null list and an empty list are different values for equals and hashCode, so passing null
     * does not give an object equal to one built with an empty list.
     */
    private List<UUID> users;
    private List<UUID> groups;
    private List<UUID> clients;
    private List<UUID> resources;

    @Schema(description = "Id of the ruleset", example = "\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\"")
    public UUID getRuleSetId() {
        return ruleSetId;
    }

    public void setRuleSetId(UUID ruleSetId) {
        this.ruleSetId = ruleSetId;
    }

    @Schema(description = "List of Users by their UUID",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getUsers() {
        return users;
    }

    public void setUsers(List<UUID> users) {
        this.users = users;
    }

    @Schema(description = "List of Groups by their UUID",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getGroups() {
        return groups;
    }

    public void setGroups(List<UUID> groups) {
        this.groups = groups;
    }

    public void setClients(List<UUID> clients) {
        this.clients = clients;
    }

    @Schema(description = "List of OAuth2 Clients by their UUID",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getClients() {
        return clients;
    }

    public void setResources(List<UUID> resources) {
        this.resources = resources;
    }

    @Schema(description = "List of resources by their UUID",
            example = "[\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\", \"a1b2c3d4-05a1-433f-8aa9-ad41c9a3d394\"]")
    public List<UUID> getResources() {
        return resources;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
        {
            return true;
        }
        if (o == null || o.getClass() != this.getClass())
        {
            return false;
        }

        RuleSetAssociationsMedia that = (RuleSetAssociationsMedia) o;

        // Lists compare element by element in order, so users [a, b] and [b, a] make two otherwise
        // equal objects unequal, and duplicates count: [a, a] differs from [a].
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(ruleSetId, that.ruleSetId)
                .append(users, that.users)
                .append(groups, that.groups)
                .append(clients, that.clients)
                .append(resources, that.resources)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, starting from 17 with multiplier 37, keeping
        // hash and equality consistent.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(ruleSetId)
                .append(users)
                .append(groups)
                .append(clients)
                .append(resources)
                .toHashCode();
    }
}
