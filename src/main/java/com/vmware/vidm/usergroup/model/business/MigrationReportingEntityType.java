/*
 * Lists the entity kinds a migration report covers; toString returns each one's label, so
 * MEMBERSHIP prints as Membership while name() stays MEMBERSHIP.
 */
package com.vmware.vidm.usergroup.model.business;

public enum MigrationReportingEntityType {

    USER("User"),
    GROUP("Group"),
    MEMBERSHIP("Membership");

    private final String name;

    MigrationReportingEntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
