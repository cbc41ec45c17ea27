/*
 * Holds the lookup attribute definitions for groups and users, plus a diff configuration. Each
 * field is set through a chainable with-method that assigns it and returns this, so the calls can
 * be strung together. Nothing is checked or defaulted, so any field that is never set reads back
 * as null.
 */
package com.vmware.vidm.usergroup.calculator.migration.model;

import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.migration.config.MigrationDiffConfig;

public class MigrationReportingConfig {

    private AttributeDefinition groupLookupAttributeDefinition;
    private AttributeDefinition userLookupAttributeDefinition;
    private MigrationDiffConfig migrationDiffConfig;

    public AttributeDefinition getGroupLookupAttributeDefinition() {
        return groupLookupAttributeDefinition;
    }

    public MigrationReportingConfig withGroupLookupAttributeDefinition(AttributeDefinition groupLookupAttributeName) {
        this.groupLookupAttributeDefinition = groupLookupAttributeName;
        return this;
    }

    public AttributeDefinition getUserLookupAttributeDefinition() {
        return userLookupAttributeDefinition;
    }

    /**
     * Assigns the same field as withUserLookupAttributeDefinition, so whichever of the two is
     * called last decides the user lookup attribute.
     */
    public MigrationReportingConfig withUserLookupAttributeName(AttributeDefinition userLookupAttributeName) {
        this.userLookupAttributeDefinition = userLookupAttributeName;
        return this;
    }

    public MigrationReportingConfig withUserLookupAttributeDefinition(
            AttributeDefinition userLookupAttributeDefinition) {
        this.userLookupAttributeDefinition = userLookupAttributeDefinition;
        return this;
    }

    public MigrationDiffConfig getMigrationDiffConfig() {
        return migrationDiffConfig;
    }

    public MigrationReportingConfig withMigrationDiffConfig(MigrationDiffConfig migrationDiffConfig) {
        this.migrationDiffConfig = migrationDiffConfig;
        return this;
    }

}
