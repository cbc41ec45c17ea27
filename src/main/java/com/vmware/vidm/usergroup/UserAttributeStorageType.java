/*
 * Storage kinds for user attributes, each carrying a numeric legacy code.
 */
package com.vmware.vidm.usergroup;

public enum UserAttributeStorageType {

    STORAGE_NONE(0),
    STORAGE_PERSISTENT(1),
    STORAGE_TRANSIENT(2),
    STORAGE_LEGACY(3);

    /**
     * The codes 0 to 3 match the declaration order but are set explicitly, so reordering the
     * constants leaves them unchanged.
     */
    private int legacyValue;

    private UserAttributeStorageType(int legacyValue) {
        this.legacyValue = legacyValue;
    }

    public int getLegacyValue() {
        return legacyValue;
    }
}
