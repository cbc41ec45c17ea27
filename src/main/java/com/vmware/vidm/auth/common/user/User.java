/*
 * Holds one directory user's identity, domain, directory and role data as a mutable object; each
 * with method sets one field and returns the same instance so calls chain, and the getters read
 * the fields back. Group ids stay empty unless set, and the fetcher fills the display domain from
 * directory associations after a lookup.
 */
package com.vmware.vidm.auth.common.user;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class User {
    private String id;
    private String userName;
    private String externalId;
    private String userPrincipalName;
    private String email;
    private String employeeId;
    private String userDomain;
    /**
     * Set by ScimUserFetcher to the global catalog name of the user's directory, falling back to
     * userDomain; null until then.
     */
    private String displayDomain;
    private UUID directoryUuid;

    /**
     * These flags default to false until their with methods set them.
     */
    private boolean isAdministrator;
    private boolean isOperator;
    /**
     * Boxed, so it stays null until withLegacyRowId is called.
     */
    private Integer legacyRowId;
    private Optional<List<UUID>> groupIds = Optional.empty(); // the user's group id's as being returned from the fetch-user api.
            // If fetch-user called with includeGroups flag, the value of groupIds optional will be non-empty

    private boolean prehire;

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public String getEmail() {
        return email;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public UUID getDirectoryUuid() {
        return directoryUuid;
    }

    public boolean isAdministrator() {
        return isAdministrator;
    }

    public boolean isOperator() {
        return isOperator;
    }

    public Optional<List<UUID>> getGroupIds() {
        return groupIds;
    }

    public Integer getLegacyRowId() {
        return legacyRowId;
    }

    public String getDisplayDomain() {
        return displayDomain;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public boolean isPrehire() {
        return prehire;
    }

    /**
     * Mutates this object instead of copying it, so every holder of the reference sees the change.
     */
    public User withId(final String id) {
        this.id = id;
        return this;
    }

    public User withUserName(final String userName) {
        this.userName = userName;
        return this;
    }

    public User withExternalId(final String externalId) {
        this.externalId = externalId;
        return this;
    }

    public User withUserPrincipalName(final String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
        return this;
    }

    public User withEmail(final String email) {
        this.email = email;
        return this;
    }

    public User withEmployeeId(final String employeeId) {
        this.employeeId = employeeId;
        return this;
    }

    public User withUserDomain(final String userDomain) {
        this.userDomain = userDomain;
        return this;
    }

    public User withDirectoryUuid(final UUID directoryUuid) {
        this.directoryUuid = directoryUuid;
        return this;
    }

    public User withDisplayDomain(final String displayDomain) {
        this.displayDomain = displayDomain;
        return this;
    }

    public User withIsAdministrator(final boolean isAdministrator) {
        this.isAdministrator = isAdministrator;
        return this;
    }

    public User withIsOperator(final boolean isOperator) {
        this.isOperator = isOperator;
        return this;
    }

    /**
     * Replaces the default empty Optional; whatever is passed here is returned as is by
     * getGroupIds.
     */
    public User withGroupIds(final Optional<List<UUID>> groupIds) {
        this.groupIds = groupIds;
        return this;
    }

    public User withLegacyRowId(final Integer legacyRowId) {
        this.legacyRowId = legacyRowId;
        return this;
    }

    public User withIsPrehire(boolean isPrehire) {
        this.prehire = isPrehire;
        return this;
    }
}
