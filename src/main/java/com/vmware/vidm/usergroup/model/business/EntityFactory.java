/*
 * Abstracts the creation of model objects, with one no-argument factory method per entity type
 * plus one overload that takes a ResourceType. Code that works with the business interfaces, such
 * as Directory.copy, asks the factory for a new instance instead of naming an implementation
 * class. The concrete types are therefore chosen by whichever class implements this interface.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;

public interface EntityFactory {
    User createUser();

    Group createGroup();

    Directory createDirectory();

    UserAttribute createUserAttribute();

    GroupAttribute createGroupAttribute();

    AttributeDefinition createAttributeDefinition();

    /**
     * Takes the ResourceType up front, unlike the no-argument form above.
     */
    AttributeDefinition createAttributeDefinition(ResourceType resourceType);

    AttributeAlias createAttributeAlias();

    UserAttributeDefinitions createUserAttributeDefinitions();

    SyncClientConfiguration createSyncClientConfiguration();

    ProvisioningConfig createProvisioningConfig();

    ProvisioningState createProvisioningState();

    ResourceChangeEventLog createResourceChangeEventLog();

    Tombstone createTombstone();

    ProvisioningStateLastError createProvisioningStateLastError();

    UserGroupMembership createUserGroupMembership();

    ReportingState createReportingState();

    MigrationGroupInfo createMigrationGroupInfo();

    MigrationState createMigrationState();

    /**
     * Returns an LdapDirectoryConfig from the broker connector package.
     */
    LdapDirectoryConfig createDirectoryConfig();

    AttributeMapping createAttributeMapping();

    LdapDirectorySyncProfile createLdapDirectorySyncProfile();

    LdapSyncExecution createLdapSyncExecution();
}
