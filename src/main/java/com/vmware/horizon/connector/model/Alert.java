/*
 * An immutable alert whose level, type and message come from its constructor. Each Type constant
 * carries a fixed message key, kept apart from the messageKey field. The key arguments array is
 * kept by reference.
 */
package com.vmware.horizon.connector.model;

import java.util.Arrays;

/**
 * An alert of a sync run result as reported to the service. It is built from the sync library's
 * alerts (com.vmware.vidm.dirsynclib.model.directorysync.Alert) by level and type name, so Type
 * holds the same constant names.
 */
public class Alert {

    private final AlertLevel level;

    private final Type type;

    private final String messageKey;

    private final String[] keyArgs;

    /**
     * The constant names are what the by-name conversion matches, so renaming or removing one
     * changes which alerts can be converted.
     */
    public enum Type {
        onMissingGroupInUser("dirsync.missingGroupInUser"),
        onMissingMemberInGroup("dirsync.missingMemberInGroup"),
        onUserCollision("dirsync.userCollision"),
        missingManager("dirsync.missingManager"),
        missingObjectGUID("dirsync.missingObjectGUID"),
        multipleObjectGUID("dirsync.multipleObjectGUID"),
        missingDistinguishedName("dirsync.missingDistinguishedName"),
        multipleDistinguishedName("dirsync.multipleDistinguishedName"),
        invalidUserAttributeName("dirsync.invalidUserAttributeName"),
        invalidGroupAttributeName("dirsync.invalidGroupAttributeName"),
        /**
         * The key differs from the constant name here.
         */
        multipleAttributeValues("dirsync.invalidMultipleAttributeValues"),
        missingRequiredAttributes("dirsync.missingRequiredAttributes"),
        unparseableDisabledAttribute("dirsync.unparseableDisabledAttribute"),
        userQueryFailed("dirsync.userQueryFailed"),
        groupQueryFailed("dirsync.groupQueryFailed"),
        membershipQueryFailed("dirsync.membershipQueryFailed"),
        invalidAttributeMapping("dirsync.invalidAttributeMapping"),
        serviceGroupContainsUnknownUser("dirsync.serviceGroupContainsUnknownUser"),
        /**
         * Not every key starts with "dirsync."; this one and the three connection and resource
         * entries below use other prefixes.
         */
        samlDisabledViewPod("viewConnServer.saml.disabled"),
        failedSyncAction("dirsync.failedSyncAction"),
        info("dirsync.info"),
        sslConnectionTOIntegrationBrokerFailed("ssl.connection.ib.failed"),
        httpConnectionTOIntegrationBrokerFailed("http.connection.ib.failed"),
        unableToGetResourcesFromCitrixServer("citrix.unableToFetchResources.ib"),
        otherError("dirsync.otherError");

        /**
         * Set once per constant; getKeyName returns it unchanged.
         */
        private final String keyName;

        Type(String keyName) {
            this.keyName = keyName;
        }

        public String getKeyName() {
            return keyName;
        }
    }

    /**
     * With no arguments keyArgs is an empty array; an explicit null keeps it null.
     */
    public Alert(AlertLevel level, Type type, String messageKey, String... keyArgs) {
        this.level = level;
        this.type = type;
        this.messageKey = messageKey;
        this.keyArgs = keyArgs;
    }

    public AlertLevel getLevel() {
        return level;
    }

    public Type getType() {
        return type;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String[] getKeyArgs() {
        return keyArgs;
    }

    @Override
    public String toString() {
        // Arrays.toString prints contents, so keyArgs "a" and "b" show as "[a, b]", and null as
        // "null".
        return "Alert{level=" + level + ", type=" + type + ", messageKey=" + messageKey + ", keyArgs="
                + Arrays.toString(keyArgs) + "}";
    }
}
