/*
 * Builds the persistence-backed implementation of each business type, so objects created through
 * EntityFactory are already JPA entities. Data services can then cast them to their Db types, as
 * DirectoryRdsDataService does with Directory. Every call returns a fresh instance, and the
 * factory holds no state. UserAttribute and GroupAttribute are returned as the plain business
 * classes, not entity subclasses. The last four creators cover LDAP directory configuration,
 * attribute mapping, sync profiles and sync executions.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AttributeAliasDb;
import com.vmware.vidm.usergroup.datastore.entity.AttributeDefinitionDb;
import com.vmware.vidm.usergroup.datastore.entity.AttributeMappingDb;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryDb;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectoryConfigDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectorySyncProfileDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionDb;
import com.vmware.vidm.usergroup.datastore.entity.ReportingStateDb;
import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;
import com.vmware.vidm.usergroup.datastore.entity.TombstoneDb;
import com.vmware.vidm.usergroup.datastore.entity.UserAttributeDefinitionsDb;
import com.vmware.vidm.usergroup.datastore.entity.UserDb;
import com.vmware.vidm.usergroup.datastore.entity.UserGroupMembershipDb;
import com.vmware.vidm.usergroup.datastore.entity.migration.MigrationGroupInfoDb;
import com.vmware.vidm.usergroup.datastore.entity.migration.MigrationStateDb;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningConfigDb;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateDb;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateLastErrorDb;
import com.vmware.vidm.usergroup.model.ResourceChangeEventLog;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.AttributeMapping;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupAttribute;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.business.Tombstone;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserAttribute;
import com.vmware.vidm.usergroup.model.business.UserAttributeDefinitions;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;

import org.springframework.stereotype.Component;

@Component
public class EntityFactoryRds implements EntityFactory {

	@Override
	public User createUser() {
		return new UserDb();
	}

	@Override
	public Group createGroup() {
		return new GroupDb();
	}

	/**
	 * DirectoryRdsDataService casts to DirectoryDb when saving, updating and deleting, so
	 * directories meant for those calls should come from here.
	 */
	@Override
	public Directory createDirectory() {
		return new DirectoryDb();
	}

	/**
	 * Returns the business class itself, so a caller casting it to a Db type would get
	 * ClassCastException.
	 */
	@Override
	public UserAttribute createUserAttribute() {
		return new UserAttribute();
	}

	/**
	 * Like createUserAttribute, this returns the business class, not an entity.
	 */
	@Override
	public GroupAttribute createGroupAttribute() {
		return new GroupAttribute();
	}

	@Override
	public AttributeDefinition createAttributeDefinition() {
		return new AttributeDefinitionDb();
	}

	/**
	 * The resource type is passed straight to the AttributeDefinitionDb constructor.
	 */
	@Override
	public AttributeDefinition createAttributeDefinition(ResourceType resourceType) {
		return new AttributeDefinitionDb(resourceType);
	}

	@Override
	public AttributeAlias createAttributeAlias() {
		return new AttributeAliasDb();
	}

	@Override
	public UserAttributeDefinitions createUserAttributeDefinitions() {
		return new UserAttributeDefinitionsDb();
	}

	/**
	 * DirectoryRdsDataService casts sync configurations to SyncClientConfigurationDb, so objects
	 * from this method meet that requirement.
	 */
	@Override
	public SyncClientConfiguration createSyncClientConfiguration() {
		return new SyncClientConfigurationDb();
	}

	@Override
	public ProvisioningConfig createProvisioningConfig() {
		return new ProvisioningConfigDb();
	}

	@Override
	public ProvisioningState createProvisioningState() {
		return new ProvisioningStateDb();
	}

	@Override
	public ResourceChangeEventLog createResourceChangeEventLog() {
		return new ResourceChangeEventLogDb();
	}

	@Override
	public Tombstone createTombstone() {
		return new TombstoneDb();
	}

	@Override
	public ProvisioningStateLastError createProvisioningStateLastError() {
		return new ProvisioningStateLastErrorDb();
	}

	@Override
	public UserGroupMembership createUserGroupMembership() {
		return new UserGroupMembershipDb();
	}

	@Override
	public ReportingState createReportingState() {
		return new ReportingStateDb();
	}

	@Override
	public MigrationGroupInfo createMigrationGroupInfo() {
		return new MigrationGroupInfoDb();
	}

	@Override
	public MigrationState createMigrationState() {
		return new MigrationStateDb();
	}

	/**
	 * The LDAP directory configuration is created as its LdapDirectoryConfigDb entity.
	 */
	public LdapDirectoryConfig createDirectoryConfig() {
		return new LdapDirectoryConfigDb();
	}

	public AttributeMapping createAttributeMapping() {
		return new AttributeMappingDb();
	}

	public LdapDirectorySyncProfile createLdapDirectorySyncProfile() {
		return new LdapDirectorySyncProfileDb();
	}

	public LdapSyncExecution createLdapSyncExecution() {
		return new LdapSyncExecutionDb();
	}
}
