/*
 * Lists audited object types, each with a key that toString returns and a capitalised export name.
 * getExportName maps a key to its export name by scanning the constants in order; for example,
 * MEMBERSHIP gives Membership.
 */
package com.vmware.vidm.usergroup.audit;

import java.util.Objects;

/**
 * Audit object types.
 */
public enum ObjectType {
    WS1B_USER("USER", "User"), WS1B_GROUP("GROUP", "Group"), WS1B_MEMBERSHIP("MEMBERSHIP", "Membership"), WS1B_ATTRIBUTE_ALIAS("ATTRIBUTE_ALIAS", "AttributeAlias"), WS1B_DIRECTORY("DIRECTORY", "Directory");

    private final String name;
    private final String exportName;

    private ObjectType(String s, String exportString) {
        name = s;
        this.exportName = exportString;
    }

    @Override
    public String toString() {
        return name;
    }
    
    public String toExportName() {
        return this.exportName;
    }
    
    /**
     * Matching is exact and case-sensitive. A null key, or a lowercase one such as user, matches
     * no constant and throws IllegalArgumentException.
     */
    public static String getExportName(String key) {
        for (ObjectType objectType: ObjectType.values()) {
            if (Objects.equals(objectType.name, key)) {
               return objectType.toExportName();
            }
        }
        throw new IllegalArgumentException("Invalid object type, unable to find the export name");
    }
}
