/*
 * Runs one LDAP directory sync as a fixed pipeline. The process method narrows the incoming
 * configuration to an LDAP one and sets the user attribute mappings and source anchor attribute
 * name from the user query config. It then passes the same query config, configuration and
 * execution to each action that the subclass supplies through getProcessors, in list order.
 * Subclasses choose the action sequence. Through isDisabledSyncingNestedGroupsAndMembers, they
 * also decide whether a request to fetch nested group members stops the run before any action
 * starts.
 */
package com.vmware.vidm.dirsynclib.sync.directory.processors;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.exception.NotSupportedNestedGroupsAndMembersSyncException;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.LdapDirectoryDataAction;
import com.vmware.vidm.dirsynclib.sync.service.AbstractIdmServiceDirectoryDataProvider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLdapDirectoryDataProcessor extends AbstractIdmServiceDirectoryDataProvider implements LdapDirectoryDataProcessor {

	private static final Logger logger = LoggerFactory.getLogger(AbstractLdapDirectoryDataProcessor.class);

	/**
	 * Template method 
	 */
	@Override
	public void process(final DirectorySyncQueryConfig directorySyncQueryConfig,
									DirectoryConfiguration directoryConfiguration, 
									final SyncExecution syncExecution) {	
				
		// The cast throws a ClassCastException for any configuration that is not an
		// AbstractLdapConfiguration, so callers must pass an LDAP configuration.
		AbstractLdapConfiguration ldapConfiguration = (AbstractLdapConfiguration) directoryConfiguration;
		directoryConfiguration = ldapConfiguration
											.withUserAttributeMappings(directorySyncQueryConfig.getUserQueryConfig().getUserAttributes())
											.withSourceAnchorAttributeName(directorySyncQueryConfig.getUserQueryConfig().getSourceAnchorAttributeName());
		
		// This check comes before the loop, so a rejected run throws before any action has run;
		// the chained configuration calls above have already run by then.
		if (isDisabledSyncingNestedGroupsAndMembers(directorySyncQueryConfig.getGroupQueryConfig().fetchNestedGroupMembers())) {
			logger.info("Does not support syncing nested groups and members for sync method {}", syncExecution.getSyncMethod());
			throw new NotSupportedNestedGroupsAndMembersSyncException("Syncing nested groups and members is disabled.");
		}
		
		List<LdapDirectoryDataAction> ldapDirectoryDataActions = getProcessors();
		for (LdapDirectoryDataAction ldapDirectoryDataAction : ldapDirectoryDataActions) {
			ldapDirectoryDataAction.doAction(directorySyncQueryConfig, directoryConfiguration, syncExecution);
		}
	}
	
	/**
	 * Get Processors in different combinations
	 */
	protected abstract List<LdapDirectoryDataAction> getProcessors();
	
	protected abstract boolean isDisabledSyncingNestedGroupsAndMembers(boolean fetchNestedGroupMembers);
	
}
