/*
 * Runs an OpenLDAP sync limited to a caller-chosen list of group DNs, through the runSync flow
 * inherited from AbstractDirectorySyncService. The overridden hooks return Spring-injected beans:
 * a selected-groups fetcher for the service side, the same complete-sync LDAP fetcher the full
 * sync uses and a sync-now group config pre-processor. It supplies no LDAP data processor, so that
 * hook throws.
 */
package com.vmware.vidm.dirsynclib.sync.openldap;

import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.dirsynclib.sync.AbstractDirectorySyncService;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.dirsynclib.sync.directory.LdapCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.LdapDirectoryDataProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.OpenLdapCompleteSyncDataFetcher;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.GroupSyncNowConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.directory.preprocess.SyncConfigPreProcessor;
import com.vmware.vidm.dirsynclib.sync.service.IdmServiceCanonicalDirectoryDataFetcher;
import com.vmware.vidm.dirsynclib.sync.service.SelectedGroupsSyncIdmServiceDirectoryDataFetcher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapSelectedGroupsSyncService extends AbstractDirectorySyncService {

	@Autowired
	private SelectedGroupsSyncIdmServiceDirectoryDataFetcher selectedGroupsSyncIdmServiceDirectoryDataFetcher;
	
	@Autowired
	private OpenLdapCompleteSyncDataFetcher ldapDirectoryCompleteSyncDataFetcher;
	
	/**
	 * This is the sync-now pre-processor; the full sync service returns
	 * GroupSyncConfigPreProcessor instead.
	 */
	@Autowired
	private GroupSyncNowConfigPreProcessor groupSyncNowConfigPreProcessor;

	@Override
	protected IdmServiceCanonicalDirectoryDataFetcher getIdmServiceDataFetcher() {
		return this.selectedGroupsSyncIdmServiceDirectoryDataFetcher;
	}

	@Override
	protected LdapDirectoryDataProcessor processLdapDirectoryData(SyncExecutionMethod overrideSyncMethod) {
		// Any call fails with UnsupportedOperationException; unlike the full sync service, no
		// batch or batch-diff processor is chosen here.
		throw new UnsupportedOperationException();
	}

	@Override
	protected LdapCanonicalDirectoryDataFetcher getLdapDirectoryDataFetcher() {
		return this.ldapDirectoryCompleteSyncDataFetcher;
	}

	@Override
	protected SyncConfigPreProcessor getSyncConfigPreProcessor() {
		return this.groupSyncNowConfigPreProcessor;
	}

	/**
	 * Synchronize the directory in the given tenant with the selected groups based on the LDAP configuration
	 *
	 * @param tenantId               the tenant uuid
	 * @param directoryConfiguration the LDAP directory configuration
	 * @param selectedGroupDns       the DNs of all groups that should be synced in the directory
	 * @param syncExecution          the sync execution
	 */
	public void sync(String tenantId, DirectoryConfiguration directoryConfiguration,
			List<String> selectedGroupDns, SyncExecution syncExecution) {
		// Forwards all four arguments to runSync with the literal true as its third argument.
		// selectedGroupDns is passed as given, so an empty or null list reaches runSync unchanged.
		this.runSync(tenantId, directoryConfiguration, true, selectedGroupDns, syncExecution);
	}
}
