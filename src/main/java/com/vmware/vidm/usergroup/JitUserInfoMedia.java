/*
 * Carries a user's data for just-in-time creation or update: id, user name, domain, groups,
 * attributes, admin ruleset ids, an internal id and last login time. JsonInclude NON_NULL drops
 * null properties from output, so an unset id or group list is simply absent. Each property with a
 * fluent with-method also has a plain setter, and both write the same field. Validation
 * annotations sit on the getters, including a type-use constraint on the attribute map keys.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description = "Represents user information for Just in time user creation and update")
public class JitUserInfoMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.vidm.usergroup.jit.user.media+json";

    private UUID id;
    private String userName;
    private String domain;
    private List<GroupTO> groups;
    /**
     * A set, so duplicate ids collapse; it is null when never supplied and then left out of JSON
     * output.
     */
    private Set<UUID> adminRulesetIds;
    /**
     * Boxed Integer, so an absent value differs from zero and is dropped from output under
     * NON_NULL.
     */
    private Integer accessInternalUserId;

    /**
     * Starts as an empty map, so it serializes as {} rather than being omitted, unless it is
     * replaced with null through withAttributes.
     */
    private Map<String, String> attributes = new HashMap<>();
    /**
     * Boxed, so an unknown login time stays null and is omitted.
     */
    private Long lastLoginTime;

    @Schema(title = "id of user if known",
            description = "ID will always be returned after JIT user is successfully created")
    public UUID getId() {
        return id;
    }

    /**
     * The user name has only the identifier constraint (max 150) and no not-blank rule, unlike
     * domain.
     */
    @Schema(title = "user name")
    @UserIdentifierConstraint(max = 150, message = "user.username.invalid")
    public String getUserName() {
        return userName;
    }

    /**
     * The domain must be non-blank and also pass the domain format check capped at 100 characters,
     * the same cap DomainTO uses.
     */
    @Schema(title = "domain of user if known", description = "Domain of the user")
    @NotBlank(message = "domain.name.required")
    @DomainConstraint(max = 100, message = "user.domain.invalid")
    public String getDomain() {
        return domain;
    }

    @Schema(title = "Groups of user", description = "Groups that the user belongs to")
    public List<GroupTO> getGroups() {
        return groups;
    }
    public void setGroups(List<GroupTO> groups) {
        this.groups = groups;
    }

    /**
     * Each map key is validated as a friendly name of at most 128 characters; the values carry no
     * constraint.
     */
    @Schema(title = "attributes of user",
            description = "Attributes configured as required must be sent in request. Will not be returned in response")
    public Map<@FriendlyNameConstraint(max = 128, message = "attribute.alias.name.invalid") String, String> getAttributes() {
        return attributes;
    }

    @Schema(title = "Set of Admin Ruleset Ids",
            description = "Set of ruleset Ids that will be associated to the user. Currently support only exists for "
                          + "a single rulesetId.",
             accessMode = Schema.AccessMode.WRITE_ONLY,
             hidden = true)
    public Set<UUID> getAdminRulesetIds() {
        return adminRulesetIds;
    }
    public void setAdminRulesetIds(Set<UUID> adminRulesetIds) {
        this.adminRulesetIds = adminRulesetIds;
    }

    @Schema(title = "InternalId of user in Access",
            description = "InternalId of the user in Access.",
            accessMode = Schema.AccessMode.WRITE_ONLY)
    public Integer getAccessInternalUserId() {
        return accessInternalUserId;
    }

    @Schema(title = "Last login time (epoch time in seconds) of JIT user",
            description = "Last login time (epoch time in seconds) of JIT user")
    public Long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Long lastLoginTime) { this.lastLoginTime = lastLoginTime; }

    public void setAccessInternalUserId(Integer accessInternalUserId) {
        this.accessInternalUserId = accessInternalUserId; }

    public void setId(UUID id) {
        this.id = id;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public JitUserInfoMedia withId(final UUID id) {
        this.id = id;
        return this;
    }

    public JitUserInfoMedia withUserName(final String userName) {
        this.userName = userName;
        return this;
    }

    public JitUserInfoMedia withDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * Stores the given list reference itself, so later changes to the caller's list show through
     * here.
     */
    public JitUserInfoMedia withGroups(final List<GroupTO> groups) {
        this.groups = groups;
        return this;
    }

    /**
     * Replaces the map reference instead of merging, so the initial empty map is discarded and
     * passing null makes the property null.
     */
    public JitUserInfoMedia withAttributes(final Map<String,String> attributes) {
        this.attributes = attributes;
        return this;
    }

    public JitUserInfoMedia withAccessInternalUserId(Integer accessInternalUserId) {
        this.accessInternalUserId = accessInternalUserId;
        return this;
    }

    /**
     * Named with RuleSet, but writes the same adminRulesetIds field as setAdminRulesetIds.
     */
    public JitUserInfoMedia withAdminRuleSetIds(Set<UUID> adminRulesetIds) {
        this.adminRulesetIds = adminRulesetIds;
        return this;
    }

    public JitUserInfoMedia withLastLoginTime(Long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
        return this;
    }
}
