/*
 * Holds the resolved user for a login: optional UUID, username, role, domain, group ids,
 * attributes, group membership and JIT flags, serialized by Jackson under short property names.
 * The constructor is private, so code creates instances through the nested Builder, which writes
 * directly into a single instance and stamps the load time in UTC when build is called. Once
 * built, the fluent with-methods on the class itself can still replace attributes, group
 * membership and flags in place. Getters hand out unmodifiable views of the collections, while the
 * fields stay mutable inside.
 */
package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.federation.user.UserRole;
import com.vmware.vidm.federation.utils.ParamUtils;

import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserContext {
    /**
     * Role of every new context unless the builder's withRole changes it; isAdministrator and
     * isOperator both return false for it.
     */
    public static final UserRole DEFAULT_ROLE = UserRole.USER;

    /**
     * Empty unless the builder set a UUID; calling withUserUuid with a null UUID also leaves it
     * empty.
     */
    @JsonProperty("id")
    public Optional<UUID> getUserUuid() {
        return userUuid;
    }

    @JsonProperty("isJit")
    public boolean isJustInTimeUser() {
        return justInTimeUser;
    }

    @JsonProperty("nam")
    public String getUsername() {
        return username;
    }

    @JsonProperty("role")
    public UserRole getUserRole() {
        return userRole;
    }

    @JsonProperty("dmn")
    public Optional<String> getDomain() {
        return domain;
    }

    @JsonProperty("grpIds")
    public Optional<List<UUID>> getGroupUuids() {
        // Wraps a present list in an unmodifiable view; because the builder stores the Optional as
        // given, the view still reflects later changes to the list the caller passed in.
        return groupUuids.map(Collections::unmodifiableList);
    }

    @JsonProperty("attr")
    public Map<String, String> getUserAttributes() {
        // Read-only view of the internal map, so later withUserAttributes calls show through to
        // callers already holding it.
        return Collections.unmodifiableMap(userAttributes);
    }

    @JsonProperty("isGrpMem")
    public boolean isGroupMembershipEnabled() {
        return groupMembershipEnabled;
    }

    @JsonProperty("grpMem")
    public List<String> getGroupMembership() {
        return Collections.unmodifiableList(groupMembership);
    }

    @JsonProperty("isJitDynAttr")
    public boolean isJitDynamicUserAttrsEnabled() {
        return jitDynamicUserAttrsEnabled;
    }

    /**
     * Set by Builder.build to the current UTC time; only the test setter below replaces it
     * afterwards.
     */
    @JsonProperty("ltime")
    public LocalDateTime getContextLoadDate() {
        return contextLoadDate;
    }

    @JsonIgnore
    public boolean isAdministrator() {
        // Comparing from the constant side means a role set to null through withRole gives false
        // instead of throwing.
        return UserRole.ADMINISTRATOR.equals(userRole);
    }

    @JsonIgnore
    public boolean isOperator() {
        return UserRole.OPERATOR.equals(userRole);
    }

    /**
     * Unlike the other collections, this set has no default and is returned unwrapped as stored,
     * so it is null unless the builder was given a set.
     */
    @JsonProperty("admRSetIds")
    @Nullable
    public Set<UUID> getAdminJitRuleSetIds() {
        return jitAdminRuleSetIds;
    }


    @VisibleForTesting
    protected void setContextLoadDate(final LocalDateTime contextLoadDate) {
        this.contextLoadDate = contextLoadDate;
    }

    /**
     * Fluent method to set user attributes
     *
     * @param userAttributes
     *         map of user attributes
     * @return the user context
     */
    public UserContext withUserAttributes(final Map<String, String> userAttributes) {
        // Clearing before copying replaces every existing attribute rather than merging, and the
        // caller's map is copied so later changes to it do not reach this context.
        this.userAttributes.clear();
        this.userAttributes.putAll(userAttributes);

        return this;
    }

    /**
     * Fluent method to set just in time flag
     *
     * @param isJustInTimeUser
     *         flag
     * @return the user context
     */
    public UserContext withIsJustInTimeUser(final boolean isJustInTimeUser) {
        this.justInTimeUser = isJustInTimeUser;

        return this;
    }

    /**
     * Fluent method to enable or disable group membership information
     *
     * @param groupMembershipEnabled
     *         flag
     * @return the user context
     */
    public UserContext withGroupMembershipEnabled(boolean groupMembershipEnabled) {
        this.groupMembershipEnabled = groupMembershipEnabled;
        return this;
    }

    /**
     * Fluent method to set membership information
     *
     * @param groupMembership
     *         list of group membership
     * @return the user context
     */
    public UserContext withGroupMembership(List<String> groupMembership) {
        // Same replace-not-merge rule as the attributes: passing an empty list removes all
        // existing membership entries.
        this.groupMembership.clear();
        this.groupMembership.addAll(groupMembership);
        return this;
    }

    /**
     * Fluent method to enable/disable Just In Time Provisioning with Dynamic User Attributes
     *
     * @param jitDynamicUserAttrsEnabled
     *         flag
     * @return the user context
     */
    public UserContext withJitDynamicUserAttrsEnabled(boolean jitDynamicUserAttrsEnabled) {
        this.jitDynamicUserAttrsEnabled = jitDynamicUserAttrsEnabled;
        return this;
    }


    /**
     * Optionals and collections start empty, so their getters do not return null by default;
     * jitAdminRuleSetIds and username have no default.
     */
    private Optional<UUID> userUuid = Optional.empty();

    private boolean justInTimeUser;

    private String username;

    private Optional<String> domain = Optional.empty();

    private Optional<List<UUID>> groupUuids = Optional.empty();

    private Map<String, String> userAttributes = new HashMap<>();

    private boolean groupMembershipEnabled;

    private List<String> groupMembership = new ArrayList<>();

    private boolean jitDynamicUserAttrsEnabled;


    // Set by the builder to the time the context was built.
    private LocalDateTime contextLoadDate;

    /**
     * A context starts with the default role, so role checks work even if the builder never calls
     * withRole.
     */
    private UserRole userRole = DEFAULT_ROLE;

    private Set<UUID> jitAdminRuleSetIds;

    private UserContext() {
    }

    /**
     * Creates one UserContext up front and mutates it on each call; build returns that same
     * object, so a builder used again after build changes the context it already returned and
     * re-stamps its load time.
     */
    public static class Builder {
        private UserContext userContext;

        public Builder() {
            this.userContext = new UserContext();
        }

        public Builder withUserUuid(final UUID userUuid) {
            // A null UUID becomes an empty Optional here, while the overload below stores the
            // given Optional unchanged.
            this.userContext.userUuid = Optional.ofNullable(userUuid);
            return this;
        }

        public Builder withUserUuid(final Optional<UUID> userUuidOptional) {
            this.userContext.userUuid = userUuidOptional;
            return this;
        }

        public Builder withIsJustInTimeUser(final boolean isJustInTimeUser) {
            this.userContext.justInTimeUser = isJustInTimeUser;
            return this;
        }

        public Builder withUsername(final String username) {
            this.userContext.username = username;
            return this;
        }

        public Builder withDomain(@Nullable final String domain) {
            // The value returned by ParamUtils.blankAsNull is wrapped with ofNullable, so a null
            // result leaves the domain empty.
            this.userContext.domain = Optional.ofNullable(ParamUtils.blankAsNull(domain));
            return this;
        }

        public Builder withRole(UserRole userRole) {
            this.userContext.userRole = userRole;
            return this;
        }

        public Builder withGroupUuids(final Optional<List<UUID>> groupUuids) {
            this.userContext.groupUuids = groupUuids;
            return this;
        }

        public Builder withUserAttribute(String userAttributeName, @Nullable String userAttributeValue) {
            // A null value removes the key instead of storing null; for example, setting "mail" to
            // "x" and then to null leaves no "mail" entry.
            if (userAttributeValue == null) {
                this.userContext.userAttributes.remove(userAttributeName);
            } else {
                this.userContext.userAttributes.put(userAttributeName, userAttributeValue);
            }
            return this;
        }

        public Builder withUserAttributes(final Map<String, String> userAttributes) {
            // Clears then copies, so this replaces any attributes added earlier through
            // withUserAttribute.
            this.userContext.userAttributes.clear();
            this.userContext.userAttributes.putAll(userAttributes);
            return this;
        }

        public Builder withGroupMembershipEnabled(boolean groupMembershipEnabled) {
            this.userContext.groupMembershipEnabled = groupMembershipEnabled;
            return this;
        }

        public Builder withGroupMembership(List<String> groupMembership) {
            this.userContext.groupMembership.clear();
            this.userContext.groupMembership.addAll(groupMembership);
            return this;
        }

        public Builder withJitDynamicUserAttrsEnabled(boolean jitDynamicUserAttrsEnabled) {
            this.userContext.jitDynamicUserAttrsEnabled = jitDynamicUserAttrsEnabled;
            return this;
        }

        public Builder withJitAdminRuleSetIds(@Nullable Set<UUID> jitAdminRuleSetIds) {
            this.userContext.jitAdminRuleSetIds = jitAdminRuleSetIds;
            return this;
        }

        public UserContext build() {
            // The load time is taken from the UTC system clock when build is called, not when the
            // builder was created.
            this.userContext.contextLoadDate = LocalDateTime.now(Clock.systemUTC());
            return this.userContext;
        }
    }
}
