package com.vmware.vidm.crypto;

/**
 * Role of a SAML key in its container. A primary key replaces the existing primary keys when it
 * becomes active; a secondary key is kept beside them.
 */
public enum KeyType {
    PRIMARY("primary"),
    SECONDARY("secondary");

    private final String name;

    KeyType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
