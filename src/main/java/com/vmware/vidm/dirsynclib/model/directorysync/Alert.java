package com.vmware.vidm.dirsynclib.model.directorysync;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An alert built during directory sync. Type and message key are fixed at construction, while the
 * level can still be changed afterwards with withCustomAlertLevel.
 */
public final class Alert {
    /**
     * The level of the alert
     */
    private AlertLevel level;

    /**
     * The type of the alert
     */
    private final Type type;

    /**
     * The message key of the alert
     */
    private final String messageKey;

    /**
     * The arguments to be replaced in the message template if any
     */
    private String[] keyArgs;

    /**
     * Every constant currently defaults to ERROR, so WARN only appears when a caller passes a
     * level explicitly.
     */
    public enum Type{
        onMissingGroupInUser(
                "dirsync.missingGroupInUser", AlertLevel.ERROR),
        onMissingMemberInGroup(
                "dirsync.missingMemberInGroup", AlertLevel.ERROR),
        // LDAP field "cn" is not unique in the same OU
        onUserCollision(
                "dirsync.userCollision", AlertLevel.ERROR),
        // Missing Manager ref
        missingManager(
                "dirsync.missingManager", AlertLevel.ERROR),
        // Missing mandatory field "objectGUID"
        missingObjectGUID(
                "dirsync.missingObjectGUID", AlertLevel.ERROR),
        // Multiple several "objectGUID" fields presented
        multipleObjectGUID(
                "dirsync.multipleObjectGUID", AlertLevel.ERROR),
        // Missing mandatory field "DistinguishedName"
        missingDistinguishedName(
                "dirsync.missingDistinguishedName", AlertLevel.ERROR),
        // Multiple several "DistinguishedName" fields presented
        multipleDistinguishedName(
                "dirsync.multipleDistinguishedName", AlertLevel.ERROR),
        // Invalid user attribute name
        invalidUserAttributeName(
                "dirsync.invalidUserAttributeName", AlertLevel.ERROR),
        // The same as "invalidUserAttributeName" but for groups
        invalidGroupAttributeName(
                "dirsync.invalidGroupAttributeName", AlertLevel.ERROR),
        // User has several attributes mapped on the same standard field
        multipleAttributeValues(
                "dirsync.invalidMultipleAttributeValues", AlertLevel.ERROR),
        // User misses some required attributes
        missingRequiredAttributes(
                "dirsync.missingRequiredAttributes", AlertLevel.ERROR),
        // Failure to parse "disabled" attribute
        unparseableDisabledAttribute(
                "dirsync.unparseableDisabledAttribute", AlertLevel.ERROR),
        // Failed to execute user query
        userQueryFailed(
                "dirsync.userQueryFailed", AlertLevel.ERROR),
        // Failed to execute group query
        groupQueryFailed(
                "dirsync.groupQueryFailed", AlertLevel.ERROR),
        // Failed to execute membership query
        membershipQueryFailed(
                "dirsync.membershipQueryFailed", AlertLevel.ERROR),
        // Multiple users remapped to the same externalId
        invalidAttributeMapping(
                "dirsync.invalidAttributeMapping", AlertLevel.ERROR),
        // User group contains user in which we don't have permission to see
        serviceGroupContainsUnknownUser(
                "dirsync.serviceGroupContainsUnknownUser", AlertLevel.ERROR),
        // SAML is disabled on IDM side
        samlDisabledViewPod(
                "viewConnServer.saml.disabled", AlertLevel.ERROR),
        // Failed to do some action during
        // the sync (add/update/delete user/group)
        failedSyncAction(
                "dirsync.failedSyncAction", AlertLevel.ERROR),

        // Informational alert
        info(
                "dirsync.info", AlertLevel.ERROR),

        sslConnectionTOIntegrationBrokerFailed(
                "ssl.connection.ib.failed", AlertLevel.ERROR),
        httpConnectionTOIntegrationBrokerFailed(
                "http.connection.ib.failed", AlertLevel.ERROR),
        unableToGetResourcesFromCitrixServer(
                "citrix.unableToFetchResources.ib",AlertLevel.ERROR),
        otherError(
                "dirsync.otherError", AlertLevel.ERROR),
        /**
         * The lone semicolon ends the constant list, so new constants can be added above it with a
         * trailing comma.
         */
        ;


        private final String keyName;

        /**
         * Default level of the alert of this type
         */
        private final AlertLevel defaultAlertLevel;

        Type(String keyName, AlertLevel alertLevel) {
            this.keyName = keyName;
            this.defaultAlertLevel = alertLevel;
        }

        /**
         * No Alert constructor copies this key into messageKey; callers pass the message key
         * separately.
         */
        public String getKeyName() {
            return keyName;
        }

        public AlertLevel getDefaultAlertLevel() {
            return defaultAlertLevel;
        }
    }

    /**
     * Construct with default alert level
     *
     * @param type the type of alert
     * @param messageKey the message key of the alert
     * @param keyArgs the arguments to be replaced in the message template, if any
     */
    public Alert(@NonNull Type type, @NonNull String messageKey, String... keyArgs) {
        // Starts from the type's default level, which withCustomAlertLevel may later replace.
        this.level = type.getDefaultAlertLevel();
        this.type = type;
        this.messageKey = messageKey;
        // With no extra arguments Java passes an empty array here, not null. An array passed
        // directly is stored as the same reference.
        this.keyArgs = keyArgs;
    }

    /**
     * Construct with custom alert level
     *
     * @param alertLevel the level of alert
     * @param type the type of alert
     * @param messageKey the message key of the alert
     * @param keyArgs the arguments to be replaced in the message template, if any
     */
    public Alert(
            @NonNull AlertLevel alertLevel,
            @NonNull Type type,
            @NonNull String messageKey,
            String... keyArgs) {
        this.level = alertLevel;
        this.type = type;
        this.messageKey = messageKey;
        this.keyArgs = keyArgs;
    }

    /**
     * Construct with custom alert level
     *
     * @param alertLevel the level of alert
     * @param type the type of alert
     * @param messageKey the message key of the alert
     */
    public Alert (
            @NonNull AlertLevel alertLevel,
            @NonNull Type type,
            @NonNull String messageKey) {
        // keyArgs stays null here. A call with exactly these three arguments resolves to this
        // constructor, not the varargs one, so the alert has null rather than empty arguments.
        this.level = alertLevel;
        this.type = type;
        this.messageKey = messageKey;
    }

    public AlertLevel getAlertLevel() {
        return level;
    }

    /**
     * Changes this instance in place and returns it for chaining, so every holder of the reference
     * sees the new level.
     */
    public Alert withCustomAlertLevel(AlertLevel customAlertLevel) {
        level = customAlertLevel;
        return this;
    }

    public Type getType() {
        return type;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * May be null (three-argument constructor) or empty (varargs constructor called with no
     * arguments).
     */
    public String[] getKeyArgs() {
        return keyArgs;
    }
}
